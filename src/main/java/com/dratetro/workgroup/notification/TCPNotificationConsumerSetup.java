package com.dratetro.workgroup.notification;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

public class TCPNotificationConsumerSetup {
	/**
	 * Defaults are 5000 ms, 98304 bytes and 524288 bytes.
	 */
	private static final int DEFAULT_CONNECTION_WAIT						= 1000 * 5;			// "PROPERTY_CONNECTION_WAIT" in millis
	private static final int DEFAULT_READBUFFERSIZE							= 1024 * 96;		// "PROPERTY_READBUFFERSIZE" in bytes
	private static final int DEFAULT_TCP_RECEIVEBUFFERSIZE					= 1024 * 512;		// "PROPERTY_TCP_RECEIVEBUFFERSIZE" in bytes
	private static final boolean DEFAULT_USE_SHARED_HEARTBEATCHECKER		= false;
	private static final String PROPERTY_CONNECTION_WAIT					= "com.dratetro.workgroup.notification.tcp.connection.wait";
	static final String PROPERTY_READBUFFERSIZE								= "com.dratetro.workgroup.notification.tcp.readbuffersize";
	static final String PROPERTY_TCP_RECEIVEBUFFERSIZE						= "com.dratetro.workgroup.notification.tcp.receivebuffersize";
	static final String PROPERTY_USE_SHARED_HEARTBEATCHECKER				= "com.dratetro.workgroup.notification.tcp.usesharedheartbeatchecker";
	private static final Logger s_logger				= Logger.getLogger(TCPNotificationConsumerSetup.class.getPackage().getName());
	/**
	 * Created eagerly, so getInstance() never returns null.
	 */
	private static final TCPNotificationConsumerSetup s_instance			= new TCPNotificationConsumerSetup();

	/**
	 * Setters work only before install() and getters only after it; ensureInstalled() enforces
	 * both sides.
	 */
	private boolean m_isInstalled					= false;
	private final Object m_synch					= new Object();						
	private int m_connectionWait					= DEFAULT_CONNECTION_WAIT;
	private int m_readBufferSize					= DEFAULT_READBUFFERSIZE;
	private int m_receiveBufferSize					= DEFAULT_TCP_RECEIVEBUFFERSIZE;
	private boolean m_useSharedHeartbeatChecker		= DEFAULT_USE_SHARED_HEARTBEATCHECKER;

	TCPNotificationConsumerSetup(){
	}

	public static TCPNotificationConsumerSetup getInstance(){
		return s_instance;
	}

	int getConnectionWait() throws NotificationException{
		ensureInstalled(true);
		return m_connectionWait;
	}

	/**
	 * The amount of time to wait while connecting to a notification producer.
	 * @param wait the desired time, in milliseconds.
	 * @throws NotificationException if this setup has already been installed.
	 */
	public void setConnectionWait(int wait) throws NotificationException{
		ensureInstalled(false);
		m_connectionWait = wait;
	}

	int getReadBufferSize() throws NotificationException{
		ensureInstalled(true);
		return m_readBufferSize;
	}

	/**
	 * The desired size  of the Socket's read buffer, in bytes.
	 * @param size the number of bytes.
	 * @throws NotificationException if this setup has already been installed.
	 */
	public void setReadBufferSize(int size) throws NotificationException{
		ensureInstalled(false);
		m_readBufferSize = size;
	}

	int getTCPReceiveBufferSize() throws NotificationException{
		ensureInstalled(true);
		return m_receiveBufferSize;
	}

	/**
	 * The desired size of the Socket's TCP receive buffer, in bytes.
	 * @param size the number of bytes.
	 * @throws NotificationException if this setup has already been installed.
	 */
	public void setTCPReceiveBufferSize(int size) throws NotificationException{
		ensureInstalled(false);
		m_receiveBufferSize = size;
	}

	boolean isUseSharedHeartbeatChecker() throws NotificationException{
		ensureInstalled(true);
		return m_useSharedHeartbeatChecker;
	}

	/**
	 * Whether the Consumers should share a single heartbeat checker or have their own.
	 * @param useShared true to share a single heartbeat checker.
	 * @throws NotificationException if this setup has already been installed.
	 */
	public void setUseSharedHeartbeatChecker(boolean useShared) throws NotificationException{
		ensureInstalled(false);
		m_useSharedHeartbeatChecker = useShared;
	}
	
	public boolean isInstalled(){
		synchronized(m_synch){return m_isInstalled;}
	}

	
	/**
	 * Reads the settings from the system properties.
	 * Should be called only once.
	 * @throws ConfigurationException if called more than once.
	 */
	public void install() throws ConfigurationException{
		synchronized(m_synch){
			if(m_isInstalled){throw new ConfigurationException("Install should be called only once");}
			// A system property that is set overrides both the default and any value given to a
			// setter before install(). If a value is not an integer, m_isInstalled stays false,
			// while fields assigned before it keep their new values.
			m_connectionWait	= intPropertyValue(PROPERTY_CONNECTION_WAIT, 					m_connectionWait);
			m_readBufferSize	= intPropertyValue(PROPERTY_READBUFFERSIZE, 					m_readBufferSize);
			m_receiveBufferSize	= intPropertyValue(PROPERTY_TCP_RECEIVEBUFFERSIZE,				m_receiveBufferSize);
			m_useSharedHeartbeatChecker	= boolPropertyValue(PROPERTY_USE_SHARED_HEARTBEATCHECKER,	m_useSharedHeartbeatChecker);
			m_isInstalled		= true;
		}
	}
	
	private int intPropertyValue(String property, int defaultVal) throws ConfigurationException {
		String sVal	= System.getProperty(property);
		try {
			// Integer.valueOf rejects empty text and surrounding spaces; these surface as
			// ConfigurationException.
			return null == sVal ? defaultVal : Integer.valueOf(sVal);
		} catch (NumberFormatException e) {
			String msg = "Expected integer for property '" + property + "', found '" + sVal + "'.";
			s_logger.log(Level.FINE,msg,e);
			throw new ConfigurationException(msg, e);
		}
	}
	private boolean boolPropertyValue(String property, boolean defaultVal) {
		String sVal	= System.getProperty(property);
		// Boolean.valueOf gives true only for "true" in any letter case. Any other text gives
		// false, and it never throws.
		return null == sVal ? defaultVal : Boolean.valueOf(sVal);
	}

	private void ensureInstalled(boolean desiredInstalled) throws NotificationException{
		// Getters pass true and setters pass false.
		if(isInstalled() != desiredInstalled){
			String msg	= this.getClass().getName() + ".install()" + 
							(desiredInstalled ? "has not yet been called." : "has already been called.");
			s_logger.fine(msg);
			throw new NotificationException(msg);
		}
	}
}
