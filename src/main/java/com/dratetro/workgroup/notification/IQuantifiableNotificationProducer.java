/*
 * Declares a map of named Number statistics; the string constants supply names such as sent
 * counts, byte totals and pending levels.
 */
package com.dratetro.workgroup.notification;

import java.util.Map;

public interface IQuantifiableNotificationProducer
{
    String NOTES_SENT = "Notifications sent";
    String BYTES_SENT = "Bytes sent";
    String LARGEST_NOTE = "Largest notification";
    String CONNECTIONS = "Connections";
    String HIST_PENDING = "Pending, historical max";
    String MAX_PENDING = "Pending, maximum";
    String MIN_PENDING = "Pending, minimum";
    
    Map<String, Number> getStatistics();
}
