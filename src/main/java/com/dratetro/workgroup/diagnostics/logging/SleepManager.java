/*
 * Silences all logging while the workgroup sleeps. A listener registered at construction sets the
 * root logger to OFF on a sleep request and restores its previous level on wake. The saved level
 * also marks the sleeping state, and both handlers are synchronized so they cannot interleave.
 */
package com.dratetro.workgroup.diagnostics.logging;

import com.dratetro.workgroup.setup.WorkgroupCapabilityControl;

import java.util.logging.Level;
import java.util.logging.Logger;

class SleepManager {
    private static Logger s_logger = Logger.getLogger(SleepManager.class.getPackage().getName()); 
    private Level m_rootLoggerLevel;
    
    public SleepManager() {
        createSleepListener();
    }
    
    private void createSleepListener() {
        WorkgroupCapabilityControl.getInstance().addListener(
            new WorkgroupCapabilityControl.ISleepListener() {
                public void sleep(WorkgroupCapabilityControl.SleepListenerRequest sleepRequest) { 
                    goToSleep();
                }
    
                public void wake() {
                    wakeUp();
                }    
            } 
        );
    }
    
    private synchronized void goToSleep() {
        s_logger.info("Sleep request received.");
        // A repeated sleep request keeps the first saved level rather than overwriting it with
        // OFF.
        if (m_rootLoggerLevel == null) {
            m_rootLoggerLevel = Logger.getLogger("").getLevel();
            Logger.getLogger("").setLevel(Level.OFF);
        }
        
    }
    
    private synchronized void wakeUp() {
        Logger.getLogger("").setLevel(m_rootLoggerLevel);
        m_rootLoggerLevel = null;
        // Logged after the level is restored, so the message is not dropped by a root logger that
        // is still OFF.
        s_logger.info("Wake request received.");
        
    }
}
