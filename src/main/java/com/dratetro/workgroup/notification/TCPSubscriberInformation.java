package com.dratetro.workgroup.notification;

/**
* TCP consumers and producers must deal with subscribers.
* <BR><BR>
* Their method are similar, so both producers and consumers
* will has use this class.
* <BR><BR>
*/
public class TCPSubscriberInformation {
   /**
    * TCPSubscriberInformation
    * @param topic
    * @param filter
    */
   TCPSubscriberInformation(Class topic, NotificationFilter filter) {
      // Heartbeats are rejected here, so subscriber sets never contain a heartbeat topic.
      if (TCPHeartbeatNotification.class.equals(topic)) {
         throw NotificationUtil.logAssertAndMakeExc("TCPSubscriberInformation for Heartbeat not allowed");
      }
      m_topic = topic;
      m_filter = filter;
   }

   Class getTopic() {
      return m_topic;
   }

   /**
    * Get the subscriber filter
    * @return the subscriber filter
    */
   NotificationFilter getFilter() {
      return m_filter;
   }

   /**
    * Equality uses topic and filter only, so the same pair added twice to a hash set is kept once.
    */
   public boolean equals(Object other) {
      if (!(other instanceof TCPSubscriberInformation)) {
         return false;
      }
      TCPSubscriberInformation tcpsiOther = (TCPSubscriberInformation) other;

      if (this == tcpsiOther) {
         return true;
      }

      return (m_topic.equals(tcpsiOther.m_topic) && m_filter.equals(tcpsiOther.m_filter)); 
   }

   /**
    * Must stay consistent with equals: combines the same two fields.
    */
   public int hashCode() {
      int result = 13;
      result = 31 * result + m_topic.hashCode();
      result = 31 * result + m_filter.hashCode();
      return result;
   }

   private Class m_topic;
   private NotificationFilter m_filter;
}
