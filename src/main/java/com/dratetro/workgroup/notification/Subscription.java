package com.dratetro.workgroup.notification;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;

//*************************************************************************
// Description: This class represents a subscription to
//   a particular topic.
//*************************************************************************
final public class Subscription
{

   //------------------------------------------------------------
   // Statics
   //------------------------------------------------------------
   static final java.util.logging.Logger s_logger = Logger.getLogger(Subscription.class.getName());

   public static class Parms
   //  Parms for creating a basic Subscription.
   // By default: no specific producer specified (see setProducerID), no filter,
   // no update listener and an empty match-entry array.
   {
      private Class                      m_parmsTopic;
      private INotificationListener      m_parmsNotificationListener;
      private ISubscriptionUpdateListener m_parmsUpdateListener; // null == no listener
      private ServiceID                  m_parmsProducerID;    // null == non-specific
      private NotificationFilter         m_parmsFilter;
      private Entry[]                    m_parmsMatchEntries;  // non-null

      public Parms(Class topic, INotificationListener notificationListener)
      {
         if (topic == null || notificationListener == null)
         {
            throw new IllegalArgumentException("topic and notificationListener must be nonnull");
         }

         // default setup; client can change
         //
         setTopic(topic);
         m_parmsNotificationListener = notificationListener;
         m_parmsUpdateListener = null; // no listener no problem
         m_parmsProducerID = null; // by default we subscribe to "all" producers
         m_parmsFilter = NotificationFilter.NO_FILTER; // by default anyone
         m_parmsMatchEntries = NotificationUtil.getEmptyEntryArray(); // by default anyone
      }
      
      //
      // getters/setters
      //

      final public Class getTopic() { return m_parmsTopic; }
      
      final public void setTopic(Class topic)
      {
         if (!NotificationUtil.isTopic(topic))
         {
            throw new IllegalArgumentException("class: "+topic.getName()+" does not derive from "+AbstractNotification.class.getName());
         }

         m_parmsTopic = topic;
      }

      final public INotificationListener getNotificationListener()
      { return m_parmsNotificationListener; }

      final public void setNotificationListener(INotificationListener notificationListener)
      { m_parmsNotificationListener = notificationListener; }
      
      final public ISubscriptionUpdateListener getUpdateListener()
      { return m_parmsUpdateListener; }
      
      final public void setUpdateListener(ISubscriptionUpdateListener updateListener)
      { m_parmsUpdateListener = updateListener; }
      
      final public ServiceID getProducerID() { return m_parmsProducerID; }
      final public void setProducerID(ServiceID producerID) { m_parmsProducerID = producerID; }
      
      final public NotificationFilter getFilter() { return m_parmsFilter; }

      // If the filter is null, then we use NO_FILTER
      final public void setFilter(NotificationFilter filter)
      { m_parmsFilter = filter == null ? NotificationFilter.NO_FILTER : filter;}

      // The returned array is never null (but it may be empty).
      final public Entry[] getMatchEntries() { return m_parmsMatchEntries; }

      // c.f. getMatchEntries
      // If this is null, replaced with the empty entry array
      final public void setMatchEntries(Entry[] matchEntries)
      {
         if (matchEntries == null)
         {
            m_parmsMatchEntries = NotificationUtil.getEmptyEntryArray();
         }
         else
         {
            m_parmsMatchEntries = matchEntries;
         }
      }
   }

   //------------------------------------------------------------
   // Inner classes--delivery into client code.
   //------------------------------------------------------------

   //***********************************************************************
   // Description: delivers notifications to a notification listener.
   //***********************************************************************
   static class NotificationCourier
   {
      //------------------------------------------------------------
      // Members
      //------------------------------------------------------------
      private final INotificationListener m_listener;
      private final Subscription          m_subscription;

      NotificationCourier(INotificationListener listener, Subscription subscription)
      {
         assert(listener !=  null);
         assert(subscription != null);
         m_listener = listener;

         // Notifications arriving through a child subscription are reported to the listener as the
         // composite one, so the listener sees the object it got from subscribe.
         if (subscription.m_superSubscription != null)
         {
            m_subscription = subscription.m_superSubscription;
         }
         else
         {
            m_subscription = subscription;
         }
      }

      Subscription getSubscription() { return m_subscription; }

      //************************************************************
      // Description:
      //  Deliver the notification to the listener.
      //  This has to be inside of a nested try because the
      //  log could barf--and we need to keep trying iterations!
      //************************************************************
      void deliver(AbstractNotification notification)
      {
         // Checks the subscription passed to the listener, which for a child is the composite;
         // once the composite is unsubscribed nothing more is delivered.
         if (m_subscription.isAlive())
         {
            try
            {
               // The log call sits inside the try too, so a failing logger is caught and the
               // caller can go on to the next courier.
               s_logger.finer("Routing notification ["+notification.getClass().getName()+"] to listener ["+m_listener.getClass().getName()+"]");
               m_listener.triggered(m_subscription, notification);
            }
            catch (Throwable t)
            {
               // Any Throwable from the listener, Errors included, is logged and swallowed so
               // delivery to other listeners continues.
               s_logger.log(Level.WARNING, "throw by INotificationListener of type:"+m_listener.getClass().toString(), t);
            }
         }
         else
         {
            s_logger.info("NOT routing notification ["+notification.getClass().getName()+"] to listener ["+m_listener.getClass().getName()+"] because the subscription is not alive");
         }
      }
   } // end of NotificationCourier

   //***********************************************************************
   // Description: delivers subscription updates to an update listener.
   //***********************************************************************
   static class UpdateCourier
   {
      //------------------------------------------------------------
      // Members
      //------------------------------------------------------------
      private final ISubscriptionUpdateListener   m_listener;
      private final Subscription                  m_subscription;

      UpdateCourier(ISubscriptionUpdateListener listener, Subscription subscription)
      {
         assert(listener != null);
         m_listener = listener;
         
         // Same redirection as NotificationCourier: updates on a child are reported against the
         // composite.
         if (subscription.m_superSubscription != null)
         {
            m_subscription = subscription.m_superSubscription;
         }
         else
         {
            m_subscription = subscription;
         }
      }

      Subscription getSubscription() { return m_subscription; }

      //************************************************************
      // Description:
      //  Deliver the subscription update to the listener.
      //  This has to be inside of a nested try because the
      //  log could barf--and we need to keep trying on the subscriptions!
      //************************************************************
      void deliver(SubscriptionUpdateType updateType, Object elevatedProducer)
      {
         String pInfo = "";
         // pInfo stays empty unless the producer is a ServiceItem; it only feeds the log line
         // below.
         if (elevatedProducer instanceof ServiceItem)
         {
            pInfo = "P:" + NotificationUtil.getServiceID(((ServiceItem)elevatedProducer)).toString();
         }
         
         // The listener.subscriptionEventOccurred call is wrapped because we want to continue delivery to other listeners
         // even if this one or more throws.
         try
         {
            m_listener.subscriptionEventOccurred(updateType, m_subscription, elevatedProducer);
            // Logged only after the listener returns normally; a throwing listener gets the
            // warning below instead.
            s_logger.finer("Subscription update event:"+updateType+" for T:"+NotificationUtil.simpleClassName(m_subscription.getTopic())+ ", F:"+ m_subscription.getFilter()+ pInfo + " sent to:"+m_listener.getClass().getName());
         }
         catch (Throwable t)
         {
            s_logger.log(Level.WARNING, "throw by ISubscriptionUpdateListener of type:"+m_listener.getClass().toString(), t);
         }
      }
   } // end of UpdateCourier

   //------------------------------------------------------------
   // members
   //------------------------------------------------------------
   private final Object     m_synch;
   private volatile boolean m_unsubscribeCalled;
   
   private final INotificationConsumer         m_consumer;
   private final Class                         m_topic;
   private final NotificationFilter            m_filter;
   private final ServiceID                     m_producerID;         // null == non-specific
   private final INotificationListener         m_listener;
   private ISubscriptionUpdateListener         m_updateListener;
   private boolean                             m_isAlive;
   private Entry[]                             m_matchEntries;       // non-null
   private final Subscription[]                m_subSubscriptions;   // if non-null, then this is a composite subscription
   private Subscription                        m_superSubscription;  // set if this is the subscription for a subconsumer
   
   //------------------------------------------------------------
   // Ctor.s
   //------------------------------------------------------------

   //***********************************************************************
   // Description: Full blast Subscription ctor.  Assign the consumer.
   // 
   // Note that subConsumers may be null or empty. If so, then we are
   // NOT building a composite subscription.
   //***********************************************************************
   Subscription(INotificationConsumer consumer, INotificationConsumer[] subConsumers, Parms parms)
   {
      super();
      
      //
      // init event synchronization members
      //
      m_synch = new Object();
      m_unsubscribeCalled = false;
      
      //
      // consumer
      //
      assert(consumer != null) : "Subscription ctor: null consumer not allowed.";
      m_consumer = consumer;

      //
      // subconsumers [only when we are creating a composite subscription]
      //
      m_superSubscription = null;
      
      if (subConsumers == null || subConsumers.length == 0)
      {
         m_subSubscriptions = null;
      }
      else
      {
         // get the specified producer ID (if any)
         ServiceID specifiedProducer = parms.getProducerID();
         
         INotificationConsumer usableConsumers [];
         if (specifiedProducer == null)
         {
            usableConsumers = subConsumers;
         }
         else
         {
            // evaluate all the IPackageNotificationConsumer that incorporate
            // the specified producer within their ProducerTopicTable
            ArrayList usableConsumersArrayList = new ArrayList();
            
            for (int i = 0; i < subConsumers.length; i++)
            {
               // Since the call to isSpecificProducerKnown requires the producer list to be not empty,
               // the following call to startListeningForProducers ensures the presence of an element 
               // within that list.
               try
               {
                  AbstractNotificationConsumer anc = (AbstractNotificationConsumer)subConsumers[i];
                  
                  // The cast fails for subconsumers that are not AbstractNotificationConsumer;
                  // that failure is logged and the loop goes on to the producer check below.
                  anc.startListeningForProducers(parms.getTopic());
               }
               catch (Exception e)
               {
                  s_logger.log(Level.WARNING,"cannot convert subConsumer to AbstractNotificationConsumer",e);
               }              

               // This cast is not guarded: a subconsumer that is not an
               // IPackageNotificationConsumer throws ClassCastException out of the constructor.
               IPackageNotificationConsumer ipnc = (IPackageNotificationConsumer)subConsumers[i];
               if (ipnc.isSpecificProducerKnown(specifiedProducer) == true)
               {
                  // the producer is known
                  usableConsumersArrayList.add(subConsumers[i]);
               }
            }
                        
            // A specific producer must be known to exactly one subconsumer: none gives
            // IllegalArgumentException, two or more give IllegalStateException, one makes the
            // composite hold a single child.
            if (usableConsumersArrayList.size() == 0)
            {
               // the producer for which the subscription is being created
               // does not exist --> raise an exception
               throw new IllegalArgumentException("specific producer: "+specifiedProducer+" is not known");
            }
            else if (usableConsumersArrayList.size() == 1)
            {
               // there is exactly one IPackageNotificationConsumer
               // that manages the specific producer for which the subscription is being
               // created --> use this one and forget about the other consumers (silently ignore)
               usableConsumers = new INotificationConsumer[usableConsumersArrayList.size()];
               usableConsumersArrayList.toArray(usableConsumers);
            }
            else
            {
               // the program state is not defined
               throw new IllegalStateException("ambiguity subscribing to specific producer from Universal Consumer");
            }
         }
         
         m_subSubscriptions = new Subscription[usableConsumers.length];
         
         //
         // create the subscriptions for the subconsumers
         //
         NotificationFilter origFilter = parms.getFilter();
         for (int i = 0; i < usableConsumers.length; i++)
         {
            // if the transport can't filter, nothing we can do (other than
            // not filter).
            if (usableConsumers[i].getTransportType().canFilter() == false )
            {
               // Parms is shared across the loop, so the filter is cleared only for this
               // subconsumer's subscribe call and put back below before the next iteration.
               parms.setFilter(NotificationFilter.NO_FILTER);
            }
            
            // Each child is built from the same Parms, so every child carries the same topic,
            // listener, producer ID and match entries as this composite.
            Subscription subSub = usableConsumers[i].subscribe(parms);
            m_subSubscriptions[i] = subSub;
            
            // if the parent subscription is notified with some info,
            // the parent has the responsability to get the notification,
            // iterate over its children and pass back the notification.
            // But the children have to be able to tell which sub has been
            // notified. So the parent reference is accessible from the children.
            
            m_subSubscriptions[i].m_superSubscription = this;
            
            // Put the original filter back in:
            // (Should probably byte-copy the parms instead of mucking like this...)
            parms.setFilter(origFilter);
         }
      }
      
      //
      // fields
      //
      // NOTE: IF THIS METHOD IS EXTENDED, BE SURE TO DO THE WORK NECESSARY IN UNSUBSCRIBE()!!!!!!
      m_topic        = parms.getTopic();
      // Taken after the loop has restored the original filter, so the composite keeps the caller's
      // filter even when a child was forced to NO_FILTER.
      m_filter       = parms.getFilter();
      m_producerID   = parms.getProducerID();
      m_listener     = parms.getNotificationListener();
      m_updateListener = parms.getUpdateListener();
      m_matchEntries = parms.getMatchEntries();
      m_isAlive      = true;
   }
   
   //***********************************************************************
   // Description: non-composite subscription built from individual args.
   //***********************************************************************
   Subscription(INotificationConsumer consumer, Class topic, NotificationFilter filter, ServiceID producerID, INotificationListener listener, ISubscriptionUpdateListener updateListener)
   {
      // DELEGATE
      this(consumer, null, getParms(topic, filter, producerID, listener, updateListener));
   }

   //***********************************************************************
   // Description: (possibly composite) subscription built from individual args.
   //***********************************************************************
   Subscription(INotificationConsumer consumer, INotificationConsumer[] subConsumers, Class topic, NotificationFilter filter, ServiceID producerID, INotificationListener listener, ISubscriptionUpdateListener updateListener)
   {
      // DELEGATE
      this(consumer, subConsumers, getParms(topic, filter, producerID, listener, updateListener));
   }

   //***********************************************************************
   // Description: builds a Parms object from the individual args.
   //***********************************************************************
   private static Parms getParms(Class topic, NotificationFilter filter, ServiceID producerID, INotificationListener listener, ISubscriptionUpdateListener updateListener)
   {
      Parms parms = new Parms(topic, listener);
      parms.setFilter(filter);
      parms.setProducerID(producerID);
      parms.setUpdateListener(updateListener);

      return parms;
   }

   
   //------------------------------------------------------------
   // Public methods
   //------------------------------------------------------------

   //***********************************************************************
   // Description: return the topic associated with this subscription.
   //***********************************************************************
   final public Class getTopic()                   { return m_topic; }

   
   //***********************************************************************
   // Description: return the filter associated with this subscription
   // initially given to the subscribe call.
   //***********************************************************************
   final public NotificationFilter getFilter()     { return m_filter; }
   
   //***********************************************************************
   // Description: get the transport type used by this subscription.
   //***********************************************************************
   final public NotificationTransportType getTransportType(){ return m_consumer.getTransportType(); }
   
   //***********************************************************************
   // Description: get the consumer associated with this subscription.
   //***********************************************************************
   final public INotificationConsumer getConsumer() { return m_consumer; }
   
   //***********************************************************************
   // Description: return the producer ID associated with a specific
   //   producer, or null if this is a non-specific subscription.
   //***********************************************************************
   final public ServiceID getProducerID() { return m_producerID; }

   //***********************************************************************
   // Description: get the current matcher array
   //***********************************************************************
   final public Entry[] getMatchEntries() { return m_matchEntries; }

   //***********************************************************************
   // Description: says whether or not this is a specific producer subscription.
   //***********************************************************************
   final public boolean isSpecific() { return (m_producerID != null); }

   //***********************************************************************
   // Description: cancel the subscription.
   //***********************************************************************
   final public void unsubscribe()
   {
      // mark that we have unsubscribed.  Any further attempt to get back
      // into unsubscribe is ignored.

      boolean alreadyEntered;
      // The test-and-set is atomic under m_synch, so of concurrent callers exactly one sees false
      // and does the teardown.
      synchronized(m_synch)
      {
         alreadyEntered = unsubscribeCalled();
      }

      if (alreadyEntered)
      {
         // Ignore repeat requests for unsubscription.
      }
      else if( m_isAlive)
      {
         // A composite unsubscribes each child through its own consumer; the composite itself is
         // never unsubscribed from m_consumer.
         if (m_subSubscriptions == null)
         {
            // this is not a composite subscription
            // THIS METHOD ONLY PERFORMS EXTERNAL UNSUBSCRIPTION
            ((IPackageNotificationConsumer)m_consumer).unsubscribe(this);
         }
         else
         {
            // this is a composite subscribe
            // call the individual unsubscribe of each children subscription
            for (int i = 0; i < m_subSubscriptions.length; i++)
            {
               Subscription subSub = m_subSubscriptions[i];
               IPackageNotificationConsumer consumer = (IPackageNotificationConsumer)subSub.getConsumer();
               
               consumer.unsubscribe(subSub);
            }
         }
         
         //
         // disappear
         //
         m_updateListener = null;
         // Cleared only after the consumers were told, so createUpdateCourier returns null from
         // here on.
         m_isAlive = false;
         
         s_logger.finer("Subscription canceled for:"+m_topic );
      }
   }

   //***********************************************************************
   // Description: return if this subscription is alive
   //***********************************************************************
   final public boolean isAlive() { return m_isAlive; }


   public String toString()
   {
      return
         "topic:"+m_topic+
         ", filter:"+m_filter+
         ", specific producerID:"+m_producerID +
         ", alive:" +m_isAlive +
         ", consumer type:"+m_consumer.getClass().toString()+
         ", notif listener:"+m_listener+
         ", update listener:"+m_updateListener;
   }

   //***********************************************************************
   // Description: return whether the queue is active on this subscription;
   //   NOTE: only useful for HotColdConsumers
   //***********************************************************************
   final public boolean isHot()
   {
      boolean ret = false;
      
      if (m_subSubscriptions == null)
      {
         // this not a composite subscription
         ret = m_isAlive && ((IPackageNotificationConsumer)m_consumer).isHot(this);
      }
      else
      {
         // this is a composite subscription
         for (int i = 0; i < m_subSubscriptions.length; i++)
         {
            // A composite is hot if any child is hot; with no children left alive this stays
            // false.
            ret = ret || m_subSubscriptions[i].isHot();
         }
      }
      
      return ret;
   }


   //------------------------------------------------------------
   // Friendly methods
   //------------------------------------------------------------

   //***********************************************************************
   // Description: Create a (delivery) courier for notifications.
   //***********************************************************************
   NotificationCourier createNotificationCourier()
   {
      return new NotificationCourier(m_listener, this);
   }

   //***********************************************************************
   // Description: marks unsubscribe as called and returns whether it
   //   had already been called before.
   //***********************************************************************
   private boolean unsubscribeCalled()
   {
      // Callers must hold m_synch; the read and the write are not atomic by themselves.
      boolean ret = m_unsubscribeCalled;
      m_unsubscribeCalled = true;
      return ret;
   }

   //***********************************************************************
   // Description: Create a (delivery) courier
   // for subscription updates. If m_updateListener == null, returns null.
   //***********************************************************************
   UpdateCourier createUpdateCourier()
   {
      // Null after unsubscribe or when no update listener was given; callers must check for null.
      if (m_updateListener == null)
      {
         return null;
      }
      return new UpdateCourier(m_updateListener, this);
   }

   //***********************************************************************
   // Description: return the notification listener of this subscription.
   //***********************************************************************
   public INotificationListener getListener() { return m_listener; }

} // end of class Subscription
