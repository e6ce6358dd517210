package com.dratetro.workgroup.notification;

/**
 * Thrown for end-of-stream conditions in the notification system.
 */
public class NotificationEOFException extends NotificationException
{
	/**
	 * create a notification EOF exception
	 */
	public NotificationEOFException(String message)
	{
		super(message);
	}

	/**
	 * create a notification EOF exception
	 */
	public NotificationEOFException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
