/*
 * Declares access to a notification body held as one text string.
 */
package com.dratetro.workgroup.notification;

public interface ITextPayload {// PublicAPI
	
	String getText() throws NotificationException;
}
