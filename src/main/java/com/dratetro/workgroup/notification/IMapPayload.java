/*
 * Declares lookup of named values in a map-shaped notification body, by name and by the type
 * wanted. The typed getters also declare NotificationFormatException, which getObject, getMapNames
 * and itemExists do not. itemExists and the names from getMapNames let a caller check that a name
 * is present before asking for its value.
 */
package com.dratetro.workgroup.notification;

import java.util.Enumeration;

public interface IMapPayload {// PublicAPI
	
	boolean getBoolean(String name) throws NotificationFormatException, NotificationException;

	byte getByte(String name) throws NotificationFormatException, NotificationException;

	short getShort(String name) throws NotificationFormatException, NotificationException;

	char getChar(String name) throws NotificationFormatException, NotificationException;

	int getInt(String name) throws NotificationFormatException, NotificationException;

	long getLong(String name) throws NotificationFormatException, NotificationException;

	float getFloat(String name) throws NotificationFormatException, NotificationException;

	double getDouble(String name) throws NotificationFormatException, NotificationException;

	String getString(String name) throws NotificationFormatException, NotificationException;

	byte[] getBytes(String name) throws NotificationFormatException, NotificationException;

	Object getObject(String name) throws NotificationException;

	Enumeration<String> getMapNames() throws NotificationException;

	boolean itemExists(String name) throws NotificationException;
}
