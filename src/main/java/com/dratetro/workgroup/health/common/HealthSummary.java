package com.dratetro.workgroup.health.common;

import com.dratetro.workgroup.notification.AbstractNotification;

/**
 * The HealthSummary class extends the AbstractNotification class to provide the message that a health producer
 * intends to send.  A user of the HealthSummary should instantiate the object and then set the various health 
 * summary details.
 *
 */
public class HealthSummary extends AbstractNotification
{
}
