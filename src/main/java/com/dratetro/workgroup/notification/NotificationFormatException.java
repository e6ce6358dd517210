package com.dratetro.workgroup.notification;

/**
 * Thrown when notification data does not have the expected format.
 */
public class NotificationFormatException extends NotificationException
{

	/**
	 * create a notification format exception
	 */
	public NotificationFormatException(String message)
	{
		super(message);
	}

	/**
	 * create a notification format exception
	 */
	public NotificationFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}


}
