/*
 * Declares access to a notification body holding one Serializable object.
 */
package com.dratetro.workgroup.notification;

import java.io.Serializable;

public interface IObjectPayload {// PublicAPI
	
	Serializable getObject() throws NotificationFormatException,NotificationException;
}
