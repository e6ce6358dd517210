package prisato.jmsadapter;

import flux.Configuration;
import flux.EngineException;
import flux.j2ee.JmsInboundMessageConfiguration;
import flux.logging.Logger;
import flux.messaging.Publisher;

import prisato.EngineImpl;
import prisato.Master;
import prisato.StringUtil;
import prisato.j2ee.JmsInboundMessageConfigurationImpl;
import prisato.messaging.PublisherImpl;
import prisato.messaging.RuntimeMessageDefinitionImpl;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Listens to the JMS queues and topics of the engine's inbound message configuration and
 * publishes each message that arrives to the configured publisher of the engine's messaging,
 * where message triggers pick it up. JmsAdapterFactory loads it by name when the configuration
 * has inbound JMS. Each inbound configuration is given by properties named
 * JMS_INBOUND_MESSAGE_CONFIGURATION.&lt;name&gt;.queue_or_topic_name, .publisher and
 * .queue_connection_factory or .topic_connection_factory, all JNDI names but the publisher; the
 * engine's initial context settings are used for the lookups. The body of a map message becomes
 * the message body; a text, object or bytes message's body is put under "text", "object" or
 * "bytes". The JMS properties become the message properties.
 */
public class JmsAdapterManager implements JmsAdapterInterface {

    private Master master;
    private EngineImpl engine;
    /**
     * One entry per listened configuration, added together with publisherNames, so the two lists
     * always have the same length.
     */
    private final List connections = new ArrayList();
    private final List publisherNames = new ArrayList();

    /**
     * Set once before configure(); configure() and publish() use both fields.
     */
    public void init(Master master, EngineImpl engine) {
        this.master = master;
        this.engine = engine;
    }

    public void configure() throws EngineException, RemoteException {
        Configuration configuration = master.getConfiguration();
        // Parsed and verified before any connection is opened, so a bad configuration fails
        // without listening to anything and leaves nothing to dispose.
        Map inbound = readInboundConfigurations(configuration.getJmsInboundMessageConfiguration());
        try {
            Context context = makeInitialContext(configuration);
            try {
                // The TreeMap makes listeners start in configuration name order.
                for (Iterator it = inbound.values().iterator(); it.hasNext();) {
                    listen(context, (JmsInboundMessageConfiguration) it.next());
                }
            } finally {
                // The lookups are done by now; the connections made through the context stay open
                // after it closes.
                context.close();
            }
        } catch (EngineException e) {
            // Closes the connections opened for earlier configurations, so a failed configure
            // never leaves some of them listening.
            dispose(master.getSystemLogger());
            throw e;
        } catch (Exception e) {
            dispose(master.getSystemLogger());
            throw new EngineException(e);
        }
    }

    /**
     * Groups the properties by the name in front of the last dot.
     */
    private static final Map readInboundConfigurations(Properties properties) throws EngineException {
        // Example: "JMS_INBOUND_MESSAGE_CONFIGURATION.orders.publisher" gives the name
        // "JMS_INBOUND_MESSAGE_CONFIGURATION.orders" and the setting "publisher".
        Map inbound = new TreeMap();
        for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            int dot = key.lastIndexOf('.');
            // A key without a dot falls under the name "" and the whole key is taken as the
            // setting.
            String name = dot == -1 ? "" : key.substring(0, dot);
            String setting = key.substring(dot + 1).toLowerCase();
            String value = properties.getProperty(key);
            // The entry is made even when the setting is unknown, and it must still pass verify().
            JmsInboundMessageConfigurationImpl configuration = (JmsInboundMessageConfigurationImpl) inbound.get(name);
            if (configuration == null) {
                configuration = new JmsInboundMessageConfigurationImpl();
                inbound.put(name, configuration);
            }
            if (JmsInboundMessageConfiguration.QUEUE_CONNECTION_FACTORY.equals(setting)) {
                configuration.setQueueConnectionFactory(value);
            } else if (JmsInboundMessageConfiguration.TOPIC_CONNECTION_FACTORY.equals(setting)) {
                configuration.setTopicConnectionFactory(value);
            } else if (JmsInboundMessageConfiguration.QUEUE_OR_TOPIC_NAME.equals(setting)) {
                configuration.setQueueOrTopicName(value);
            } else if (JmsInboundMessageConfiguration.PUBLISHER.equals(setting)) {
                configuration.setPublisher(value);
            }
        }
        for (Iterator it = inbound.values().iterator(); it.hasNext();) {
            ((JmsInboundMessageConfiguration) it.next()).verify();
        }
        return inbound;
    }

    private static final Context makeInitialContext(Configuration configuration) throws Exception {
        Hashtable env = new Hashtable();
        // Null or empty settings are left out, so InitialContext takes those values from its usual
        // defaults.
        put(env, Context.INITIAL_CONTEXT_FACTORY, configuration.getInitialContextFactory());
        put(env, Context.PROVIDER_URL, configuration.getProviderUrl());
        put(env, Context.SECURITY_PRINCIPAL, configuration.getInitialContextUsername());
        put(env, Context.SECURITY_CREDENTIALS, configuration.getInitialContextPassword());
        return new InitialContext(env);
    }

    private static final void put(Hashtable env, String name, String value) {
        if (!StringUtil.isNullOrEmpty(value)) {
            env.put(name, value);
        }
    }

    private final void listen(Context context, final JmsInboundMessageConfiguration inbound) throws Exception {
        // When both factories are set, the queue connection factory is used.
        String factoryName = inbound.getQueueConnectionFactory() != null ? inbound.getQueueConnectionFactory() : inbound.getTopicConnectionFactory();
        ConnectionFactory factory = (ConnectionFactory) context.lookup(factoryName);
        Destination destination = (Destination) context.lookup(inbound.getQueueOrTopicName());
        Connection connection = factory.createConnection();
        // Recorded before the session is made and the connection started, so dispose() closes it
        // even if a later step throws.
        connections.add(connection);
        publisherNames.add(inbound.getPublisher());
        // Auto-acknowledge: a message counts as received once onMessage returns, and publish()
        // never throws, so a message that fails to publish is logged and not delivered again.
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createConsumer(destination).setMessageListener(new MessageListener() {
            public void onMessage(Message message) {
                publish(inbound, message);
            }
        });
        // No message is delivered before start(), so the listener is always in place first.
        connection.start();
        master.getSystemLogger().info("Inbound JMS messages of " + inbound + " are published.");
    }

    private final void publish(JmsInboundMessageConfiguration inbound, Message message) {
        try {
            // A message of any other type, such as a StreamMessage or a plain Message, is
            // published with an empty body.
            Map body = new HashMap();
            if (message instanceof MapMessage) {
                MapMessage mapMessage = (MapMessage) message;
                for (Enumeration names = mapMessage.getMapNames(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    body.put(name, mapMessage.getObject(name));
                }
            } else if (message instanceof TextMessage) {
                body.put("text", ((TextMessage) message).getText());
            } else if (message instanceof ObjectMessage) {
                body.put("object", ((ObjectMessage) message).getObject());
            } else if (message instanceof BytesMessage) {
                BytesMessage bytesMessage = (BytesMessage) message;
                byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
                bytesMessage.readBytes(bytes);
                body.put("bytes", bytes);
            }
            Map properties = new HashMap();
            for (Enumeration names = message.getPropertyNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                properties.put(name, message.getObjectProperty(name));
            }
            RuntimeMessageDefinitionImpl definition = new RuntimeMessageDefinitionImpl();
            definition.setMessageBody(body);
            definition.setMessageProperties(properties);
            definition.setPriority(message.getJMSPriority());
            engine.getMessageAdministrator().publish(definition, inbound.getPublisher());
        } catch (Exception e) {
            // Caught here so the listener goes on receiving the next messages.
            master.getSystemLogger().severe("Inbound JMS message of " + inbound + " not published: " + e.getMessage());
        }
    }

    /**
     * A connection that fails to close is logged and the others are still closed; clearing the
     * lists lets configure() run again.
     */
    public void dispose(Logger systemLogger) throws EngineException {
        for (Iterator it = connections.iterator(); it.hasNext();) {
            try {
                ((Connection) it.next()).close();
            } catch (Exception e) {
                systemLogger.warning(e.getMessage());
            }
        }
        connections.clear();
        publisherNames.clear();
    }

    /**
     * Names are resolved on every call and compared by PK; a publisher that is not a PublisherImpl
     * never matches.
     */
    public boolean isPublisherUsedByJmsAdapter(long publisherFk) {
        for (Iterator it = publisherNames.iterator(); it.hasNext();) {
            try {
                Publisher publisher = engine.getPublisherAdministrator().get((String) it.next());
                if (publisher instanceof PublisherImpl && ((PublisherImpl) publisher).PK == publisherFk) {
                    return true;
                }
            } catch (Exception e) {
                // a publisher that can't be read is not counted
            }
        }
        return false;
    }

    /**
     * True before configure(), after dispose(), and when no inbound configuration is given.
     */
    public boolean isJmsAdapterListEmpty() {
        return connections.isEmpty();
    }
}
