/*
 * Declares sequential typed reads over a stream-shaped notification body, including strings, byte
 * arrays and arbitrary objects. Every read declares three exceptions: NotificationEOFException,
 * NotificationFormatException and NotificationException. Unlike IBytesPayload, readBytes here also
 * declares the end-of-data and format exceptions, and there are no unsigned reads and no body
 * length.
 */
package com.dratetro.workgroup.notification;

public interface IStreamPayload {// PublicAPI
	
	boolean readBoolean() throws NotificationEOFException,
								 NotificationFormatException,
								 NotificationException;

	byte readByte() throws NotificationEOFException,
						   NotificationFormatException,
						   NotificationException;
	
	short readShort() throws NotificationEOFException,
							 NotificationFormatException,
							 NotificationException;

	char readChar() throws NotificationEOFException,
						   NotificationFormatException,
						   NotificationException;

	int readInt() throws NotificationEOFException,
						 NotificationFormatException,
						 NotificationException;
	
	long readLong() throws NotificationEOFException,
						   NotificationFormatException,
						   NotificationException;

	float readFloat() throws NotificationEOFException,
							 NotificationFormatException,
							 NotificationException;

	double readDouble() throws NotificationEOFException,
							   NotificationFormatException,
							   NotificationException;
		
	String readString() throws NotificationEOFException,
							   NotificationFormatException,
							   NotificationException;

	int readBytes(byte[] value) throws NotificationEOFException,
									   NotificationFormatException,
									   NotificationException;

	/**
	 * The only read whose result type is not fixed; it returns a plain Object, so the caller must
	 * know or test its runtime type.
	 */
	Object readObject() throws NotificationEOFException,
							   NotificationFormatException,
							   NotificationException;

}
