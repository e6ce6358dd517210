package com.dratetro.workgroup.health.common;

import com.dratetro.workgroup.notification.AbstractNotification;

/**
 * 
 * This class represents the sleep notification.
 * 
 */

public class SleepNotification extends AbstractNotification
{
    // constructors 
    
    public SleepNotification() 
    {
        // Carries no data of its own; the type alone conveys the notification.
        super();
    }
}
