package com.dratetro.workgroup.notification;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

/**
 * 
 * Singleton that holds the JMS broker settings (URL, credentials and client ID) used by
 * notification consumers.
 * The setters may only be used before install() is called; the getters only after.
 * 
 */
public class JMSNotificationConsumerSetup {

	/**
	 * Logs to the package logger, not the class logger, so it shares the package's level and
	 * handler settings.
	 */
	private static final 	Logger								s_logger = Logger.getLogger(JMSNotificationConsumerSetup.class.getPackage().getName());
	
	/** 
	 * The singleton instance
	 */
	private	final static	JMSNotificationConsumerSetup 		s_instance = new JMSNotificationConsumerSetup();

	/** 
	 * Has setup been installed yet?
	 */
	private 				boolean 							m_isInstalled;

	/** 
	 * Used to synchronize access to the 4 setup properties
	 */
    private 				final Object 						m_synch			= new Object();

	/** 
	 * The JMS broker URL that must be set by the user
	 */
	private					String								m_strBrokerURL;

	/** 
	 * The User credentials that must be set by the user 
	 */
	private					String								m_strUser;

	/** 
	 * The Password credentials that must be set by the user 
	 */
	private					String								m_strPassword;

	/** 
	 * The optional ClientID that may be set by the user
	 */
	private					String								m_strClientID;

	/**
	 * Constructs the singleton instance in the not-installed state.
	 */
	private JMSNotificationConsumerSetup() {
		initialize();
	}
	
	
	/**
	 * Puts this object into a known state.
	 */
	private final void initialize() {
		m_isInstalled = false;
	}
	

	/**
	 * Get the singleton instance of this class.
	 * 
	 */
	public static JMSNotificationConsumerSetup getInstance() {
		return s_instance;
	}

	
	/**
	 * Gets the broker URL.
	 * 
	 * @return The broker URL
	 * @throws NotificationException  If install has not yet been called
	 */
	String getBrokerURL() throws NotificationException{
        // Each getter checks the installed state and reads the field under the same lock, so a
        // reader never sees a value that install() has not yet published.
        synchronized (m_synch) {

        	ensureInstalled(true);
        	
            return m_strBrokerURL;
            
        }		
	}	

	
	/**
	 * Sets the broker URL.
	 * 
	 * @param strBrokerURL	 The broker URL
	 * @throws NotificationException  If install has already been called
	 */
	public void setBrokerURL(String strBrokerURL) throws NotificationException{
        synchronized (m_synch) {
        	
            // Setters are refused once installed, so the values logged by install() stay the ones
            // consumers read afterwards.
            ensureInstalled(false);
            
            m_strBrokerURL = strBrokerURL;
                        
		}				
	}	

	
	/**
	 * Gets the User credentials.
	 * 
	 * @return The user
	 * @throws NotificationException  If install has not yet been called
	 */
	String getUser() throws NotificationException{
        synchronized (m_synch) {

        	ensureInstalled(true);
        	
            return m_strUser;
            
        }		
	}	

	
	/**
	 * Sets the User optional parameter.
	 * 
	 * @param strUser	 The User authentication token
	 * @throws NotificationException  If install has already been called
	 */
	public void setUser(String strUser) throws NotificationException{
        synchronized (m_synch) {
        	
            ensureInstalled(false);
            
            m_strUser = strUser;
                        
		}				
	}	

	
	/**
	 * Gets the Password credentials.
	 * 
	 * @return The Password
	 * @throws NotificationException  If install has not yet been called
	 */
	String getPassword() throws NotificationException{
        synchronized (m_synch) {

        	ensureInstalled(true);
        	
            return m_strPassword;
            
        }		
	}	

	
	/**
	 * Sets the Password credentials optional parameter.
	 * 
	 * @param strPassword	 The Password authentication token
	 * @throws NotificationException  If install has already been called
	 */
	public void setPassword(String strPassword) throws NotificationException{
        synchronized (m_synch) {
        	
            ensureInstalled(false);
            
            m_strPassword = strPassword;
                        
		}				
	}	

	
	/**
	 * Gets the ClientID credentials.
	 * 
	 * @return The ClientID
	 * @throws NotificationException  If install has not yet been called
	 */
	String getClientID() throws NotificationException{
        synchronized (m_synch) {

        	ensureInstalled(true);
        	
            return m_strClientID;
            
        }		
	}	

	
	/**
	 * Sets the ClientID parameter.
	 * 
	 * @param strClientID	 The ClientID authentication token
	 * @throws NotificationException  If install has already been called
	 */
	public void setClientID(String strClientID) throws NotificationException{
        synchronized (m_synch) {
        	
            ensureInstalled(false);
            
            m_strClientID = strClientID;
                        
		}				
	}	

	
	/**
	 * Has install() been called on this object yet?
	 * 
	 */
	public boolean isInstalled() {
        synchronized (m_synch) {

        	return m_isInstalled;
        	
        }
	}
	
	
	/**
	 * Marks this object as installed.
	 * <P>
	 * This call should be the last method you call on this object.
	 * <p>
	 * Note: The installed values are logged on CONFIG level, with the password masked.
	 * 
	 * @throws ConfigurationException  If install has already been called
	 */
	public void install() throws ConfigurationException{
        synchronized (m_synch) {
        	
            // A second install() is an error rather than a no-op; debugReset() is the only way
            // back to the not-installed state.
            if (m_isInstalled) {
            	throw new ConfigurationException("Install should be called only once");
            }
        	// Set before logging, so the log line records values that can no longer change.
        	m_isInstalled = true;
            
            s_logger.log(Level.CONFIG, "JMSNotificationConsumerSetup installed: url={0}, user={1}, password={2}, clientID={3}", 
            		new Object[]{m_strBrokerURL, m_strUser, getHiddenPassword(), m_strClientID});            
		}			
		
	}
	

	/**
	 * Returns the password property but with '*' characters in place of the true characters
	 * 
	 * @return The masked password, or null if no password is set
	 */
	private String getHiddenPassword() {
		// Masks every character one for one, so the length of the password still shows in the log;
		// for example "abc" becomes "***". A null password is logged as null.
		return m_strPassword == null ? m_strPassword : m_strPassword.replaceAll(".", "*");
	}
	

	/**
	 * Ensures that the install state is now the 'desiredInstalled' value.
	 * <p>
	 * If not, logs a detail and throws a NotificationException with appropriate message.
	 *
	 * @param desiredInstalled  If 'true' then we want install to have already been called, else we want install to
	 * not yet have been called.
	 * @throws NotificationException  If the install state is not the desired state
	 */
	private void ensureInstalled(boolean desiredInstalled) throws NotificationException {

		// isInstalled() takes m_synch again; this works because Java monitors are reentrant and
		// every caller already holds the lock.
		if (isInstalled() != desiredInstalled) {

			// With desiredInstalled true this reads "...install()has not yet been called."; the
			// missing space is part of the message text.
			String msg = getClass().getName() + ".install()" + (desiredInstalled ? "has not yet been called." : "has already been called.");
			
			s_logger.fine(msg);
			
            throw new NotificationException(msg);
		}
		
	}

	
	/**
	 * Allows the caller to put this object back into a known state.
	 * 
	 * <b>For debug/test use only.</b>
	 */
	void debugReset() {
		// Clears only the installed flag; the four settings keep their previous values.
		initialize();		
	}
	
}
