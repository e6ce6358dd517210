/*
 * Turns health notifications from a HealthConsumer into calls on one registered alert receiver,
 * held as a lazily created singleton. healthUpdate hands every status item to an AlertWaitManager
 * that was given this object as its IStatusItemProcessor. processStatusItem then queues a warning,
 * critical or cleared alert only when an item's reported level changes, tracked per service and
 * item key. requiredHostMissing queues each newly missing host once. A daemon thread drains both
 * queues in arrival order and sleeps on this object's monitor until notifyAlerts wakes it, while
 * receiver calls and receiver registration share the m_synch lock.
 */
package com.dratetro.workgroup.health.alerter;

import com.dratetro.workgroup.health.common.HealthException;
import com.dratetro.workgroup.health.common.HealthLevelItem;
import com.dratetro.workgroup.health.common.IStatusItem;
import com.dratetro.workgroup.health.consumer.HealthConsumer;
import com.dratetro.workgroup.health.consumer.HealthNotificationListener;
import com.dratetro.workgroup.remoting.entry.AvidProductInfo;
import com.dratetro.workgroup.remoting.entry.HostName;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;

/**
 * Receives summary notifications as a HealthNotificationListener and, as a Runnable, is the body
 * of the processing thread started by the constructor.
 */
public class HealthAlerter extends HealthNotificationListener implements Runnable, IStatusItemProcessor
{
	// Logging
	private static Logger s_logger = Logger.getLogger(HealthAlerter.class.getPackage().getName() );

	// Variables related to the Health stuff
	private HealthConsumer m_consumer;
	/**
	 * Items currently reported as warnings, keyed by service ID followed by item key; an entry
	 * means its warning alert was already queued, so repeats at the same level are not queued
	 * again.
	 */
	private Hashtable m_warningItems;
	/**
	 * Same for critical items; processIStatusItem keeps a key in at most one of the two tables.
	 */
	private Hashtable m_criticalItems;
	/**
	 * Used as a set of host names already reported missing; each value is the name itself.
	 */
	private Hashtable m_missingHosts;

	private IHealthAlertReceiver m_alertReceiver = null;
	/**
	 * Set only by the IHealthAlertReceiver2 overload and the only target of normal (cleared)
	 * alerts.
	 */
	private IHealthAlertReceiver2 m_alertReceiver2 = null;

        // Wait for IStatusItems to expire
        private AlertWaitManager m_alertWaitManager;

	// Thread related
	private final Object m_synch;
	private Thread m_alerterThread;
	/**
	 * Cleared by stop before the thread is interrupted, so the run loop ends after its current
	 * wait.
	 */
	private boolean m_bRunning;

	// Queue related
	private Vector m_alertQueue;
	/**
	 * Host names waiting to be passed to requiredHostMissing on the receiver.
	 */
	private Vector m_missingHostQueue;

	/**
	 * Zero until setMinAlertIntervalTime changes it.
	 */
	private transient int m_nAlertIntervalTime;

	// Singleton instance
	private static HealthAlerter s_instance = null;

	// Constants
	private static final int HEALTH_CONFIRMATION = 0;
	/**
	 * These values pick the branch in processAlert; a HEALTH_CONFIRMATION entry with a source is a
	 * cleared alert, one without a source is an overall confirmation.
	 */
	private static final int WARNING_ALERT = 1;
	private static final int CRITICAL_ALERT = 2;

	//****
	//************************************************************************
	// Construction/Destruction
	//
	public static HealthAlerter getInstance() throws HealthException
	{
		// The first call builds the instance, which registers with the consumer and starts the
		// processing thread; later calls return the same object until terminate clears it.
		if( s_instance == null )
		{
			s_instance = new HealthAlerter();
		}
		return s_instance;
	}

	public HealthConsumer getHealthConsumer()
	{
		return m_consumer;
	}

	public static void terminate() throws HealthException
	{
		// Stop consuming and clear all references
		s_instance.stop();
		// Runs after stop has joined the processing thread, which is the reader of these queues.
		s_instance.clearReferences();
		// A later getInstance builds a fresh alerter with empty tables and queues.
		s_instance = null;

		s_logger.info( "Health Alerter Terminated." );
	}

	public void registerAlertReceiver( IHealthAlertReceiver receiver )
	{
		synchronized (m_synch)
		{
			if( receiver == null )
			{
				throw new IllegalArgumentException( "Parameter for IHealthAlertReceiver was null!" );
			}
			// Leaves m_alertReceiver2 unchanged, so normal alerts still go to any
			// IHealthAlertReceiver2 registered before.
			m_alertReceiver = receiver;
		}
	}

	public void registerAlertReceiver( IHealthAlertReceiver2 receiver )
	{
		synchronized (m_synch)
		{
			if( receiver == null )
			{
				throw new IllegalArgumentException( "Parameter for IHealthAlertReceiver was null!" );
			}
			// One object fills both slots: warning, critical, missing-host and confirmation calls
			// go through m_alertReceiver, normal alerts through m_alertReceiver2.
			m_alertReceiver = receiver;
			m_alertReceiver2 = receiver;
		}
	}

	public void unRegisterAlertReceiver()
	{
		synchronized (m_synch)
		{
			m_alertReceiver = null;
			m_alertReceiver2 = null;
		}
	}

	//****
	//************************************************************************
	// Thread dispatcher
	//
	public void run()
	{
		s_logger.info( "Alert Processor Thread started." );
		while (m_bRunning)
		{
			// See if there are any alerts in the queue
			int maxAlerts = m_alertQueue.size();
			int maxHosts = m_missingHostQueue.size();
			s_logger.finest( "There are " + maxAlerts + " alerts, and " + maxHosts + " missing hosts waiting to be sent." );

			// Both queues empty: sleep until notifyAlerts or an interrupt, then re-check
			// m_bRunning and the sizes.
			if( maxAlerts == 0 && maxHosts == 0 )
			{
				waitForAlerts();
				s_logger.finest( "Alert processor thread notified." );
				continue;
			}

			// Wake up and process all current alerts in our queue.
			int i;
			HealthAlerterQueueEntry queueEntry;
			// Only the count read above is drained, so entries added meanwhile wait for the next
			// pass; taking index 0 each time keeps arrival order, e.g. three queued entries go out
			// first, second, third.
			for( i = 0; i < maxAlerts; i++)
			{
				queueEntry = (HealthAlerterQueueEntry) m_alertQueue.get(0);
				m_alertQueue.remove(0);
				processAlert( queueEntry );
			}

			int j;
			String hostName;
			// Missing hosts are sent after the alerts of the same pass.
			for( j = 0; j < maxHosts; j++ )
			{
				hostName = (String) m_missingHostQueue.get(0);
				m_missingHostQueue.remove(0);
				processMissingHost( hostName );
			}
		}
		s_logger.info( "Alert Processor Thread finished." );
	}

	//****
	//************************************************************************
	// Non-static methods
	//
	private HealthAlerter() throws HealthException
	{
		// Start up the health consumer
		m_consumer = HealthConsumer.getInstance();
		// Subscribes for summary updates before registering; a register failure is logged and
		// rethrown wrapped, so getInstance leaves s_instance null.
		m_consumer.registerListener( this, HealthConsumer.SUBSCRIBE_SUMMARY );

		try
		{
			m_consumer.register();
		}
		catch (HealthException e)
		{
			s_logger.warning( "Error constructing a Health Alerter! Details: " + e.toString() );
			throw new HealthException( "Health Alerter could not be constructed, error occurred " +
							  	   "while registering health consumer! ", e );
		}

		// Create the hashtables and vectors
		m_warningItems = new Hashtable();
		m_criticalItems = new Hashtable();
		m_missingHosts = new Hashtable();

		m_alertReceiver = null;

		m_synch = new Object();

                // m_nAlertIntervalTime still holds its default 0 here; setMinAlertIntervalTime
                // passes later values on.
                m_alertWaitManager = new AlertWaitManager(m_nAlertIntervalTime, this);

		m_alertQueue = new Vector();
		m_missingHostQueue = new Vector();

		// Start up the processing thread
		m_bRunning = true;
		m_alerterThread = new Thread( this );
		m_alerterThread.setName( "Alert Processor Thread" );
		// As a daemon thread it does not keep the JVM alive if terminate is never called.
		m_alerterThread.setDaemon(true);
		m_alerterThread.start();
	}

	public void setMinAlertIntervalTime( int nMinTime )
	{
		// Negative values are logged and ignored; an unchanged value is not passed to the wait
		// manager again.
		if( nMinTime < 0 )
		{
			s_logger.warning( "Illegal interval time set [" +
					   nMinTime + "].  Value can not be negative.  Keeping current value of "+
					   m_nAlertIntervalTime + "." );
			return;
		}

		if( nMinTime != m_nAlertIntervalTime )
		{
			m_nAlertIntervalTime = nMinTime;
                        m_alertWaitManager.setAlertIntervalTime(m_nAlertIntervalTime);
		}

	}

	public int getMinAlertIntervalTime()
	{
		return m_nAlertIntervalTime;
	}

	private void stop() throws HealthException
	{
		// Cleared before the interrupt so that, once the wait ends, the run loop sees false and
		// exits instead of waiting again.
		m_bRunning = false;

		// Unregister from the consumer
		m_consumer.unregisterListener( this );

		// shutdown the dispatcher
		m_alerterThread.interrupt();
		// join blocks until the thread leaves run, so a receiver call in progress finishes first.
		try
		{
			m_alerterThread.join();
		}
		catch (InterruptedException e)
		{
			s_logger.warning( "Interrupted while waiting for Alerter to join! Details : " + e.toString() );
		}

		// Unregister from Jini
		m_consumer.unregister();
	}

	private void clearReferences()
	{
		// Clear out all the data used for filtering items
		m_consumer = null;
		m_alertQueue = null;
		m_missingHostQueue = null;
		m_alerterThread = null;
		synchronized (m_synch )
		{
			m_alertReceiver = null;
		}
		m_criticalItems = null;
		m_warningItems = null;
		m_missingHosts = null;

		s_logger.info( "All references cleared from Alerter." );
	}

	// Set to synchronized, as only one thread should be able to
	//  mess with notify() and wait() at any one time.
	private synchronized void waitForAlerts()
	{
		try
		{
			logMsg( Level.FINEST, "Waiting for Alerts" );

			// Loop only exists to keep code inspection quiet about a bare wait()
			boolean bQuietCodeInspection = true;
			// The body runs once: a single wait that ends on notifyAll or on the interrupt from
			// stop, which lands in the catch below.
			while( bQuietCodeInspection )
			{
				bQuietCodeInspection = false;
				wait();
			}
		}
		catch (InterruptedException e)
		{
			logMsg( Level.WARNING, "Wait (Alert Processor Thread) interrupted! Details : " + e.toString());
		}
	}

	/**
	 * Must hold this object's monitor, the one waitForAlerts waits on, or notifyAll throws
	 * IllegalMonitorStateException.
	 */
	private synchronized void notifyAlerts()
	{
		notifyAll();
	}

	private void processAlert( HealthAlerterQueueEntry queueEntry )
	{
		int typeOfAlert = queueEntry.getTypeOfAlert();
		HealthSourceInfo sourceInfo = queueEntry.getHealthSourceInfo();
		IStatusItem statusItem = queueEntry.getStatusItem();

		// HEALTH_CONFIRMATION and any other type fall to the else, where a source from
		// addNormalAlert makes a cleared alert and the null source from addHealthConfirmation an
		// overall confirmation.
		if( typeOfAlert == WARNING_ALERT )
		{
			s_logger.fine( "Processing a warning alert" );
			sendWarningAlert( sourceInfo, statusItem );
		}
		else if( typeOfAlert == CRITICAL_ALERT )
		{
			s_logger.fine( "Processing a critical alert" );
			sendCriticalAlert( sourceInfo, statusItem );
		}
		else
		{
                        if (sourceInfo != null)
                        {
                          sendNormalAlert( sourceInfo, statusItem );
                        }
                        else
                        {
                          sendHealthConfirmation();
                        }
		}
	}

	private void processMissingHost( String hostName )
	{
		try
		{
			// Errors from the receiver are logged and swallowed so the processing thread keeps
			// running; holding m_synch makes registration changes wait until the call returns.
			synchronized (m_synch )
			{
				if( m_alertReceiver != null )
				{
					m_alertReceiver.requiredHostMissing( hostName );
				}
			}
		}
		catch (Throwable th)
		{
			s_logger.log( Level.WARNING, "Could not send Missing Host Alert.  Details: " + th, th );
		}
	}

	//
	//************************************************************************
	// Callback interface implementation
	//
	@Override
	public void healthUpdate( ServiceItem svcItem, Vector statusItems )
	{
		HealthSourceInfo healthSourceInfo = extractHealthSourceInfo( svcItem );

		String svcID = healthSourceInfo.getSvcID();
		Object o;
		Iterator it = statusItems.iterator();

                while (it.hasNext())
                {
		  o = it.next();
		  // Entries that are not IStatusItem are skipped; every status value, including ones
		  // outside 0 to 2, goes to the wait manager with the same arguments.
		  if (o instanceof IStatusItem && m_alertWaitManager != null)
		  {
		                switch( ((IStatusItem)o).getStatus())
				{
	                                case 0:
	                                     m_alertWaitManager.handleAlert(svcID, healthSourceInfo, (IStatusItem)o);
					     break;
	                                case 1:
	                                     m_alertWaitManager.handleAlert(svcID, healthSourceInfo, (IStatusItem)o);
					     break;
	                                case 2:
	                                     m_alertWaitManager.handleAlert(svcID, healthSourceInfo, (IStatusItem)o);
					     break;
		                        default:
	                                     m_alertWaitManager.handleAlert(svcID, healthSourceInfo, (IStatusItem)o);
				}
		  }
                }


		// The second item is expected to hold the overall health level
		if( statusItems.size() > 1 )
		{
			// Element 1 must be a HealthLevelItem or this throws ClassCastException; a level of 0
			// queues an overall confirmation in addition to whatever the items above produced.
			int hpHealthStatus = ((HealthLevelItem)statusItems.get(1)).getHealthLevel();
			if( hpHealthStatus == 0 )
			{
				// A complete set of OK statuses has been passed,
				// so Send the all OK message
				addHealthConfirmation();
			}
		}
                // Wakes the processing thread for anything queued by this or earlier calls.
                notifyAlerts();
	}

	@Override
	public void requiredHostMissing( String hostName, boolean missing )
	{
		// Send the message
		if( missing )
		{
                	// Only the first missing report for a host is queued; later ones are dropped
                	// until it returns.
                	if( m_missingHosts.containsKey( hostName ) )
			{
				// Have reported this host before, don't do anything
				s_logger.fine( "already reported missing host " + hostName );
			}
			else
			{
				// Must report this host, and add to reported list
				s_logger.fine( "must report missing host " + hostName );
				m_missingHosts.put( hostName, hostName );
				m_missingHostQueue.add( hostName );
			}
		}
		else
		{
			// Nothing is queued for a returning host; removing it lets a later loss be reported
			// again.
			if( m_missingHosts.containsKey( hostName ) )
			{
				 s_logger.fine( "host " + hostName + " was missing but has returned" );
				 m_missingHosts.remove( hostName );
			}
		}
		notifyAlerts();
	}

	public void processStatusItem(String svcID, HealthSourceInfo healthSourceInfo, IStatusItem statusItem)
        {
            s_logger.fine("Processing status item from AlertWaitManager.");
            processIStatusItem(svcID, healthSourceInfo, statusItem);
            // Notifies after the bookkeeping so the thread sees any alert just queued.
            notifyAlerts();
        }

        private void processIStatusItem(String svcID, HealthSourceInfo healthSourceInfo, IStatusItem statusItem)
        {
          int healthStatus = statusItem.getStatus();

	  IStatusItem check;

          // Service ID and item key are joined with no separator, e.g. "s1" and "cpu" give
          // "s1cpu".
          String key = svcID + statusItem.getKey();
          s_logger.fine( "key = " + key );

	  // items status level has changed to ok, remove from failed items
	  if( healthStatus == 0 )
	  {
		  s_logger.finest( "Removing item from warning and critical items.  KEY = " + key );
		  IStatusItem warningCheck = (IStatusItem) m_warningItems.remove( key );
		  IStatusItem criticalCheck = (IStatusItem) m_criticalItems.remove( key );

		  if( warningCheck != null || criticalCheck != null )
		  {
			// There was an entry in hashtable (ie the item had a status change to ok)
			// So add a new warning-clear item
			s_logger.finest( "Adding a new warning-cleared item.  KEY = " + key );
			addNormalAlert( healthSourceInfo, statusItem );
		  }
	  }
	  else if( healthStatus == 1 )
	  {
		  // a warning item, remove from critical failures
		  s_logger.finest( "Removing item from critical items.  KEY = " + key );
		  // Moving from critical to warning drops the critical entry and, since the key is not in
		  // m_warningItems, queues a warning; e.g. statuses 1, 1, 2, 0 for one key queue warning,
		  // nothing, critical, normal.
		  m_criticalItems.remove( key );

		  // check to see if has been reported before
		  check = (IStatusItem) m_warningItems.get( key );
		  if( check == null )
		  {
			  // must report this item
			  s_logger.finest( "Adding a new warning item.  KEY = " + key );
			  m_warningItems.put( key, statusItem );
			  addWarningAlert( healthSourceInfo, statusItem );
		  }
	  }
	  else
	  {
		  // a critical item
		  s_logger.finest( "Removing warning item.  KEY = " + key );
		  // Every status other than 0 and 1, such as 3, is handled as critical.
		  m_warningItems.remove( key );

		  // check if has been reported previously
		  check = (IStatusItem) m_criticalItems.get( key );
		  // Only the first critical report is queued; the key stays in m_criticalItems until a 0
		  // or 1 status arrives for it.
		  if( check == null )
		  {
			  s_logger.fine( "Adding new  critical item.  KEY = " + key );
			  m_criticalItems.put( key, statusItem );
			  addCriticalAlert( healthSourceInfo, statusItem );
		  }

	  }

        }


	//****
	//************************************************************************
	// Alert queueing
	//
        private void addHealthConfirmation()
        {
       		s_logger.finest( "Health Confirmed" );
		// Null source and item mark an overall confirmation for processAlert.
		m_alertQueue.add( new HealthAlerterQueueEntry( HEALTH_CONFIRMATION, null,null) );
	}

	private void addNormalAlert(HealthSourceInfo sourceInfo, IStatusItem statusItem)
        {
            s_logger.fine( "Adding a warning alert to be processed. " +
					   statusItem.getName() + " " + statusItem.getValueString() );
	    // Uses the HEALTH_CONFIRMATION type with a real source, which processAlert routes to
	    // sendNormalAlert.
	    m_alertQueue.add( new HealthAlerterQueueEntry(HEALTH_CONFIRMATION, sourceInfo, statusItem) );
	}

	private void addWarningAlert(HealthSourceInfo sourceInfo, IStatusItem statusItem)
        {
	    s_logger.fine( "Adding a warning alert to be processed. " +
					   statusItem.getName() + " " + statusItem.getValueString() );
	    m_alertQueue.add( new HealthAlerterQueueEntry(WARNING_ALERT, sourceInfo, statusItem) );
	}

	private void addCriticalAlert(HealthSourceInfo sourceInfo, IStatusItem statusItem)
        {
	    s_logger.fine( "Adding a critical alert to be processed. " +
					   statusItem.getName() + " " + statusItem.getValueString() );
	    m_alertQueue.add( new HealthAlerterQueueEntry(CRITICAL_ALERT, sourceInfo, statusItem) );
	}

	//****
	//************************************************************************
	// Event data senders
	//

	private void sendNormalAlert(HealthSourceInfo sourceInfo, IStatusItem statusItem)
        {
	  s_logger.fine( "Normal Alert from : " + sourceInfo.getSvcID() );
	  s_logger.fine( statusItem.getName() + " " + statusItem.getStatus() );
		try
		{
			synchronized (m_synch )
			{
				// Only an IHealthAlertReceiver2 gets normal alerts; with a plain receiver alone
				// they are dropped.
				if( m_alertReceiver2 != null )
				{
					m_alertReceiver2.normalAlert(sourceInfo, statusItem);
				}
			}
		}
		catch (Throwable th)
		{
			s_logger.log( Level.WARNING, "Could not send Warning Alert.  Details: " + th, th );
		}
	}

	private void sendWarningAlert(HealthSourceInfo sourceInfo, IStatusItem statusItem)
        {
	  s_logger.fine( "Warning Alert from : " + sourceInfo.getSvcID() );
	  s_logger.fine( statusItem.getName() + " " + statusItem.getStatus() );
		try
		{
			synchronized (m_synch )
			{
				if( m_alertReceiver != null )
				{
					m_alertReceiver.warningAlert(sourceInfo, statusItem);
				}
			}
		}
		catch (Throwable th)
		{
			s_logger.log( Level.WARNING, "Could not send Warning Alert.  Details: " + th, th );
		}
	}

	private void sendCriticalAlert(HealthSourceInfo sourceInfo, IStatusItem statusItem)
        {
	  s_logger.fine( "Critical Alert from : " + sourceInfo.getSvcID() );
	  s_logger.fine( statusItem.getName() + " " + statusItem.getStatus() );
		try
		{
			synchronized (m_synch )
			{
				if( m_alertReceiver != null )
				{
					m_alertReceiver.criticalAlert(sourceInfo, statusItem);
				}
			}
		}
		catch (Throwable th)
		{
			s_logger.log( Level.WARNING, "Could not send Warning Alert.  Details: " + th, th );
		}
	}

	private void sendHealthConfirmation()
        {
		try
		{
			synchronized (m_synch )
			{
				if( m_alertReceiver != null )
				{
					// Any error from assureHealth is discarded without logging.
					m_alertReceiver.assureHealth();
				}
			}
		}
		catch (Throwable th)
		{
		}
	}

	//****
	//************************************************************************
	// Helpers...
	//
	private HealthSourceInfo extractHealthSourceInfo(ServiceItem svcItem)
	{
		// Fields not found in the attributes keep the "Unknown" default; when several entries of
		// one type are present, the last one wins.
		HealthSourceInfo hsInfo = new HealthSourceInfo();
		hsInfo.setSvcID( svcItem.serviceID.toString() );

		// Get the name and version of the product from the attribute sets
		Entry[] attrs = svcItem.attributeSets;
		int maxAttrs = attrs.length;
		for (int i = 0; i < maxAttrs; i++)
		{
			if (attrs[i] instanceof AvidProductInfo)
			{
				AvidProductInfo pdtInfo = (AvidProductInfo) attrs[i];
				hsInfo.setProductName(pdtInfo.m_name);
				hsInfo.setProductVersion(pdtInfo.m_version);
			}
			else if (attrs[i] instanceof HostName)
			{
				HostName hostName = (HostName) attrs[i];
				hsInfo.setHostName(hostName.m_hostName);
			}
		}
		return hsInfo;
	}

	private static void logMsg( Level level, String msg )
	{
		// Levels not listed here, such as CONFIG, are not logged.
		if( level.equals(Level.SEVERE) )
		{
			s_logger.severe(msg);
		}
		else if( level.equals( Level.WARNING ) )
		{
			s_logger.warning( msg );
		}
		else if( level.equals( Level.INFO ) )
		{
			s_logger.info( msg );
		}
		else if( level.equals( Level.FINE ) )
		{
			s_logger.fine( msg );
		}
		else if( level.equals( Level.FINER ) )
		{
			s_logger.finer( msg );
		}
		else if( level.equals( Level.FINEST ) )
		{
			s_logger.finest( msg );
		}
	}

}
