/*
 * Holds one queued socket write: the connection ID and channel to write to, the bytes to send, the
 * topic name, and the time the entry was made.
 */
package com.dratetro.workgroup.notification;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Date;

public class TCPNotificationQueuedBuffer
{
	public String connectID;
	public SocketChannel chan;
	public ByteBuffer byteBuffer;
	public Date insertionTime;
	public  boolean pending = false;
	public String topicName;

	public TCPNotificationQueuedBuffer(String connectID,
									SocketChannel chan,
									ByteBuffer byteBuffer,
									String topicName )
	{
		this.connectID = connectID;
		this.chan = chan;
		this.byteBuffer = byteBuffer;
		this.insertionTime = new Date();
		// Null or empty topic names become "<unknown>", so readers of topicName never get null or
		// empty.
		this.topicName = topicName != null && topicName.length() != 0 ? topicName : "<unknown>" ;
	}
}
