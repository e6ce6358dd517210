/*
 * Holds consumer parameters plus one reader buffer size in bytes, which stays 0 until a caller
 * sets it.
 */
package com.dratetro.workgroup.notification;

public class TCPNotificationConsumerParms extends StandardNotificationConsumerParms {
	private int m_overrideReaderBufferSize = 0;	// in bytes
	
	public TCPNotificationConsumerParms(){}
	
	public int getReaderBufferSize() { return m_overrideReaderBufferSize; }
	/**
	 * Stores any value unchecked, so zero or negative sizes pass through unchanged.
	 */
	public void setReaderBufferSize(int readerBufferSize) { m_overrideReaderBufferSize = readerBufferSize; }

}
