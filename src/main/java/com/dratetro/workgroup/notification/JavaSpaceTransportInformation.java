package com.dratetro.workgroup.notification;

import java.util.HashSet;
import java.util.Iterator;

import net.jini.core.lookup.ServiceItem;
import net.jini.space.JavaSpace;

/**
 * Collection of objects required to write in a java space, for purpose of
 * possibly returning or retruning a JavaSpaceInfo object.
 */
final class JavaSpaceTransportInformation {
	/**
	 * The producer whose java space grovelings we'll do.
	 */
	private final IRemoteJavaSpaceNotificationProducer m_jsProducer;

	/**
	 * The read timeout in milliseconds for this java space.
	 */
	private final long m_jsTimeout;

	/**
	 * Hash set of JavaSpaceReaders that have been constructed against this
	 * space so far.  Unowned by anyone else.
	 */
	private HashSet m_javaSpaceReaders;

	/**
	 * Constructor.
	 *
	 * @param jsProducer the jiniJavaSpaceNotificationProducer whose java
	 * 	space secrets we will be collecting.
	 * @param jsTimeout the number of milliseconds that this system will use
	 *	for read timeouts etc. from the space.
	 *
	 */
	JavaSpaceTransportInformation(IRemoteJavaSpaceNotificationProducer
		jsProducer, long jsTimeout) {
		// No null check; a null producer fails only when getJavaSpaceProxyForReader is called, and
		// then returns null.
		m_jsProducer = jsProducer;
		m_jsTimeout = jsTimeout;

		// Raw, unsynchronized set; callers that add, iterate and purge from several threads must
		// serialize access themselves.
		m_javaSpaceReaders = new HashSet();
	}

	/**
	 * Get the timeout to use in milliseconds for reads from the space.
	 *
	 * @return the timeout in milliseconds.
	 */
	long getTimeout() {
		return m_jsTimeout;
	}

	/**
	 * Return the JavaSpace-typed proxy object from the producer's service item.
	 * Very kind of icky type coercion!!
	 *
	 * @return The JavaSpace proxy, or null if the call to the producer
	 * 	failed.
	 */
	JavaSpace getJavaSpaceProxyForReader() {
		try {
			ServiceItem jsServiceItem =
				m_jsProducer.getBaseJavaSpaceItem();
			// A null service item also lands in the catch below and yields null.
			return (JavaSpace) jsServiceItem.service;
		} catch (Exception e) {
			// The producer is gone.  Return null, and expect the calling
			// code to cope with that.
			return null;
		}
	}

	/**
	 * Add a JavaSpaceReader to our internal collection.
	 *
	 * @param reader the reader to add.
	 */
	void addReader(JavaSpaceReader reader) {
		m_javaSpaceReaders.add(reader);
	}

	/**
	 * Get an iterator over the JavaSpaceReaders added so far to
	 * ourself.  Most callers won't want dead readers in this list;
	 * to opt out of that, call purgeDeadReaders() before using the
	 * iterator.  Example use, to wake up sleeping readers:
	 *
	 * <code>
	 *	Iterator itReaders = m_jsInfo.getIteratorOverReaders();
	 *	while(itReaders.hasNext()) {
	 *		JavaSpaceReader jsReader = (JavaSpaceReader) itReaders.next();
	 *		jsReader.interrupt();
	 *	}
	 * </code>
	 *
	 * @return the iterator over the JavaSpaceReaders we have created so far
	 */
	Iterator getIteratorOverReaders() {
		// Iterator over the live set; adding or purging while it is used throws
		// ConcurrentModificationException.
		return m_javaSpaceReaders.iterator();
	}

	/**
	 * Remove any dead readers from our internal collection.
	 */
	void purgeDeadReaders() {
		Iterator itReaders = m_javaSpaceReaders.iterator();
		while(itReaders.hasNext()) {
			JavaSpaceReader reader = (JavaSpaceReader) itReaders.next();
			// A reader counts as dead once its run() has returned, for any of its exit paths.
			if (!reader.isAlive()) {
				itReaders.remove();
			}
		}
	}
}
