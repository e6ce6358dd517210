/*
 * Holds back alerts per source and sends each one only after a wait. The key for a source is the
 * service ID followed by the status item name. The first alert for a key is stored and timed on a
 * daemon Timer. Later alerts for the same key that arrive before the timer fires only swap in a
 * higher status. When the timer fires, the stored item goes to the IStatusItemProcessor and the
 * entry is removed. With an interval of zero the alert is processed at once on the calling thread.
 * m_objSync guards the map, and processing also runs while holding that lock.
 */
package com.dratetro.workgroup.health.alerter;

import com.dratetro.workgroup.health.common.IStatusItem;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * the methods on this class are reentrant.  This class uses a Timer to manage the queue of 
 * Alerts to send.   When an alert is added, the Alert is added to a queue of Alerts, then a 
 * timer is set which will remove that alert from the queue and process it after the 
 * minimum wait time has elapsed.   
 *
 */

class AlertWaitManager
{
    private static Logger s_logger = Logger.getLogger(AlertWaitManager.class.getPackage().getName());
    
    /**
     * synchronizes access to the m_alertSources HashMap
     */
    private final Object m_objSync = new Object(); 
    
    /* in seconds */
    private int m_nAlertIntervalTime;
    /**
     * A daemon timer, so it does not keep the JVM alive. Its single thread runs all AlertTasks one
     * after another.
     */
    private Timer m_timer;
    private IStatusItemProcessor m_statusItemProcessor;
    
    //KEY = alert source key, VALUE AlertInfo
    private HashMap m_alertSources = new HashMap();
    
    /**
     * A negative interval is stored as zero, which makes scheduleAlert process alerts at once
     * instead of waiting.
     */
    public AlertWaitManager(int nAlertIntervalTime, IStatusItemProcessor statusItemProcessor)
    {
        if (nAlertIntervalTime < 0 )
        {
            s_logger.warning("Illegal value assigned to Alert interval [" + 
                    nAlertIntervalTime + "]  Disabling AlertWaitManager.");
            m_nAlertIntervalTime = 0;
        }
        else
        {
            m_nAlertIntervalTime = nAlertIntervalTime;
        }
        m_statusItemProcessor = statusItemProcessor;
        m_timer = new Timer(true);
        
        s_logger.info("AlertWaitManager created [m_nAlertIntervalTime=" + m_nAlertIntervalTime + 
                     ", m_nSatusItemProcessor=" + m_statusItemProcessor + "]");
    }
    
    /**
     * Only the call that creates the map entry schedules a task, so each pending key has exactly
     * one timer task.
     */
    public void handleAlert(String svcID, HealthSourceInfo healthSourceInfo, IStatusItem iStatusItem)
    {
        boolean fNewAlert = addAlert(svcID, healthSourceInfo, iStatusItem);
        String strAlertSourceKey = getAlertSourceKey(svcID, iStatusItem);
        if (fNewAlert)
        {
            scheduleAlert(strAlertSourceKey); 
        }
    }
    
    /**
     * The new value applies only to alerts scheduled after this call. Tasks already on the timer
     * keep the delay they were given.
     */
    public void setAlertIntervalTime(int nNewAlertIntervalTime)
    {
        if (nNewAlertIntervalTime < 0)
        {
            s_logger.warning("Illegal value assigned to Alert interval [" + 
                    nNewAlertIntervalTime + "]  Keeping existing value of " + m_nAlertIntervalTime);
            return;
        }

        if (nNewAlertIntervalTime != m_nAlertIntervalTime)
        {
            int nOldWait = m_nAlertIntervalTime;
            m_nAlertIntervalTime = nNewAlertIntervalTime;
            s_logger.info("Min wait time changed [old=" + nOldWait + 
                         " seconds, new=" + m_nAlertIntervalTime + 
                         "seconds, m_statusItemProcessor=" +m_statusItemProcessor + "]");
        }
    }
    
    /**
     * Converts seconds to the milliseconds Timer expects, for example 30 becomes 30000.
     */
    private void scheduleAlert(String alertSourceKey)
    {
        if (m_nAlertIntervalTime == 0)
        {
            processAlert(alertSourceKey);
        }
        else
        {
            s_logger.fine("Scheduling an alert for " + (m_nAlertIntervalTime * 1000) + 
                          " milliseconds.  Alert source KEY = " + alertSourceKey);
            m_timer.schedule(new AlertTask(alertSourceKey), (m_nAlertIntervalTime * 1000));
        }
    }
    
    /**
     * The two parts are joined with no separator, for example "svc1" and "cpu" give "svc1cpu".
     */
    private String getAlertSourceKey(String svcID, IStatusItem iStatusItem)
    {
        return svcID + iStatusItem.getName();
    }

    /**
     * adds the alert to the hashmap, 
     * @param svcID
     * @param healthSourceInfo
     * @param iStatusItem
     * @return true if a new alert has been added, false otherwise
     */
    private boolean addAlert(String svcID, HealthSourceInfo healthSourceInfo, IStatusItem iStatusItem)
    {
        synchronized(m_objSync)
        {
            String strKey = getAlertSourceKey(svcID, iStatusItem);
            s_logger.finest("adding alert [key=" + strKey + "]");

            AlertInfo alertInfo = new AlertInfo(svcID, healthSourceInfo, iStatusItem);
            if (m_alertSources.containsKey(strKey))
            {
                AlertInfo pendingAlert = (AlertInfo) m_alertSources.get(strKey);
                s_logger.fine("New status = " + iStatusItem.getStatus() + ", Pending status = " + 
                              pendingAlert.getStatusItem().getStatus());
                // Only a strictly higher numeric status replaces the pending alert. For example,
                // if the pending status is 2, a new 3 replaces it, while a new 2 or 1 is dropped.
                if (iStatusItem.getStatus() > pendingAlert.getStatusItem().getStatus())
                {
                    s_logger.fine("Replacing previously scheduled alert, Key=" + strKey + 
                                  "  [old=" +pendingAlert.toString() + 
                                  ", new=" + alertInfo.toString() + "]");
                    //overwrite
                    m_alertSources.put(strKey, alertInfo);
                }
                // Returns false whether or not the entry was replaced, because the task already
                // scheduled for this key will process whatever is stored when it fires.
                return false;
            }
            else
            {
                m_alertSources.put(strKey, alertInfo);
            }
            return true;
        }
    }
    
    /**
     * Runs on the timer thread, or on the caller's thread when the interval is zero. The lock is
     * held across processStatusItem, so concurrent handleAlert calls block until it returns.
     */
    private void processAlert(String strAlertItemKey)
    {
        synchronized(m_objSync)
        {
            s_logger.fine("processing alert " + strAlertItemKey);
            AlertInfo pendingAlert = (AlertInfo) m_alertSources.get(strAlertItemKey);
            //just in case it has been removed
            if (pendingAlert != null)
            {
                try
                {
                    m_statusItemProcessor.processStatusItem(pendingAlert.getSvcID(), pendingAlert.getHealthSourceInfo(),
                            pendingAlert.getStatusItem());
                }
                finally
                {
                    // Removing the entry in finally means a new wait starts for the next alert on
                    // this key even if processing threw. The exception still reaches
                    // AlertTask.run, or the handleAlert caller when the interval is zero.
                    m_alertSources.remove(strAlertItemKey);
                    s_logger.fine("alert removed from table " + strAlertItemKey);
                }
            }
        }
    }
    
    /**
     * Keeps the three arguments of one handleAlert call together. It has no setters, so a pending
     * alert is changed only by putting a new AlertInfo in the map.
     */
    private class AlertInfo
    {
        private String m_strSvcID;
        private HealthSourceInfo m_healthSourceInfo;
        private IStatusItem m_statusItem;
        
        public AlertInfo(String strSvcID, HealthSourceInfo healthSourceInfo, IStatusItem iStatusItem)
        {
            m_strSvcID = strSvcID;
            m_healthSourceInfo = healthSourceInfo;
            m_statusItem = iStatusItem;
        }

        public String getSvcID()
        {
            return m_strSvcID;
        }
        
        public HealthSourceInfo getHealthSourceInfo()
        {
            return m_healthSourceInfo;
        }

        public IStatusItem getStatusItem()
        {
            return m_statusItem;
        }
    }
    
    /**
     * Holds only the key, not the alert itself, so when it fires it processes whatever entry is
     * stored at that moment, including a higher-status replacement.
     */
    private class AlertTask extends TimerTask
    {
        private String m_strAlertItemKey;
        
        public AlertTask(String strAlertItemKey)
        {
            m_strAlertItemKey = strAlertItemKey;
        }
        
        public void run()
        {
            s_logger.fine("AlertTask timer fired for " + m_strAlertItemKey);
            try
            {
                processAlert(m_strAlertItemKey);
            }
            catch (RuntimeException e)
            {
                // Catching here matters: a TimerTask that throws ends the Timer's thread, and
                // every later schedule call would then fail with IllegalStateException.
                s_logger.warning("Failed to process alert " + m_strAlertItemKey + ": " + e);
            }
        }
    }
    
}
