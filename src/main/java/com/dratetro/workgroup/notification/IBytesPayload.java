/*
 * Declares sequential typed reads over a byte-oriented notification body, plus its total length.
 * Each single-value read declares NotificationEOFException for reading past the end of the data.
 * The two readBytes methods declare only NotificationException, so running out of data is not
 * reported through that exception there.
 */
package com.dratetro.workgroup.notification;

public interface IBytesPayload {// PublicAPI
	
	long getBodyLength() throws NotificationException;
	
	boolean readBoolean() throws NotificationEOFException, NotificationException;

	byte readByte() throws NotificationEOFException, NotificationException;
	
	int readUnsignedByte() throws NotificationEOFException, NotificationException;

	short readShort() throws NotificationEOFException, NotificationException;

	int readUnsignedShort() throws NotificationEOFException, NotificationException;

	char readChar() throws NotificationEOFException, NotificationException;

	int readInt() throws NotificationEOFException, NotificationException;
	
	long readLong() throws NotificationEOFException, NotificationException;

	float readFloat() throws NotificationEOFException, NotificationException;

	double readDouble() throws NotificationEOFException, NotificationException;
		
	String readUTF() throws NotificationEOFException, NotificationException;

	int readBytes( byte[] value ) throws NotificationException;
	
	int readBytes( byte[] value, int length ) throws NotificationException;

}
