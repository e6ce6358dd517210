package com.dratetro.workgroup.health.common;

import com.dratetro.workgroup.notification.AbstractNotification;

/**
 * The HeartBeat class extends the AbstractNotification class to provide the message that a health producer
 * generates to indicate that it is still running.
 * 
 * A health producer will just create and send a HeartBeat instance at its own necessary interval.
 *
 */
public class HeartBeat extends AbstractNotification
{
}
