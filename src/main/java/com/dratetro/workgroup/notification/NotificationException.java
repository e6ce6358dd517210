package com.dratetro.workgroup.notification;

/**
 * Root class for exceptions thrown by the Workgroup Notification system.
 */
public class NotificationException extends Exception
{
    /**
     * Fixed serial version keeps serialized exceptions compatible while this value is unchanged.
     */
    private static final long serialVersionUID = 256L;

	/**
	 * create a notification exception
	 */
	public NotificationException()
	{
		super();
	}

	/**
	 * create a notification exception
	 * 
	 * @param message
	 */
	public NotificationException(String message)
	{
		super(message);
	}

	/**
	 * create a notification exception
	 * 
	 * @param message
	 * @param throwableCause
	 */
	public NotificationException(String message, Throwable throwableCause)
	{
		super(message, throwableCause);
	}

}
