package com.dratetro.workgroup.notification;

import java.util.LinkedList;

/**
 * TCPNotificationQueuedBufferList is an extension of a LinkedList. Each add to a list is counted by a static long while
 * each remove from a list is subtracted from the same. Therefore we can compute the total size of all
 * instances of TCPNotificationQueuedBufferList
 */

public class TCPNotificationQueuedBufferList extends LinkedList<TCPNotificationQueuedBuffer>
{

	/**
	 * The static variable to track the total size of all instances
	 */
	private static long sizeAllInstances = 0;

	/**
	 * overriding the native add. This returns the same state as a regular add
	 */
	 @Override
	public boolean add(TCPNotificationQueuedBuffer e)
	{
		// The shared counter only moves on a successful add, so it follows the true count only
		// while elements enter through add(E) and leave through remove(Object).
		boolean ret = super.add(e);
		if(ret)
		{
			// A static long changed without any locking; when threads add or remove concurrently,
			// updates can be lost.
			sizeAllInstances++;
		}
		return ret;
	}

	/**
	 * override the default remove operation. return the same state as a regular remove
	 */
	 @Override
	public boolean remove(Object o)
	{
		boolean ret  = super.remove(o);
		if(ret)
		{
			// Other removal paths such as poll(), removeFirst(), remove() with no argument or
			// clear() bypass this override and leave the count unchanged.
			sizeAllInstances--;
		}
		return ret;
	}

	/**
	 * the method to retrieve current total size of all instances
	 * @return the total size of all instances
	 */
	public static long sizeAllInstances()
	{
		return sizeAllInstances;
	}

}
