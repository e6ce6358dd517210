package com.dratetro.workgroup.remoting.command.client;

import com.dratetro.workgroup.framework.concurrent.IAsyncCall;
import com.dratetro.workgroup.notification.INotificationListener;
import com.dratetro.workgroup.notification.NotificationFilter;
import com.dratetro.workgroup.notification.Subscription;
import com.dratetro.workgroup.remoting.command.ICommand;

/**
 * Base interface for client side remoting components.
 */
public interface IRemoteClient
{
    /**
     * Connect the client with the RMI lookup service, using the parameters given
     * at creation time.<br/> If the connection has succeeded, the
     * RemoteWorkGroupClientService will start monitoring the connection state and will notify 
     * its listeners in case of lost connection events (connection failures, connection
     * closure or reconnection attempts).
     *
     * @throws ConnectionException
     * @throws InitializationException
     */
    public void connect() throws ConnectionException, InitializationException;

    /**
     * Disconnect the RemoteWorkGroupClientService from the RMI server and free all associated
     * resources.
     */
    public void disconnect();

    /**
     * Start the remote execution of a commandable command.
     *
     * @param command
     *            The command to execute
     * @return The IAsyncCall to track the command execution
     */
    public IAsyncCall begin(ICommand command);

    /**
     * Get the remote proxy object.
     *
     * @return The remote proxy object
     */
    public Object getProxy();

    /**
     * Adds an Event Listener that will be notified of changes in service's connection state.
     *
     * @param listener
     *            Listener that will be notified
     */
    public void addServiceListener(IRemoteServiceListener listener);

    /**
     * Removes an Event Listener from the list of listeners.
     *
     * @param listener
     */
    public void removeServiceListener(IRemoteServiceListener listener);

    /**
     * Returns true if the client is currently available, i.e., the connection
     * to the server is up. False otherwise.
     *
     * @return whether the client is available
     */
    public boolean isAvailable();

    /**
     * Add a Subscription to a given notification event type.
     *
     * @param eventClass
     *            Class of the notification to subscribe to (ex: MyEvent.class)
     * @param listener
     *            Listener that will be called back on notifications
     * @param filter
     *            Filter to select specific instances of the event, if this last
     *            parameter is null, only generic notifications (eventClass) with
     *            null context and null source will be sent
     *
     * @return a Subscription (can be used to remove the subscription)
     *
     * @throws InitializationException
     *             if the automation connection context is not provided to train
     *             the listener
     */
    public Subscription addSubscription(Class eventClass, INotificationListener listener,
        NotificationFilter filter) throws InitializationException;

    /**
     * Remove a subscription that was added with the addSubscription method.
     *
     * @param subscription
     *            Subscription previously added with addSubscription call
     */
    public void removeSubscription(Subscription subscription);
}
