package com.dratetro.workgroup.notification;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Any delivery mechanism is capable of associating a device queue with a queue that
 * holds notification messages intended for the deivce's consumer.  This producer-
 * queue collection must be self-ordering to ensure some fair sharing of CPU resources.
 */
public interface INotificationQueue {

    /**
     * Pairs a notification with its serialized bytes, so the notification is encoded once and the
     * same buffer can be sent to many connections.
     */
    interface INotificationBuffer {
        /**
         * Returns the original notification message.
         * 
         * @return the original notification message
         */
        AbstractNotification getNotification();

        /**
         * If a NotificationException is not thrown, returns always the same ByteBuffer
         * object that is the full serialized form of the notification, fully prepared
         * for ready-to-read operations.
         * @return the serialized form of the notification
         * @throws NotificationException File reading error or transmission error.
         */
        ByteBuffer getSerializedForm() throws NotificationException;
    }
    
    /**
     * Add this notification message to the queue.
     * @param notificationBuffer
     * @throws NotificationException Queue has been disposed
     */
    void add(INotificationBuffer notificationBuffer) throws NotificationException;
    
    /**
     * Take a message from the queue, if one is available.
     * @param connectionID
     * @return the next message for the connection
     * @throws InterruptedException
     */
    INotificationBuffer take(String connectionID) throws InterruptedException;
    
    /**
     * Add a connection to the queue for consideration in load sharing.
     * @param connectionID
     */
    void addConnection(String connectionID);
    
    /**
     * Remove a connection from the scope of load sharing consideration, thereby
     * permitting the rebalancing of the remaining connections' load sharing.
     * @param connectionID
     */
    void removeConnection(String connectionID);
    
    /**
     * Shutdown this object and wake up any waiting threads.
     */
    void dispose();
    
    /**
     * @return management statistics
     */
    Map<String, Number> getStatistics();
}
