package com.dratetro.workgroup.timesync.consumer;

import com.dratetro.workgroup.health.producer.HealthProducerSetup;
import com.dratetro.workgroup.notification.AbstractNotification;
import com.dratetro.workgroup.notification.INotificationConsumer;
import com.dratetro.workgroup.notification.INotificationListener;
import com.dratetro.workgroup.notification.ISubscriptionUpdateListener;
import com.dratetro.workgroup.notification.NotificationConsumerFactory;
import com.dratetro.workgroup.notification.NotificationException;
import com.dratetro.workgroup.notification.NotificationTransportType;
import com.dratetro.workgroup.notification.Subscription;
import com.dratetro.workgroup.notification.SubscriptionUpdateType;
import com.dratetro.workgroup.timesync.common.AvidTimeSynchronizationLatencyCheckNotification;
import com.dratetro.workgroup.timesync.common.AvidTimeSynchronizationServiceException;
import com.dratetro.workgroup.timesync.common.AvidTimeSynchronizationTimeStampNotification;
import com.dratetro.workgroup.timesync.common.IAvidTimeSynchronizationService;
import com.dratetro.workgroup.timesync.common.TimeProducerStatistics;
import com.dratetro.workgroup.timesync.common.TimeStampStatistic;
import com.dratetro.workgroup.timesync.consumer.health.AvidTimeSynchronizationConsumerHealthProvider;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

/**
 * Client code for use with the Avid TimeSync Service (ATSS).
 * 
 * <p> The client may register and unregister with the workgroup to listen 
 * for timestamp notifications from available ATSS services.  Timestamps for each 
 * available service shall be recorded and collated to compute a local 
 * estimate of workgroup time.  logicalTime = localTime - TimeOffset. Note 
 * that this class is not a service facade for an ATSS service, but only a
 * client that consumes the produced timestamps.  If synchronization with an
 * explicit producer is required, then {@link IAvidTimeSynchronizationService} 
 * should be used.</p> 
 * 
 */
public class AvidTimeSynchronizationServiceConsumer {
   private static final Logger s_logger = Logger.getLogger( AvidTimeSynchronizationServiceConsumer.class.getPackage().getName() );

   private INotificationConsumer m_notificationConsumer;
   private INotificationListener m_notificationListener = new TimeSyncListener();
   
   private static AvidTimeSynchronizationServiceConsumer INSTANCE = null; // lazy creation
   /**
    * @return A singleton instance of the AvidTimeSynchronizationServiceConsumer.
    */
   public static AvidTimeSynchronizationServiceConsumer getInstance() {
      // Lazy creation without locking; two first callers on different threads could each build an
      // instance.
      if ( null == INSTANCE ) {
         INSTANCE = new AvidTimeSynchronizationServiceConsumer();
      }
      return INSTANCE;
   }
   
   /**
    * Register with workgroup to start listening for timestamps.
    * @throws ConfigurationException
    * @throws IOException 
    */
   public void register() throws ConfigurationException, IOException {
      // Health reporting is optional; any failure leaves the provider null so unregister skips
      // removing it.
      if ( m_useHealthProvider ) {
         try {
            m_timeSyncHealthProvider = new AvidTimeSynchronizationConsumerHealthProvider(this);
            HealthProducerSetup.getInstance().addStatusProvider(m_timeSyncHealthProvider);
         } catch (Exception e) {
            //if anything doesn't smell right, then we don't want to be health enabled
            s_logger.warning("Could not add Time Sync consumer health provider.  Details: " + e);
            m_timeSyncHealthProvider = null;
         }
      }
      
      try {
         m_notificationConsumer = NotificationConsumerFactory.createConsumer( NotificationTransportType.UDP );
         m_notificationConsumer.subscribe( AvidTimeSynchronizationTimeStampNotification.class, m_notificationListener, null); // TODO - get consumerID
      }
      catch ( NotificationException e ) {
         s_logger.severe( "Could not subscribe for notifications.  Details: " + e );
      }

      s_logger.info( "timesync consumer has registered with the workgroup." );
      
   }
   
   /**
    * Unregister from the workgroup.
    */
   public void unregister() {
      if ( m_useHealthProvider && m_timeSyncHealthProvider != null ) {
         HealthProducerSetup.getInstance().removeStatusProvider(m_timeSyncHealthProvider);
      }
      
      try {
         // Assumes register ran first; otherwise the consumer is null and this throws.
         m_notificationConsumer.dispose();
      } catch ( RemoteException e ) {
         s_logger.log( Level.WARNING, "Could not dispose Notification Consumer", e );
      } catch ( NotificationException e ) {
         s_logger.log( Level.WARNING, "Could not dispose Notification Consumer", e );
      }

      s_logger.info( "timesync consumer has unregistered from the workgroup." );
      
   }

   private AvidTimeSynchronizationServiceInterfaceImpl m_myInterfaceImpl = null;
   private AvidTimeSynchronizationServiceInterfaceImpl getInterfaceImpl() {
      if ( null == m_myInterfaceImpl ) {
         
         m_myInterfaceImpl = new AvidTimeSynchronizationServiceInterfaceImpl();
      }
      return m_myInterfaceImpl;
   }
   
   /**
    * @return The current time as reported by the ATSS.
    * @throws AvidTimeSynchronizationServiceException if the call to the ATSS fails.
    */
   public Date getCurrentTime() throws AvidTimeSynchronizationServiceException {
      try {
         return getInterfaceImpl().getCurrentTime();
      } catch ( RemoteException e ) {
         s_logger.severe( "Could not call getCurrentTime.  Details: " + e );
         throw new AvidTimeSynchronizationServiceException( "Call to getCurrentTime failed.", e );
      }
   }

   private long m_latencyInMilliseconds = 0;
   // Latency checking is currently disabled.
   private void doLatencyCheck() {
   }

   /**
    * Task to calculate network latency.  The task response to 
    * the async call is listened for, and the time measured.
    *
    */
   public class LatencyCheckTask implements Serializable, Runnable
   {
      private static final long serialVersionUID = 1L;

      private transient Thread m_processingThread = null;
      
      // start the task
      public void start()
      {
         if (m_processingThread == null)
         {
            // Daemon so an unfinished latency wait never keeps the JVM alive.
            m_processingThread = new Thread(this);
            m_processingThread.setDaemon(true);
            m_processingThread.start();
         }
      }

      // end the task
      public void stop()
      {
         try
         {
            if (m_processingThread != null)
            {
               m_processingThread.interrupt();
               m_processingThread = null;
            }
         }
         catch (Throwable th)
         {
         }
      }
      
      private Date m_receiveTime = null;
      public void setNotificationReceiveTime()
      {
         m_receiveTime = new Date();
      }

      // measure the latency
      public void run()
      {
         Date requestTime = null, returnTime = null;
            try {
               AvidTimeSynchronizationServiceInterfaceImpl svcImpl = getInterfaceImpl();
               if (svcImpl == null)
                  return;

               // request an asychronous call for measuring latency.
               synchronized (this)
               {
                  try
                  {
                     s_logger.info("Requesting latency check from service...");
                     requestTime = new Date();
                     // Both the request and wait happen while holding this task's monitor, so a
                     // reply cannot notify before wait begins.
                     svcImpl.requestLatencyCheck(this);
                     returnTime = new Date();
                  } catch ( RemoteException e ) {
                     s_logger.severe( "Could not call requestLatencyCheck.  Details: " + e );
                     throw new AvidTimeSynchronizationServiceException( "Call to requestLatencyCheck failed.", e );
                  }
                  // hold until notified or timeout
                  wait(5000);
               }
               
               // If wait is interrupted this line is never reached; otherwise both times are set
               // because a thrown call leaves the block.
               long callTime = returnTime.getTime() - requestTime.getTime();
               s_logger.fine("Round-trip call time: " + callTime);

               if (m_receiveTime != null)
               {
                  // get hypothetical send time at service and return receive time from here.
                  long latencySendTime = requestTime.getTime() + (callTime / 2);
                  long latencyReceiveTime = m_receiveTime.getTime();
                  
                  m_latencyInMilliseconds = latencyReceiveTime - latencySendTime;
                  s_logger.info("Measured time sync latency (msec): " + m_latencyInMilliseconds);
               }
            } catch (AvidTimeSynchronizationServiceException e) {
               s_logger.warning("Latency check failed.  Details: " + e );
            } catch (InterruptedException e) {
               s_logger.info("Latency check task ended.  Details: " + e );
            }
      }
   }
   
   class AvidTimeSynchronizationServiceInterfaceImpl implements IAvidTimeSynchronizationService {

      IAvidTimeSynchronizationService getServiceInstance() {
         return null;
      }
      
      /**
       * Get the current workgroup master time.
       * 
       * @return The workgroup master time timestamp.
       * @throws RemoteException if there is no current master.
       */
      public Date getCurrentTime() throws RemoteException {
         IAvidTimeSynchronizationService svc = getServiceInstance();
         if( svc == null ) {
            throw new RemoteException( "No AvidTimeSynchonizationService found." );
         }
         return svc.getCurrentTime();
      }

      /**
       * Request that the service provider respond to a notification for
       * the purposes of checking latency.
       * @param requestID The ID to use in the response for request matching.
       */
      public void requestLatencyCheck(final Serializable requestID) throws RemoteException {
         IAvidTimeSynchronizationService svc = getServiceInstance();
         if( svc == null ) {
            throw new RemoteException( "No AvidTimeSynchonizationService found." );
         }
         svc.requestLatencyCheck(requestID);
      }
      
   }
   
   /**
    * Listener for LatencyCheckNotification (response) from the service.
    */
   public class LatencyCheckListener implements INotificationListener, ISubscriptionUpdateListener
   {
             
       /**
        * @see com.dratetro.workgroup.notification.INotificationListener.triggered(Subscription 
        * , AbstractNotification)
        */
       public void triggered(Subscription subscription, AbstractNotification notification) {
           s_logger.fine( "LatencyCheckNotification received." );
           
           try {
               // parse notification and wake up the waiting task
               AvidTimeSynchronizationLatencyCheckNotification notif = (AvidTimeSynchronizationLatencyCheckNotification) notification;
               // The request ID is the LatencyCheckTask passed in requestLatencyCheck; locking it
               // matches the monitor the task waits on.
               synchronized(notif.getNotificationPayload().m_requestID)
               {
                  LatencyCheckTask task = 
                     (LatencyCheckTask) notif.getNotificationPayload().m_requestID;
                  task.setNotificationReceiveTime();
                  notif.getNotificationPayload().m_requestID.notify();
               }
           } catch (Throwable th)
           {
              s_logger.warning("Latency check notification could not be processed.  Details: " + th);
           }
       }
       
       /**
        * @see
        * com.dratetro.workgroup.notification.ISubscriptionUpdateListener.subscriptionEventOccurred(SubscriptionUpdateType
        * , Subscription, java.lang.Object)
        */
       public void subscriptionEventOccurred(final SubscriptionUpdateType aUpdateType,
                                             Subscription subscription,
                                             Object information) {
       }
   }

   
   
   // timesync stuff
   
   private Map m_producerStatisticsList = new Hashtable();
   
   private long m_workgroupTimeOffset = 0;
   /**
    * Reads and writes share this object's monitor so a 64-bit long is never seen half-written.
    */
   public long getWorkgroupTimeOffset() {
      synchronized( this ) {
         return m_workgroupTimeOffset;
      }
   }
   private void setWorkgroupTimeOffset(long aWorkgroupTimeOffset) {
      synchronized( this ) {
         m_workgroupTimeOffset = aWorkgroupTimeOffset;
      }
      s_logger.fine("Workgroup Time Offset set to: " + aWorkgroupTimeOffset);
   }

   private long m_workgroupTimeDeviation = 0;
   public long getWorkgroupTimeDeviation() {
      synchronized( this ) {
         return m_workgroupTimeDeviation;
      }
   }
   private void setWorkgroupTimeDeviation(long aWorkgroupTimeDeviation) {
      synchronized( this ) {
         m_workgroupTimeDeviation = aWorkgroupTimeDeviation;
      }
      s_logger.fine("Workgroup Time Deviation set to: " + aWorkgroupTimeDeviation);
   }

   public Date getLastWorkgroupTimeUpdate() {
      synchronized( this ) {
         return m_lastUpdateTime;
      }
   }
   private void setLastWorkgroupTimeUpdate(Date aLastUpdateTime) {
      synchronized( this ) {
         m_lastUpdateTime = aLastUpdateTime;
      }
   }
   private Date m_lastUpdateTime = null;
   
   private static final int RECENT_SOURCE_THRESHOLD = 3; // 3 consecutive messages from a source

   public int getNumTimeSyncMasters() {
      synchronized(m_producerStatisticsList){
         return m_producerStatisticsList.size();
      }
   }
   // these variables determine if a particular time producer has exceeded the threshold for being
   // used to calculate time.
   private Object m_recentSource = null; // decide which calculations should be considered recent
   private int m_recentSourceCount = 0; // count the number of times we've seen the same producer 
   // once the recent time producer is stabilized, we'll perform a latency check if applicable.
   private static final int LATENCY_CHECK_THRESHOLD = 5; // perform a latency check every n messages.
   private int m_latencyCheckCount = 0; // maintain count of messages since last latency check 
 
   // A lock for inspecting and adjusting the m_recentSource and 
   // m_recentSourceCount variables.  Not a lock for the statistics 
   // collator.
   private Object m_sourceLock = new Object(); // retains single-ness of a source
   
   // assemble list
   private void addTimeStamp(Object source, Date timeStamp) {
      // manage source transitions
      synchronized(m_sourceLock){
         
         // A change of source resets the count and drops this stamp, so a producer must send
         // RECENT_SOURCE_THRESHOLD more in a row before a flush; stamps after the first one are
         // still recorded before that.
         if( m_recentSource == null || !(m_recentSource.equals(source)) ) {
            m_recentSource = source;
            m_recentSourceCount = 0;
            // the first timestamp of a new source is not recorded
            return;
         } else {
            m_recentSourceCount ++;
            // Fires exactly once per stable source: after the flush the count is pinned at the
            // threshold, then keeps rising, so equality is never hit again until the source
            // changes.
            if( m_recentSourceCount == RECENT_SOURCE_THRESHOLD ) {
               // m_recentSource was just compared equal to a non-null source, so this branch never
               // runs; the log always reports a change.
               if( m_recentSource == null ) {
                  s_logger.info( "Initial TimeSync master found.  Flushing non-recent timestamps." );
               } else {
                  s_logger.info( "TimeSync master changed.  Flushing non-recent timestamps." );
               }
               // Keeps only the current source's statistics; if it has none yet, a null value is
               // put back under its key.
               flushNonRecentSources();
               // Pins the count at the threshold so later messages from the same source do not
               // trigger another flush.
               m_recentSourceCount = RECENT_SOURCE_THRESHOLD;
               m_latencyInMilliseconds = 0;
               doLatencyCheck();
            }
         }
      }
      
      // perform a latency check with the service, if appropriate
      // keep this check from hogging sync locks
      if ( m_latencyCheckCount > LATENCY_CHECK_THRESHOLD ) {
         doLatencyCheck();
         m_latencyCheckCount = 0;
      }
      m_latencyCheckCount ++;

      // Statistics are created on first use per source, keyed by the same source object compared
      // in the transition check above.
      synchronized(m_producerStatisticsList) {
         TimeProducerStatistics producerStats = (TimeProducerStatistics)m_producerStatisticsList.get(source);
         if( producerStats == null ) {
            producerStats = new TimeProducerStatistics(source);
            m_producerStatisticsList.put(source, producerStats);
         }
         producerStats.add(timeStamp);
      }
      
      // Recomputed on every accepted stamp, so the offset always reflects the latest stored data.
      updateWorkgroupTime();
   }

   private void flushNonRecentSources() {
      // if a new time producer appears, then all others should be flushed.
      synchronized(m_producerStatisticsList){
         TimeProducerStatistics producerStats = (TimeProducerStatistics)m_producerStatisticsList.get(m_recentSource);
         m_producerStatisticsList.clear();
         m_producerStatisticsList.put(m_recentSource, producerStats);
      }
   }

   private void flushAllSources() {
      synchronized(m_producerStatisticsList){
         m_producerStatisticsList.clear();
      }
   }

   /**
    * Flushes all recorded timestamps and recalculates the time offset.
    */
   public static void reset(){
      if(null != INSTANCE){
         INSTANCE.flushAllSources();
         INSTANCE.updateWorkgroupTime();
      }
   }
   
   /**
    * Runs even when the map is empty; with no data the container stays at zero, so the offset and
    * deviation fall back to 0.
    */
   private void updateWorkgroupTime() {
      StatisticsContainer stats = new StatisticsContainer();
      synchronized(m_producerStatisticsList) {
         for(Iterator iter = m_producerStatisticsList.values().iterator(); iter.hasNext(); ) {
            TimeProducerStatistics producerStats = (TimeProducerStatistics)iter.next();
            stats = calculateStatistics(producerStats.getTimeStamps(), stats);
         }
      }
      setWorkgroupTimeOffset((long)stats.avg);
      setWorkgroupTimeDeviation((long)stats.stddev);
      setLastWorkgroupTimeUpdate(new Date());
      
      // Skipped when no provider exists; register clears it to null on failure,
      // and it is also null before register.
      if( m_useHealthProvider && m_timeSyncHealthProvider != null ) {
         m_timeSyncHealthProvider.updateCurrentValues();
      }
   }
   
   /**
    * Housekeeping container for statistics data.
    */
   class StatisticsContainer {
      public long count = 0;
      public double sum = 0.0D;
      public double sum2 = 0.0D;
      public double avg = 0.0D;
      public double stddev = 0.0D;
   }
   
   /**
    * Accumulates into the given container so several producers can share one set of sums; a list
    * with fewer than 2 samples adds nothing.
    */
   private static StatisticsContainer calculateStatistics(List data, StatisticsContainer stats) {
      if (stats == null) {
         throw new NullPointerException("A non-null StatisticsContainer needs to be provided.");
      }
      
      synchronized (stats) {
         int n = data.size();
         // The sample deviation divides by count*(count-1), so a single sample would divide by
         // zero; such lists are skipped.
         if (n < 2) {
            return stats;
         }
         for (int i = 0; i < n; ++i) {
            TimeStampStatistic timeStampStat = (TimeStampStatistic) data.get(i);
            stats.sum += (double) timeStampStat.getTimeOffset();
            // The product is taken in long before widening to double, so offsets beyond about 3e9
            // ms overflow.
            stats.sum2 += (double) (timeStampStat.getTimeOffset() * timeStampStat.getTimeOffset());
            stats.count += 1;
         }
         // Worked example: offsets 10 and 20 give sum 30, sum2 500, count 2, so avg 15 and stddev
         // sqrt((2*500-900)/2) = 7 after truncation.
         stats.avg = (long) (stats.sum / stats.count);
         stats.stddev = (long) Math.sqrt((stats.count * stats.sum2 - stats.sum * stats.sum) /
                          (stats.count * (stats.count - 1)));
   
         return stats;
      }
   }

   /**
    * Local time adjusted by the current workgroup time offset.
    * 
    * @return Current workgroup timestamp.
    */
   public static Date getWorkgroupTime() {
      if(null != INSTANCE) {
         // Workgroup time = local time minus offset; with no instance the plain local time is
         // returned.
         return new Date( ( new Date() ).getTime() - INSTANCE.getWorkgroupTimeOffset() );
      }
      
      return new Date();
   }
   
   private static final Date NO_UPDATE_TIME = null;
   
   public static Date getLastUpdateTime() {
      if (null != INSTANCE) {
         return INSTANCE.getLastWorkgroupTimeUpdate();
      }
      
      return NO_UPDATE_TIME;
   }
   
   /**
    * Listener for time stamp notifications from producers.
    */
   public class TimeSyncListener implements INotificationListener, ISubscriptionUpdateListener {

       /**
        * @see com.dratetro.workgroup.notification.INotificationListener.triggered(Subscription 
        * , AbstractNotification)
        */
       public void triggered(Subscription subscription, AbstractNotification abstractNotification) {
           s_logger.fine( "TimeStampNotification received." );
           
           
           try {
               
               // parse notification and send to processor
               AvidTimeSynchronizationTimeStampNotification notification = (AvidTimeSynchronizationTimeStampNotification) abstractNotification;
               AvidTimeSynchronizationTimeStampNotification.AvidTimeSynchronizationServiceNotificationPayload timeNotification = 
                    notification.getNotificationPayload();
               
               // Notifications with no timestamp are ignored rather than counted against the
               // source sequence.
               if ( timeNotification.m_timeStamp != null ) {
                  // The service ID is the source key, so one producer is tracked by equality of
                  // its ID across notifications.
                  addTimeStamp(notification.m_serviceID, timeNotification.m_timeStamp);
               }
               
           } catch ( Throwable th ) {
              s_logger.log( Level.WARNING, "Time stamp notification could not be processed.  Details: " + th, th );
           }

       }
       
       /**
        * @see
        * com.dratetro.workgroup.notification.ISubscriptionUpdateListener.subscriptionEventOccurred(SubscriptionUpdateType
        * , Subscription, java.lang.Object)
        */
       public void subscriptionEventOccurred(final SubscriptionUpdateType aUpdateType,
                                             Subscription subscription,
                                             Object information) {
       }
   }
   
   /**
    * Health Monitoring
    */

   private boolean m_useHealthProvider = true;
   private AvidTimeSynchronizationConsumerHealthProvider m_timeSyncHealthProvider = null;
   
}
