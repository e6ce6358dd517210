/*
 * Holds one notification and lazily turns it into a framed byte form: a sync byte of value 2, a
 * four-byte length, then the Java-serialized object. The first successful getSerializedForm call
 * builds the bytes under a lock and caches them. Later calls wrap that cached array instead of
 * serializing again.
 */
package com.dratetro.workgroup.notification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public final class NotificationBuffer implements INotificationQueue.INotificationBuffer
{
	//==================================================
	// Fields

	private final static Logger s_logger =
		Logger.getLogger(NotificationBuffer.class.getPackage().getName());
	/**
	 * Payloads above this many bytes still serialize, but they are logged at info level.
	 */
	private static final int SUSPICIOUSLYBIGNOTIFICATIONSIZE = 16384;	
	private final AbstractNotification m_notification;
	private final Object m_bufferLock = new Object();
	/**
	 * Null until the first successful serialization; guarded by m_bufferLock.
	 */
	private byte[] m_buffer = null;
	
	//==================================================
	// Constructors

	/**
	 * create a notification buffer for the given notification
	 * @param notification
	 */
	public NotificationBuffer(AbstractNotification notification)
	{
		m_notification = notification;
	}

	//==================================================
	// Methods
	
	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.INotificationQueue.INotificationBuffer#getNotification()
	 */
	public AbstractNotification getNotification()
	{
		return m_notification;
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.INotificationQueue.INotificationBuffer#getSerializedForm()
	 */
	public ByteBuffer getSerializedForm() throws NotificationException
	{
		synchronized(m_bufferLock)
		{
			if (m_buffer == null)
			{
				byte[] allBytes;
				// Java serialize the message behind a sync byte and a 4-byte size header.
				int objSize = -1;
				try
				{
					ByteArrayOutputStream baStream = new ByteArrayOutputStream();
					byte[] syncAndCountArray = new byte[5];
					syncAndCountArray[0] = 2;
					NotificationUtil.intToByteArray(0, syncAndCountArray, 1);	// placeholder -- will recompute actual byte count later
					baStream.write(syncAndCountArray);
					ObjectOutputStream objStream = new ObjectOutputStream(baStream);
					objStream.writeObject(m_notification);
					objStream.flush();

					allBytes = baStream.toByteArray();
					// The length excludes the 5-byte header: a 300-byte serialized object gives a
					// 305-byte array and objSize 300.
					objSize = allBytes.length - 5;

					if (objSize > SUSPICIOUSLYBIGNOTIFICATIONSIZE)
					{
						s_logger.info("single large notification for topic: "
									  + m_notification.getClass().getName() + " serialized into "
									  + objSize + " bytes!");
					}
					NotificationUtil.intToByteArray(objSize, allBytes, 1);	// byte count in last 4 bytes of the header
				}

				catch (IOException e)
				{
					// Nothing is cached on failure, so the next call tries again; objSize is still
					// -1 if writing failed, which gives the "(unknown)" text.
					throw new NotificationException("Could not serialize notification:"
											  + m_notification.getClass().getName() +
											  "of size:"
											  + (objSize < 0 ? " (unknown)" : (" " + objSize)),
											  e);
				}
				m_buffer = allBytes;
			}
			// ByteBuffer.wrap shares the cached array, so each caller gets its own position and
			// limit over the same bytes.
			return(ByteBuffer.wrap(m_buffer));
		}
		
	}

}
