package com.dratetro.workgroup.diagnostics.remotelogging;

import com.dratetro.workgroup.diagnostics.logging.AvidLevel;
import com.dratetro.workgroup.diagnostics.logging.AvidLogManager;
import com.dratetro.workgroup.diagnostics.logging.AvidXMLFormatter;
import com.dratetro.workgroup.remoting.AbstractServiceImpl;
import com.dratetro.workgroup.remoting.IRegistrationListener;
import com.dratetro.workgroup.remoting.IServiceRegistrant;
import com.dratetro.workgroup.remoting.ServiceConfigurationParameters;
import com.dratetro.workgroup.remoting.entry.HostName;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Name;

/**
 * The JINI service implementation class.  The class is a singleton to ensure
 * that a RemoteLoggingHandler can be created early-on in the application's initialization.
 */
class RemoteLoggingServiceImpl extends AbstractServiceImpl implements IRemoteLoggingProducer, IRemoteLoggingConfiguration {
    /** Class logger. */
    private static final Logger s_logger = Logger.getLogger(RemoteLoggingServiceImpl.class.getPackage().getName());

    /** The client listeners' writers, keyed by listener address. */
    private Map<String, Writer> m_htConsumers = new HashMap<String, Writer>();

    /** The collection of writers. */
    private List<Writer> m_listWriters = new ArrayList<Writer>();

    /** The collection of remote logging handlers; the first one supplies the encoding. */
    private List<RemoteLoggingHandler> m_listHandlers = new ArrayList<RemoteLoggingHandler>();

    /** The formatter used to format log records. */
    private final Formatter m_formatter;

    /** One instance of the class. */
    private static RemoteLoggingServiceImpl s_theInstance = null;

    /** The full application-shutdown hook. */
    private ShutdownHook m_shutdownHook = null;

    /** True if the AvidLogManager has not been initialized. */
    private boolean m_fInvalidLogManager = false;

    /**
     * Closes all listener writers when the JVM shuts down.
     */
    private class ShutdownHook extends Thread {
        /**
         * Creates the hook.
         */
        ShutdownHook() {
            // No-op
        }

        /*
         * @see Thread#run()
         */
        @Override
        public void run() {
            // Runs at JVM exit so each listener receives the footer before its socket is closed.
            destroyAllWriters();
        }
    }

    /**
     * Creates an instance of the remote logging JINI service.  The instance will not yet be registered with any Jini lookup service.
     *
     * @throws ConfigurationException if a configuration error occurs
     */
    private RemoteLoggingServiceImpl() throws ConfigurationException {
        // getEntries returns null when the local host name cannot be determined.
        super(new ServiceConfigurationParameters("com.dratetro.workgroup.diagnostics.service", getEntries(), 1L));

        // Set up for application exit
        try {
            assert (null == m_shutdownHook) : "Shutdown hook not null";

            ShutdownHook shutdownHook = new ShutdownHook();
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            // The hook is stored only after registration succeeds, so removeShutdownHook never
            // tries to remove a hook that was not added.
            m_shutdownHook = shutdownHook;
        } catch (IllegalStateException ise) {
            // Shutdown is in progress
        } catch (SecurityException se) {
            // Not allowed to register the hook
            s_logger.log(Level.WARNING, "Shutdown hook could not be added.  Need RuntimePermission(\"shutdownHooks\"", se);
        }

        // Check if AvidLogManager wasn't loaded
        if (!(LogManager.getLogManager() instanceof AvidLogManager)) {
            s_logger.warning("AvidLogManager not initialized in system property java.util.logging.manager.");
            // The flag is kept so the same warning is repeated each time a listener is added.
            m_fInvalidLogManager = true;
        }

        // Construct this instance's formatter
        m_formatter = new AvidXMLFormatter();
    }

    /**
     * Creates and registers the instance of the remote logging JINI service if one wasn't already created.
     *
     * When the instance is unregistered, it clears the shared instance and closes its writers.
     *
     * @return Instance
     * @throws ConfigurationException if a configuration error occurs
     * @throws IServiceRegistrant.RegistrationException if a Jini registration error occurs
     */
    private static synchronized RemoteLoggingServiceImpl createInstance() throws ConfigurationException, IServiceRegistrant.RegistrationException {
        if (s_theInstance == null) {
            // The class lock makes this the only instance while it stays set. Later callers get
            // the same one until handleUnregistered clears it.
            s_theInstance = new RemoteLoggingServiceImpl();

            // When the logging service goes away, delete the single instance
            s_theInstance.addListener(new IRegistrationListener() {
                /*
                 * @see IRegistrationListener#registered(IServiceRegistrant)
                 */
                @Override
                public void registered(final IServiceRegistrant registrant) {
                    // No-op
                }

                /*
                 * @see IRegistrationListener#unregistered(IServiceRegistrant)
                 */
                @Override
                public void unregistered(final IServiceRegistrant registrant) {
                    // Kill the instance (if not already done)
                    RemoteLoggingServiceImpl theInstance = getInstance();
                    // Unregistration can be reported after the instance is already cleared. The
                    // null check keeps the teardown from running twice.
                    if (theInstance != null) {
                        theInstance.handleUnregistered();
                    }
                }
            });

            // And register this instance
            s_theInstance.register();
        }

        return s_theInstance;
    }

    /**
     * Gets the sole instance of the class.
     *
     * @return the instance (maybe {@code null})
     */
    private static synchronized RemoteLoggingServiceImpl getInstance() {
        return s_theInstance;
    }

    /**
     * Creates and registers the service instance if needed, then adds a log handler to the collection.
     *
     * @param handler the handler to add
     * @throws ConfigurationException if a configuration error occurs
     * @throws IServiceRegistrant.RegistrationException if a Jini registration error occurs
     */
    static void addHandler(final RemoteLoggingHandler handler) throws ConfigurationException, IServiceRegistrant.RegistrationException {
        RemoteLoggingServiceImpl theInstance = RemoteLoggingServiceImpl.createInstance();
        if (theInstance != null) {
            theInstance.addHandlerImpl(handler);
        }
    }

    /**
     * Adds a log handler to the collection.
     *
     * @param handler the handler to add
     */
    private synchronized void addHandlerImpl(final RemoteLoggingHandler handler) {
        m_listHandlers.add(handler);
    }

    /**
     * Removes a log handler from the collection.
     *
     * @param handler the handler to remove
     */
    static void removeHandler(final RemoteLoggingHandler handler) {
        // Never creates the instance. After unregistration the handler is simply not tracked.
        RemoteLoggingServiceImpl theInstance = getInstance();
        if (theInstance != null) {
            theInstance.removeHandlerImpl(handler);
        }
    }

    /**
     * Removes a log handler from the collection.
     *
     * @param handler the handler to remove
     */
    private synchronized void removeHandlerImpl(final RemoteLoggingHandler handler) {
        m_listHandlers.remove(handler);
    }

    /**
     * Called when this instance is unregistered from the Jini lookup service. Clears the shared instance,
     * closes all writers and removes the shutdown hook.
     */
    private synchronized void handleUnregistered() {
        // Cleared first so later publish, removeHandler and unregistered callbacks find no
        // instance.
        s_theInstance = null;
        destroyAllWriters();
        removeShutdownHook();

        s_logger.info("Service shut down by application");
    }

    /**
     * Removes the shutdown hook.  Will *always* reset the value of m_shutdownHook.
     */
    private synchronized void removeShutdownHook() {
        if (m_shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
            } catch (IllegalStateException ise) {
                // Shutdown is in progress
            } catch (SecurityException se) {
                // Not allowed to unregister the hook
                s_logger.log(Level.WARNING, "Shutdown hook could not be removed.  Need RuntimePermission(\"shutdownHooks\")", se);
            } finally {
                // Reset even when removal fails, so a repeated call does nothing.
                m_shutdownHook = null;
            }
        }
    }

    /**
     * Destroys all the existing writers in the collection.
     */
    private synchronized void destroyAllWriters() {
        int nWriterCount = m_listWriters.size();
        if (nWriterCount > 0) {
            s_logger.warning("Service shut down with active listeners");
            for (int nWriterIdx = 0; nWriterIdx < nWriterCount; nWriterIdx++) {
                // nWriterCount is read once and each destroyWriter removes the head. With 3
                // writers the loop takes get(0) three times and leaves the list empty.
                destroyWriter(m_listWriters.get(0)); // destroyWriter removes the writer from the list
            }
        }
    }

    /**
     * Removes a writer from the collection, writes the footer and closes it.
     *
     * @param writer the writer to destroy
     */
    private synchronized void destroyWriter(final Writer writer) {
        // Removed from the list before the footer is written, so publishImpl no longer writes to
        // this writer.
        m_listWriters.remove(writer);

        final String strFooter = m_formatter.getTail(null); // No handler is passed for the footer
        try {
            writer.write(strFooter);
            writer.flush();
        } catch (IOException ioe) {
            s_logger.log(Level.WARNING, "An error occurred closing a listener", ioe);
        } finally {
            // Closed in finally so the listener socket is released even if writing the footer
            // failed. Closing the writer closes the socket stream, which closes the socket.
            close(writer);
        }
    }

    /**
     * Forwards a log record to the collection of listeners.
     *
     * @param record the record to publish
     */
    static void publish(final LogRecord record) {
        // Records are dropped when the service has not been created or has been unregistered.
        RemoteLoggingServiceImpl theInstance = getInstance();
        if (theInstance != null) {
            theInstance.publishImpl(record);
        }
    }

    /**
     * Forwards a log record to the collection of listeners.  Write errors are ignored.
     *
     * @param record the record to publish
     */
    private synchronized void publishImpl(final LogRecord record) {
        int nWriterCount = m_listWriters.size();
        if (nWriterCount > 0) {
            // Formatted once, and only when there is at least one listener. Every writer gets the
            // same string.
            final String strMessage = m_formatter.format(record);
            for (int nWriterIdx = 0; nWriterIdx < nWriterCount; nWriterIdx++) {
                final Writer writer = m_listWriters.get(nWriterIdx);
                // A failing writer stays in the list. Only removeListener, replacement or shutdown
                // remove it.
                try {
                    writer.write(strMessage);
                    writer.flush();
                } catch (IOException e) {
                    // Nothing else can be done about a failed listener
                }
            }
        }
    }

    /**
     * Builds the lookup entries of the service.
     *
     * @return the entries, or {@code null} if the local host could not be determined
     */
    private static Entry[] getEntries() {
        Entry[] entries = null;

        try {
            entries = new Entry[] { new Name(getInterfaceName()), HostName.getLocalHostName() };
        } catch (UnknownHostException e) {
            s_logger.log(Level.WARNING, "Could not determine local host", e);
        }

        // A null result reaches the ServiceConfigurationParameters constructor unchanged.
        return entries;
    }

    /**
     * Gets the simple name of the producer interface.
     *
     * @return the interface name without its package
     */
    private static String getInterfaceName() {
        final String strClassName = IRemoteLoggingProducer.class.getName();
        // Example: "...remotelogging.IRemoteLoggingProducer" gives "IRemoteLoggingProducer".
        // Without a dot, lastIndexOf gives -1 and the whole name is kept.
        return strClassName.substring(strClassName.lastIndexOf('.') + 1);
    }

    /*
     * @see IRemoteLoggingProducer#addListener(InetSocketAddress)
     */
    @Override
    public synchronized void addListener(final InetSocketAddress listenerAddr) throws RemoteException {
        Socket socketListener = null;
        Writer writer = null;
        try {
            // Attempt to open the socket
            socketListener = new Socket(listenerAddr.getAddress().getHostAddress(), listenerAddr.getPort());

            // Get our overall encoding choice
            final Handler handler = getHandler();
            // All listeners use the first handler's encoding. With no handler, the writer falls
            // back to the platform default charset.
            final String strEncoding = (handler != null) ? handler.getEncoding() : null;

            // Now create the output stream and immediately write the standard header
            final BufferedOutputStream outStream = new BufferedOutputStream(socketListener.getOutputStream());
            // An unsupported encoding name throws UnsupportedEncodingException, an IOException.
            // The listener is then not added.
            writer = (strEncoding != null) ? new OutputStreamWriter(outStream, strEncoding) : new OutputStreamWriter(outStream);
            // The header is written before the writer joins the list, so no record can precede it.
            // It stays buffered until the first flush.
            writer.write(m_formatter.getHead(handler));

            // Okay, now add to the overall collection and list
            Writer oldWriter = m_htConsumers.put(listenerAddr.toString(), writer);
            if (null != oldWriter) {
                s_logger.info("Replacing old writer for " + listenerAddr);
                destroyWriter(oldWriter);
            }

            m_listWriters.add(writer);

            s_logger.log(AvidLevel.LOG_CFG, "Remote logging listener added: {0}", listenerAddr);

            if (m_fInvalidLogManager) {
                s_logger.warning("AvidLogManager not initialized in system property java.util.logging.manager.");
            }
        } catch (IOException ioe) {
            // writer is still null if the failure came before it was created. The socket is closed
            // separately for that case.
            close(writer);
            close(socketListener);

            s_logger.log(Level.WARNING, "Failed to add remote listener", ioe);
        }
    }

    /**
     * Closes a writer, ignoring any error.
     *
     * @param writer the writer
     */
    private void close(final Writer writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignore) {
                // Ignore
            }
        }
    }

    /**
     * Closes a socket, ignoring any error.
     *
     * @param socket the socket
     */
    private void close(final Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
                // Ignore
            }
        }
    }

    /**
     * Finds the first handler in the collection.
     *
     * @return the first handler, or {@code null} if the collection is empty
     */
    private synchronized RemoteLoggingHandler getHandler() {
        // Handlers are kept in insertion order, so the earliest added handler decides the
        // encoding.
        return (m_listHandlers.size() > 0) ? m_listHandlers.get(0) : null;
    }

    /*
     * @see IRemoteLoggingProducer#removeListener(InetSocketAddress)
     */
    @Override
    public synchronized void removeListener(final InetSocketAddress listenerAddr) throws RemoteException {
        // The key must match the toString() form used by addListener.
        Writer writer = m_htConsumers.remove(listenerAddr.toString());

        if (writer != null) {
            destroyWriter(writer);
            s_logger.log(AvidLevel.LOG_CFG, "Remote logging listener removed: {0}", listenerAddr);
        } else {
            s_logger.log(AvidLevel.LOG_CFG, "Attempt to remove invalid remote logging listener: {0}", listenerAddr);
        }
    }

    /*
     * @see IRemoteLoggingConfiguration#getOverrideLoggingLevel()
     */
    @Override
    public Level getOverrideLoggingLevel() throws RemoteException {
        LogManager logManager = LogManager.getLogManager();
        // Without an AvidLogManager, the result is null, the same as no override being set.
        if (logManager instanceof AvidLogManager) {
            return ((AvidLogManager) logManager).getOverrideLevel();
        }

        return null;
    }

    /*
     * @see IRemoteLoggingConfiguration#setOverrideLoggingLevel(Level)
     */
    @Override
    public void setOverrideLoggingLevel(final Level levelOverride) throws RemoteException {
        LogManager logManager = LogManager.getLogManager();
        if (logManager instanceof AvidLogManager) {
            if (levelOverride == null) {
                s_logger.log(AvidLevel.LOG_CFG, "Logging level override cleared.", levelOverride);
            } else {
                s_logger.log(AvidLevel.LOG_CFG, "Logging level overriden: level={0}", levelOverride);
            }
            ((AvidLogManager) logManager).setOverrideLevel(levelOverride);
        } else {
            s_logger.warning("The override level could not be set because the current log manager is not an AvidLogManager.");
        }
    }
}
