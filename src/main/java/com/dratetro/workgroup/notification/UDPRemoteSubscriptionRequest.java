package com.dratetro.workgroup.notification;

import java.io.Serializable;

/**
 * UDP producers receive one of these in their
 * IRemoteUdpNotificationProducer.getLeasedSubscription method.
 */
public class UDPRemoteSubscriptionRequest implements Serializable {

   /**
    * Fixed at 0, so serialized requests stay compatible only while the field layout is unchanged.
    */
   private static final long serialVersionUID = 0;

   /** The consumer information for this subscription. */
   private UDPNotificationConsumerInfo m_consumerInfo;

   /** The topic for this subscription. */
   private Class m_topic;

   /**
    * The filter for this subscription, which can be NO_FILTER for matching all
    * topic instances.
    */
   private NotificationFilter m_filter;

   UDPRemoteSubscriptionRequest(
         UDPNotificationConsumerInfo consumerInfo, 
         Class topic, 
         NotificationFilter filter) {
      // All three fields are required; producers rely on the filter being set, and NO_FILTER is
      // the value for matching every instance of the topic.
      if (null == consumerInfo) {
         throw new NullPointerException("consumerInfo");
      }
      if (null == topic) {
         throw new NullPointerException("topic");
      }
      if (null == filter) {
         throw new NullPointerException("filter");
      }
      m_consumerInfo = consumerInfo;
      m_topic = topic;
      m_filter = filter;
   }

   UDPNotificationConsumerInfo getConsumerInfo() {
      return m_consumerInfo;
   }

   /**
    * @return Returns the topic.
    */
   Class getTopic() {
      return m_topic;
   }

   /**
    * @return Returns the filter.
    */
   NotificationFilter getFilter() {
      return m_filter;
   }

}
