package com.dratetro.workgroup.notification;

import java.nio.channels.SelectionKey;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

/**
* This class is a data structure to pass transport information back and forth
* between the different levels in {@link AbstractTCPNotification}.
* <BR><BR>
*/

public class TCPTransportInformation {

////////////////////////////////////////////////////////////
// debugging variables
////////////////////////////////////////////////////////////
   // basic id of this element
   private final int m_id;
   // the connect id of this connection
   private volatile String m_connectID;
   // next id to hand out
   private static int s_nextID = 0;
   // logger
   private static final Logger s_logger = Logger.getLogger(TCPTransportInformation.class.getName());

   /**
    * TCPTransportInformation
    *
    */
   TCPTransportInformation() {
      // get the unique id
      m_id = s_nextID;
      s_nextID++;

      // initialize the data
      m_key = null;
      m_connectID = null;
      m_reader = null;
      m_subscribers = new HashSet();

      s_logger.finer("created tcpti:" + m_id);
   }

   /**
    * Gets the unique ID of this connection
    *
    * @return the unique ID of this connection
    */
   int getID() {
      return m_id;
   }

/////////////////////////////////////////////////////////////////////////
// selection mechanism information
/////////////////////////////////////////////////////////////////////////

   /**
    * isConnected
    * @return isConnected
    */
   boolean isConnected() {
      // A connection counts as connected once a connect id has been set; setting it back to null
      // makes it read as disconnected.
      return m_connectID != null;
   }

   /**
    * Sets the SelectionKey for this transport information.
    * @see #getSelectionKey()
    */
   void setSelectionKey(SelectionKey key) {
      m_key = key;
   }

   /**
    * getSelectionKey
    * @return Returns the SelectionKey for this transport information.
    * @see #setSelectionKey(SelectionKey)
    */
   SelectionKey getSelectionKey() {
      return m_key;
   }

///////////////////////////////////////////////////////////////
// general control
///////////////////////////////////////////////////////////////

   /**
    * Sets the unique connect id for this connection
    * @param connectID
    * the connect id to be set
    */
   void setConnectID(String connectID) {
      m_connectID = connectID;
   }

   /**
    * getConnectID
    * Gets the unique connect id for this connection.
    * @return the connect id
    * @see #setConnectID(String)
    */
   String getConnectID() {
      return m_connectID;
   }

///////////////////////////////////////////////////////////////
// accessors to localized classes to help message transfer
///////////////////////////////////////////////////////////////

   /**
    * setReader
    * @param reader
    *
    */
   void setReader(TCPNonBlockingReader reader) {
      m_reader = reader;
   }

   /**
    * Gets the non blocking reader for this connection.
    * @return the non blocking reader for this connection
    * @see #setReader
    */
   TCPNonBlockingReader getReader() {
      return m_reader;
   }

   /**
    * Sets the last received TCPHeartBeatNotification
    * @param lastHeartbeat
    */
   void setLastHeartbeat(TCPHeartbeatNotification lastHeartbeat) {
        m_lastHeartbeat = lastHeartbeat;
   }

   /**
    * Gets the last received TCPHeartBeatNotification
    * @return the last received heartbeat
    */
   TCPHeartbeatNotification getLastHeartbeat() {
      return m_lastHeartbeat;
   }


//////////////////////////////////////////////////////////////
// Subscribers Information accessors and mutators
//////////////////////////////////////////////////////////////

   /**
    * Makes it easy for non-TCP clients to keep track of what subscribers
    * are tunnlicating through us
    */
   void addSubscriber(TCPSubscriberInformation subscriber) {
      m_subscribers.add(subscriber);
   }

   /**
    * Makes it easy for non-TCP clients to query whether there is already
    * a subscriber for a Topic,Filter combination
    */
   boolean hasSubscriber(Class topic, NotificationFilter filter) {
      // Linear scan by topic and filter, giving the same answer as a set lookup on a
      // TCPSubscriberInformation of that pair.
      Iterator it = m_subscribers.iterator();
      boolean ret = false;

      while (it.hasNext()) {
         TCPSubscriberInformation si = (TCPSubscriberInformation)it.next();
         if (si.getTopic().equals(topic) &&
            si.getFilter().equals(filter)) {
            ret = true;
            break;
         }
      }
      return ret;
   }

   /**
    * hasUserSubscribers
    * @return true if there are user subscribers on this connection.
    */
   boolean hasUserSubscribers() {
      return m_subscribers.size() > 0;
   }

   /**
    * The iterator walks the live set; adding subscribers while iterating may throw
    * ConcurrentModificationException.
    */
   Iterator getIteratorOverSubscribers() {
      return m_subscribers.iterator();
   }


   /**
    * Exchanges the set references, not their contents, so both objects keep a set and no entries
    * are copied.
    */
   void swapSubscribersWith(TCPTransportInformation recipient) {
      Set temp = recipient.m_subscribers;
      recipient.m_subscribers = m_subscribers;
      m_subscribers = temp;
   }

   ///////////////////////////////////////////////////////////////
   // member fields
   ///////////////////////////////////////////////////////////////
   /**
    * The Selection hookup information is in the incarnation of a SelectionKey.
    */
   private SelectionKey m_key;
   /**
    * Encapsulates and handles reading and states required to perform a non-blocking read
    *
    */
   private TCPNonBlockingReader m_reader;
   /**
    * Subscribers of this connection
    */
   private Set m_subscribers; // TCPSubscriberInformation
   /**
    * last received heartbeat
    */
   private TCPHeartbeatNotification m_lastHeartbeat;

}
