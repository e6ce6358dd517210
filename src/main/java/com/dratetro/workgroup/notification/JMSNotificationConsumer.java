package com.dratetro.workgroup.notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import net.jini.core.lookup.ServiceID;

/**
 * Consumes notifications from a JMS broker (ActiveMQ). The broker and credentials come from
 * {@link JMSNotificationConsumerSetup}; connections are shared through a {@link JMSConnectionCache}.
 * <p>
 * A subscription to a topic class listens on the JMS destination named by the class name. Each
 * JMS message received is delivered as a new instance of the topic class whose payload wraps the
 * message (text, map, bytes, stream or object) and whose properties are the message's properties.
 */
class JMSNotificationConsumer implements INotificationConsumer, IPackageNotificationConsumer
{
    private static final Logger s_logger = Logger.getLogger(JMSNotificationConsumer.class.getPackage().getName());

    /**
     * Connections are shared by all JMS consumers of the process.
     */
    private static final JMSConnectionCache s_connectionCache = new JMSConnectionCache();

    private final String m_strBrokerURL;
    private final String m_strUser;
    private final String m_strPassword;
    private final String m_strClientID;

    /**
     * Guarded by m_synch; an entry lives from subscribe until unsubscribe removes it.
     */
    private final Map<Subscription, JMSSubscriber> m_subscribers = new HashMap<Subscription, JMSSubscriber>();
    private final Object m_synch = new Object();
    private boolean m_fDisposed;

    /**
     * @param parms not used by this transport, may be null
     * @throws NotificationException if {@link JMSNotificationConsumerSetup} has not been installed
     */
    JMSNotificationConsumer(NotificationConsumerFactory.IParms parms) throws NotificationException
    {
        JMSNotificationConsumerSetup setup = JMSNotificationConsumerSetup.getInstance();
        m_strBrokerURL = setup.getBrokerURL();
        m_strUser = setup.getUser();
        m_strPassword = setup.getPassword();
        m_strClientID = setup.getClientID();
        // Only the broker URL is required; user, password and client ID are passed on as set up.
        if (m_strBrokerURL == null)
        {
            throw new NotificationException("JMSNotificationConsumer: no broker URL set up");
        }
    }

    //
    // INotificationConsumer
    //

    public Subscription subscribe(Subscription.Parms subscriptionParms)
    {
        if (subscriptionParms == null)
        {
            throw new IllegalArgumentException("JMSNotificationConsumer.subscribe: null parameter not allowed");
        }
        // Only NO_FILTER and any producer are accepted, since received JMS messages are not
        // filtered here and carry no producer ID.
        if (!NotificationFilter.NO_FILTER.equals(subscriptionParms.getFilter()))
        {
            throw new IllegalArgumentException("JMSNotificationConsumer.subscribe: this version can only support NO_FILTER");
        }
        if (subscriptionParms.getProducerID() != null)
        {
            throw new IllegalArgumentException(
                "JMSNotificationConsumer.subscribe: this version can only support null producerID (any producer)");
        }

        // Plain parms are wrapped with topic and listener only; other JMS settings come from that
        // two-argument constructor.
        JMSSubscriptionParms jmsParms = subscriptionParms instanceof JMSSubscriptionParms
            ? (JMSSubscriptionParms) subscriptionParms
            : new JMSSubscriptionParms(subscriptionParms.getTopic(), subscriptionParms.getNotificationListener());

        // The subscription keeps the caller's parms; the JMS settings live only in the subscriber.
        Subscription subscription = new Subscription(this, null, subscriptionParms);
        JMSSubscriber subscriber = new JMSSubscriber(subscription, jmsParms);
        synchronized (m_synch)
        {
            // The disposed check and the put share one lock with dispose, so every registered
            // subscription is in dispose's copy or subscribe throws.
            if (m_fDisposed)
            {
                throw new IllegalStateException("JMSNotificationConsumer.subscribe: consumer is disposed");
            }
            m_subscribers.put(subscription, subscriber);
        }
        // Requested after registration and outside m_synch; the subscriber is passed as the
        // connection listener, and its session is opened in connectionAvailable.
        subscriber.m_manager = s_connectionCache.getConnection(m_strBrokerURL, m_strUser, m_strPassword,
            m_strClientID, subscriber);
        s_logger.fine("subscribed to JMS destination " + subscription.getTopic().getName());
        return subscription;
    }

    public Subscription subscribe(Class<?> topic, INotificationListener listener, ISubscriptionUpdateListener updateListener)
    {
        // NO_FILTER and a null producer are the only values subscribe(Parms) accepts.
        return subscribe(topic, NotificationFilter.NO_FILTER, null, listener, updateListener);
    }

    public Subscription subscribe(Class<?> topic, NotificationFilter filter, ServiceID serviceID,
        INotificationListener listener, ISubscriptionUpdateListener updateListener)
    {
        if (topic == null || filter == null || listener == null)
        {
            throw new IllegalArgumentException("JMSNotificationConsumer.subscribe: null parameter not allowed");
        }
        Subscription.Parms parms = new Subscription.Parms(topic, listener);
        parms.setFilter(filter);
        parms.setProducerID(serviceID);
        parms.setUpdateListener(updateListener);
        return subscribe(parms);
    }

    public void dispose()
    {
        List<Subscription> subscriptions;
        synchronized (m_synch)
        {
            m_fDisposed = true;
            // m_fDisposed is set before the copy, so later subscribe calls throw; the
            // subscriptions are then ended outside the lock.
            subscriptions = new ArrayList<Subscription>(m_subscribers.keySet());
        }
        for (Subscription subscription : subscriptions)
        {
            subscription.unsubscribe();
        }
    }

    public NotificationTransportType getTransportType()
    {
        return NotificationTransportType.JMS;
    }

    //
    // IPackageNotificationConsumer
    //

    public void unsubscribe(Subscription subscription)
    {
        JMSSubscriber subscriber;
        synchronized (m_synch)
        {
            subscriber = m_subscribers.remove(subscription);
        }
        if (subscriber != null)
        {
            subscriber.close();
        }
    }

    public void deliverNotification(AbstractNotification notification)
    {
        // Couriers are collected under the lock and run after it, so listeners run without m_synch
        // held.
        List<Subscription.NotificationCourier> couriers = new ArrayList<Subscription.NotificationCourier>();
        synchronized (m_synch)
        {
            for (Subscription subscription : m_subscribers.keySet())
            {
                // Exact class match: a subclass notification does not reach subscribers to its
                // superclass.
                if (subscription.getTopic().equals(notification.getClass()))
                {
                    couriers.add(subscription.createNotificationCourier());
                }
            }
        }
        for (Subscription.NotificationCourier courier : couriers)
        {
            courier.deliver(notification);
        }
    }

    public void deliverUpdate(Class<?> topic, NotificationFilter filter, ServiceID serviceId,
        SubscriptionUpdateType updateType, Object data)
    {
        List<Subscription.UpdateCourier> couriers = new ArrayList<Subscription.UpdateCourier>();
        synchronized (m_synch)
        {
            for (Subscription subscription : m_subscribers.keySet())
            {
                Subscription.UpdateCourier courier = subscription.createUpdateCourier();
                // filter and serviceId take no part in matching; subscriptions without an update
                // courier are skipped.
                if (subscription.getTopic().equals(topic) && courier != null)
                {
                    couriers.add(courier);
                }
            }
        }
        for (Subscription.UpdateCourier courier : couriers)
        {
            courier.deliver(updateType, data);
        }
    }

    public boolean isHot(Subscription subscription)
    {
        synchronized (m_synch)
        {
            JMSSubscriber subscriber = m_subscribers.get(subscription);
            // Hot means the subscriber has a live message consumer, i.e. its connection is up and
            // listening succeeded.
            return subscriber != null && subscriber.isHot();
        }
    }

    public boolean isSpecificProducerKnown(ServiceID serviceId)
    {
        // JMS messages carry no producer service ID
        return false;
    }

    public String toString()
    {
        return getClass().getName() + "[brokerURL=" + m_strBrokerURL + "]";
    }

    /**
     * Makes the notification delivered for a JMS message: a new instance of the topic class with
     * the wrapped message as payload and the message properties as read-only properties.
     */
    static AbstractNotification makeNotification(Class<?> topic, Message message)
        throws NotificationException, JMSException
    {
        AbstractNotification notification;
        try
        {
            // The topic class needs an accessible no-argument constructor; any failure is reported
            // as NotificationException.
            notification = (AbstractNotification) topic.getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new NotificationException("cannot make notification of topic " + topic.getName(), e);
        }

        Serializable payload;
        if (message instanceof TextMessage)
        {
            payload = new JMSTextPayload((TextMessage) message);
        }
        else if (message instanceof MapMessage)
        {
            payload = new JMSMapPayload((MapMessage) message);
        }
        else if (message instanceof BytesMessage)
        {
            payload = new JMSBytesPayload((BytesMessage) message);
        }
        else if (message instanceof StreamMessage)
        {
            payload = new JMSStreamPayload((StreamMessage) message);
        }
        else if (message instanceof ObjectMessage)
        {
            payload = new JMSObjectPayload((ObjectMessage) message);
        }
        else
        {
            // Any other message type, including a plain Message without a body, is rejected.
            throw new NotificationFormatException("unsupported JMS message type " + message.getClass().getName());
        }
        notification.setPayload(payload);

        Enumeration<?> names = message.getPropertyNames();
        while (names.hasMoreElements())
        {
            String name = (String) names.nextElement();
            Object value = message.getObjectProperty(name);
            // the provider's own properties may be of other types; only the JMS value types pass
            if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character)
            {
                notification.setObjectProperty(name, value);
            }
        }
        // Set last: properties are locked only after all have been copied in.
        notification.setCanWriteProperties(false);
        return notification;
    }

    /**
     * One subscription's JMS session and message consumer; they are made whenever the shared
     * connection becomes available and dropped when it goes away.
     */
    private class JMSSubscriber implements JMSConnectionCache.IConnectionListener, MessageListener
    {
        private final Subscription m_subscription;
        private final JMSSubscriptionParms m_parms;
        private volatile JMSConnectionManager m_manager;
        private Session m_session;
        private MessageConsumer m_consumer;
        private boolean m_fClosed;

        JMSSubscriber(Subscription subscription, JMSSubscriptionParms parms)
        {
            m_subscription = subscription;
            m_parms = parms;
        }

        synchronized boolean isHot()
        {
            return m_consumer != null;
        }

        public synchronized void connectionAvailable(JMSConnectionManager connectionManager)
        {
            // Ignored after close and while a session exists, so repeated availability calls never
            // open a second consumer.
            if (m_fClosed || m_session != null)
            {
                return;
            }
            String name = m_subscription.getTopic().getName();
            try
            {
                m_session = connectionManager.getConnection().createSession(m_parms.isTransacted(),
                    m_parms.getAckMode().jmsValue());
                Destination destination;
                if (m_parms.getDestinationType() == JMSSubscriptionParms.DestinationType.QUEUE)
                {
                    destination = m_session.createQueue(name);
                }
                else
                {
                    destination = m_session.createTopic(name);
                }
                // Durable applies only to topics; for a queue the flag is ignored and a plain
                // consumer is made. noLocal is false.
                if (m_parms.isDurable() && destination instanceof Topic)
                {
                    m_consumer = m_session.createDurableSubscriber((Topic) destination, m_parms.getConsumerName(),
                        m_parms.getMessageSelector(), false);
                }
                else
                {
                    m_consumer = m_session.createConsumer(destination, m_parms.getMessageSelector());
                }
                // The listener is set last; any failure before it closes the half-made session, so
                // the next availability call can retry.
                m_consumer.setMessageListener(this);
                s_logger.fine("listening on JMS destination " + name);
            }
            catch (JMSException e)
            {
                s_logger.log(Level.WARNING, "cannot listen on JMS destination " + name, e);
                closeSession();
            }
        }

        public synchronized void connectionUnavailable(JMSConnectionManager connectionManager)
        {
            closeSession();
        }

        public void onMessage(Message message)
        {
            try
            {
                AbstractNotification notification = makeNotification(m_subscription.getTopic(), message);
                // A message for a dead subscription is still committed or acknowledged below, so
                // it is dropped rather than redelivered.
                if (m_subscription.isAlive())
                {
                    m_subscription.createNotificationCourier().deliver(notification);
                }
                if (m_parms.isTransacted())
                {
                    // Commit only after delivery; a failure instead rolls the session back, so the
                    // broker can redeliver.
                    m_session.commit();
                }
                else if (m_parms.getAckMode() == JMSSubscriptionParms.AckMode.CLIENT_ACKNOWLEDGE)
                {
                    message.acknowledge();
                }
            }
            catch (Exception e)
            {
                s_logger.log(Level.WARNING, "cannot deliver JMS message on " + m_subscription.getTopic().getName(), e);
                // Read once into a local because connectionUnavailable may clear m_session on
                // another thread; onMessage is not synchronized.
                Session session = m_session;
                if (m_parms.isTransacted() && session != null)
                {
                    try
                    {
                        session.rollback();
                    }
                    catch (JMSException ex)
                    {
                        s_logger.log(Level.FINE, "problem rolling back JMS session", ex);
                    }
                }
            }
        }

        void close()
        {
            synchronized (this)
            {
                // Set under the subscriber's lock, so a later connectionAvailable returns without
                // opening a session.
                m_fClosed = true;
                closeSession();
            }
            if (m_manager != null)
            {
                // Done outside the subscriber's lock, after m_fClosed is set, so a late callback
                // finds the subscriber closed.
                m_manager.removeListener(this);
            }
        }

        /**
         * Called only with this subscriber's lock held.
         */
        private void closeSession()
        {
            if (m_session != null)
            {
                try
                {
                    m_session.close();
                }
                catch (JMSException e)
                {
                    s_logger.log(Level.FINE, "problem closing JMS session", e);
                }
            }
            // Cleared even if close fails, so isHot reports false and the next connection can make
            // a new session.
            m_session = null;
            m_consumer = null;
        }
    }
}
