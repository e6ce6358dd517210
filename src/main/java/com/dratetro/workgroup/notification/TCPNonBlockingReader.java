package com.dratetro.workgroup.notification;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.lookup.ServiceID;

/**
 * A TCPNonBlockingReader is a data structure to hold the notifications that are read from a producer.<br>
 * It's a circular buffer for incoming bytes, which it tries to organize into notifications.
 * {@link TCPNotificationConsumer} instantiates one of these for each producer it is connected to.
 * <p>
 * The protocol for producer/consumer is simple: there's five bytes in front of each notification.
 * The first byte is sync; it's always 0x02.  The other four bytes hold the length, in bytes, of the notification (the serialized bytes only)<br>
 * This class will read the raw bytes from its corresponding producer.
 * It will  try to organize those bytes into a notification.
 * Users of this class can query it to see if it currently holds a full notification.  If it does, they can then ask for the notification.
 *
 */
class TCPNonBlockingReader {
	
	/**
	 * Counters reported by dumpStats(); every update and read of them happens under m_sync.
	 */
	@SuppressWarnings("unused")
	private class Stats { // statistics that we track for a TCPNonBlockingReader
		private int m_numFullAfterIngest = 0;		// number of times the circular buffer was 
														// left full after an ingest op.
		private int m_numRoomAfterIngest = 0;		//  number of times there was still room afterwards
		private long m_numBytesRead = 0;				// raw bytes read
		private int m_numReads = 0;					// number of socketChannel.read() calls
		private HashMap<Class<? extends AbstractNotification>, Integer> m_mapTopicToCount = new HashMap<Class<? extends AbstractNotification>, Integer>();
		// each key = topic, value = count
	}
	private final Logger m_logger = Logger.getLogger(this.getClass().getName());
	private final Stats m_stats = new Stats();
	/**
	 * Holds framed bytes from m_firstFull up to, but not including, m_firstEmpty, wrapping at the
	 * array end. One slot always stays unused, so m_firstFull == m_firstEmpty means empty and
	 * never full.
	 */
	private byte[] m_circBuf;
	/**
	 * Starts at BYTESPERINT bytes so a length field that wraps can be gathered.
	 * getNextNotification() grows it to the largest wrapped notification, and it never shrinks.
	 */
	private byte[] m_utilBuf;				// for when we wrap in getNextNotification()
	private int m_firstFull;				// index in circBuf
	private int m_firstEmpty;				// index in circBuf; can equal first full
	private boolean m_isUsable = true;		
	/**
	 * Once true it stays true until getNextNotification() consumes the head frame, because
	 * ingestBytes() skips the recheck while it is set.
	 */
	private volatile boolean m_hasFullNotification;	// guarded by m_sync, needs volatile
	private final int m_readerID;
	private ServiceID m_producerID;
	private final TCPNotificationConsumer m_consumer; // can be null
	private final Object m_sync;
	private static boolean s_debug = false;	// turns on slow debugging stuff, like filling circ buffer with a marker
					// once its regions have been consumed
	private final static byte s_debugByte = (byte)0xFF;
					// the debug stuff achieves nothing other than to help with bug reports and debugging
	private static int s_nextReaderID = 0;
	private static final int BYTESPERINT = 4;
	private static final int SUSPICIOUSLYBIGNOTIFICATIONSIZE = 16384;// 0x4000
	
	TCPNonBlockingReader(int numBytes, ServiceID producerID, TCPNotificationConsumer consumer) {
		// IDs start at 1 and rise by one with each reader built.
		m_readerID = ++s_nextReaderID;
		m_producerID = producerID;
		m_consumer = consumer;
		int adjustedNumBytes = numBytes;
		if (numBytes < BYTESPERINT) { // can't read the length of the notification without four bytes
			m_logger.warning("TCPNonBlockingReader constructor got bogus numBytes: " + numBytes + " -- replacing with: " + BYTESPERINT);
			// With at least 5 usable bytes, a full buffer always holds the sync byte plus the 4
			// length bytes. That lets ingestBytes() read the size of an oversized notification and
			// grow the buffer. Example: numBytes 2 gives an array of 6 bytes, of which 5 are
			// usable.
			adjustedNumBytes = BYTESPERINT + 1;	// required below to prevent empty and full 
												// being mistaken for each other
		}
		// Example: numBytes 98304 gives an array of 98305 bytes, of which 98304 can hold data.
		m_circBuf = new byte[adjustedNumBytes + 1];	// can't store adjustedNumBytes in entirety,
													// or can't tell the difference between 
													// all empty and all full
		if (TCPNonBlockingReader.s_debug) {
			for (int i = 0; i < adjustedNumBytes+1; i++) { m_circBuf[i] = s_debugByte; }
		}
		m_utilBuf = new byte[BYTESPERINT]; 
		m_firstFull = 0;
		m_firstEmpty = 0;
		m_sync = new Object();
		m_hasFullNotification = false;
	}
	

	private final Object m_pidMutex = new Object();	// guards m_producerID
	
	ServiceID getServiceID() {
		synchronized (m_pidMutex) {return m_producerID; }
	}
	
	void setServiceID(ServiceID id) {
		synchronized (m_pidMutex) { m_producerID = id; }
	}
	
	/**
	 * Callers may care whether this reader is usable.
	 * It stops being usable once reading from the producer has failed.
	 */
	boolean isReadable() {
		synchronized (m_sync) { return m_isUsable; }
	}

	
	/**
	 * @see isReadable()
	 * @return the previous value
	 */
	private boolean setReadable(boolean isUsable) {
		boolean ret;
		synchronized (m_sync) { 
			ret = m_isUsable;
			m_isUsable  = isUsable; 
		}
		return ret;
	}
	
	/**
	 * Reads bytes from the specified Socket and loads them into the internal structure.
	 * Tries to make a notification out of those bytes.
	 * Call this repeated so long as you have more bytes to read.
	 * 
	 * @param inChannel the channel to read from.
	 * @return true if a full notification is present after this read, else false.
	 * @throws NotificationException 
	 */
	
	boolean ingestBytes(SocketChannel inChannel) throws NotificationException {
		int numRead = 0;
		int numIterations = 0; // can read only twice
		synchronized (m_sync) {
			int totalRead = 0;			// number of bytes total read in this call
			int numAvailable;		
			// At most two reads happen. The first fills up to the array end; after m_firstEmpty
			// wraps to 0, the second fills the free space before m_firstFull.
			while ((numAvailable = getNumContiguousBytesEmpty()) > 0) {
				ByteBuffer wrapBuffer = ByteBuffer.wrap(m_circBuf, m_firstEmpty, numAvailable);
				try {
					numRead = inChannel.read(wrapBuffer);
					m_stats.m_numReads++;
				} catch (ClosedByInterruptException e){
					// ClosedByInterruptException is an IOException, so it must be caught first.
					// Here the reader stays readable and no exception reaches the caller.
					m_logger.info("TCPNonBlockingReader.ingestBytes returns normally due to ClosedByInterruptException (shutdown of consumer");
					return false;
				} catch (IOException e) {
					// A failed read leaves the reader unreadable; no code in this class sets it
					// back to true.
					setReadable(false); 
					throw NotificationUtil.logAndMakeExc(Level.SEVERE, "TCPNonBlockingReader.ingestBytes: for reader:" + m_readerID + ", IOException", e);
				}
				if (numRead < 0) { // the other side has shut down, which amounts to the same thing as we're dead
					setReadable(false); 
					throw NotificationUtil.logAndMakeExc(Level.SEVERE, 
							"TCPNonBlockingReader.ingestBytes: for reader:" + m_readerID + ", " + " read end-of-stream.  May be producer shutdown or producer giving up on consumer for consuming too slowly");
					
				}
				totalRead += numRead;
				// modIncrement wraps m_firstEmpty to 0 when the read filled the array right up to
				// its end.
				m_firstEmpty = this.modIncrement(m_firstEmpty, numRead);
				numIterations++;
				assert (numIterations <= 2) : ("TCPNonBlockingReader.ingestBytes: for reader:" + m_readerID + ", " + " iterated more than twice!!");
			
				// A short read means the channel had no more bytes at the moment, so reading the
				// wrapped part is not tried.
				if (numRead < numAvailable) { break; }
			}
			// A frame already known to be complete stays at the head until consumed. With no new
			// bytes, nothing could have changed.
			if ((!m_hasFullNotification) && (totalRead > 0)) {
					recalcHasFullNotification();
			}
			m_stats.m_numBytesRead += totalRead;
			// numAvailable is 0 only when the loop ended for lack of room, which means the buffer
			// is completely full.
			if (numAvailable == 0) {
				m_stats.m_numFullAfterIngest++;
			} else {
				m_stats.m_numRoomAfterIngest++;
			}
	
			if ((numAvailable == 0) && (!m_hasFullNotification)) {
				// the large notification problem: the buffer is full, yet it doesn't hold a full
				// notification, so the notification at its head is too big for the buffer.
				// Grow the buffer so that it can hold that notification.
				int serializedSize = getSerializedLengthFromBytes();
				// Example: a 100000 byte notification needs 100006 bytes. This call still returns
				// false; a later ingestBytes() reads the rest and detects the full frame.
				int totalNeeded = (serializedSize + BYTESPERINT + 2);	// 1 byte for the sync byte, and
						// 1 byte because a buffer always keeps 1 byte of unused storage
						// (m_firstFull == m_firstEmpty iff that buffer is empty)
				reallocateBuffer(totalNeeded);
				m_logger.warning("huge notification (of " + serializedSize + " bytes) forced buffer reallocation.");
			}
			return m_hasFullNotification;
		}
	}

	/**
	 * Gets whether at the moment, this reader can produce a full notification.
	 * This is set to true as a result of an "ingestBytes()" call.
	 */
	boolean hasNextNotification() {
		synchronized (m_sync) {
			return m_hasFullNotification;
		}
	}

	/**
	 * Diagnostic function.  Returns the size of the buffer for raw bytes, in bytes
	 */
	int getBufferSize() {
		synchronized (m_sync) {
			return m_circBuf.length;
		}
	}
	
	/**
	 * Set the size of the raw buffer to at least the suggested size in bytes.  
	 * Will make no change if the buffer is already at least the suggestion.  
	 * Coder's responsibility to check that the caller is not passing in some insane value.
	 * Copies any full bytes into a new, larger buffer.
	 * @param suggestedNewSize the suggested size for the buffer, in bytes
	 * @return the new size of the buffer, or the old size of the buffer if there was no change
	 * in size
	 */
	private int reallocateBuffer(int suggestedNewSize) {
		int newSize = suggestedNewSize;
		synchronized (m_sync) {
			// The buffer only ever grows. The held bytes are moved to start at index 0, which
			// removes any wrap.
			if (newSize > m_circBuf.length) {
				m_logger.info("TCPNonBlockingReader : for reader:" + m_readerID + ", " + 
						": reallocating circular buffer; have: " + m_circBuf.length +
						" bytes of space, but want at least " + suggestedNewSize + " bytes.");
				byte[] newBytes = new byte[newSize];
				if (TCPNonBlockingReader.s_debug) {
					for (int i = 0; i < newSize; i++) { newBytes[i] = s_debugByte; }
				}
				int totalBytesToCopy = getNumBytesFull();
				if (totalBytesToCopy > 0) {	
					// Equal indexes would mean empty, which totalBytesToCopy > 0 has ruled out, so
					// this tests whether the data wraps.
					if (m_firstEmpty > m_firstFull) { 
						// copy in one shot
						System.arraycopy(m_circBuf, m_firstFull, newBytes, 0, totalBytesToCopy);
					} else {
						// have to copy in two shots
						int firstShotBytesToCopy = m_circBuf.length - m_firstFull;
						// The first part runs from m_firstFull to the array end, the second from
						// index 0 up to m_firstEmpty.
						System.arraycopy(m_circBuf, m_firstFull, newBytes, 0, firstShotBytesToCopy);
						int remainingBytesToCopy = (totalBytesToCopy - firstShotBytesToCopy);
						if (remainingBytesToCopy > 0) {
							System.arraycopy(m_circBuf, 0, newBytes, firstShotBytesToCopy, remainingBytesToCopy);
						}
					}
				}
				// Example: old length 10, m_firstFull 7 and m_firstEmpty 2 give 5 bytes. They now
				// sit at 0..4, with m_firstEmpty 5.
				m_firstFull = 0;
				m_firstEmpty = totalBytesToCopy;
				m_circBuf = newBytes;
			}
			return m_circBuf.length;
		}
	}

	@SuppressWarnings("unused")
	private boolean debugCheckBuffer() {
		byte[] serializationBytes = {-84, -19, 0, 5};	// Java serialization stream header
		synchronized (m_sync) {
			if ((m_firstFull >= m_circBuf.length) || (m_firstEmpty >= m_circBuf.length)) {
				NotificationUtil.debugPrintln("bad firsts in reader#" + m_readerID 
						+ ", m_firstFull:" + m_firstFull + ", m_firstEmpty:" + m_firstEmpty);
				return false;
			}
			if (m_firstFull == m_firstEmpty) { return true; }	// simple case handled
			int totalBytes = getNumBytesFull();
			int consumedBytes = 0;
			int ixCB = m_firstFull;	// scratch ix into m_circBuf
			while ((consumedBytes + 1) <= totalBytes) {
				// check for the sync byte
				if (m_circBuf[ixCB] != 2) {
					NotificationUtil.debugPrintBytesInBuffer(m_circBuf, "for reader:" + m_readerID + ", no syncbyte at index:" + ixCB,
							m_firstFull, m_firstEmpty);
					return false;
				}
				ixCB = modIncrement(ixCB, 1);
				consumedBytes++;
				if ((consumedBytes + BYTESPERINT) > totalBytes) { break; }
				
				// check the four length bytes
				byte[] lengthBytes = new byte[BYTESPERINT];
				for (int whichByte = 0; whichByte < BYTESPERINT; whichByte++) {
					lengthBytes[whichByte] = m_circBuf[modIncrement(ixCB, whichByte)];
				}
				int notificationLength = NotificationUtil.byteArrayToInt(lengthBytes, 0);
				if (notificationLength < 0) {
					NotificationUtil.debugPrintBytesInBuffer(m_circBuf,
							"for reader:" + m_readerID + ", " + "bad notification length at index:" + ixCB,
							m_firstFull, m_firstEmpty);
					return false;
				}
				ixCB = modIncrement(ixCB, BYTESPERINT);
				consumedBytes += BYTESPERINT;
				if ((consumedBytes + serializationBytes.length) > totalBytes) { break; }
				
				// check the bytes are at the index
				if (!debugBytesMatch(serializationBytes, ixCB)) {
					NotificationUtil.debugPrintBytesInBuffer(m_circBuf,
							": for reader:" + m_readerID + ", no serialization bytes at index:" + ixCB,
							m_firstFull, m_firstEmpty);
					return false;
				} 
				ixCB = modIncrement(ixCB, serializationBytes.length);
				consumedBytes += serializationBytes.length;
				int remainingBytesInThisNotification = Math.min(totalBytes - consumedBytes, 
														notificationLength - serializationBytes.length);	
				// on the last notification, will be fewer than notificationLength - serializationBytes.length possibly
					
				// check that the serialization bytes don't show up again in the notification
				int bytesToCheck = (remainingBytesInThisNotification + 1) - serializationBytes.length;
				for (int i = 0; i < bytesToCheck; i++) {
					if (debugBytesMatch(serializationBytes, modIncrement(ixCB, i))) {
						NotificationUtil.debugPrintBytesInBuffer(m_circBuf,
								": for reader:" + m_readerID + ", stray serialization bytes at index:" + ixCB,
								m_firstFull, m_firstEmpty);
						return false;
					}
				}
				
				consumedBytes += remainingBytesInThisNotification;
				ixCB = modIncrement(ixCB, remainingBytesInThisNotification);
				// we can have a partial notification at the end
				// note: might be 0 bytes remaining
				if (consumedBytes >= totalBytes) { return true; }// did whole thing
			}
		} // end synchronized
		return true;
	}
	
	/**
	 * Quick and slightly ugly check whether the series of bytes exists in the circular buffer,
	 * starting at the specified index.
	 * @param bytesToMatch bytes to check
	 * @param ixCircBuf index in internal buffer to look
	 * @return true if bytesToMatch exist in circBuf starting at ixCircBuf
	 */
	private boolean debugBytesMatch(byte[] bytesToMatch, int ixCircBuf) {
		int ixCB = ixCircBuf;
		synchronized (m_sync) {
			for (int i = 0; i < bytesToMatch.length; i++) {
				if (bytesToMatch[i] != m_circBuf[ixCB]) { return false; }
				ixCB = modIncrement(ixCB, 1);
			}
		}
		return true;
	}
	
	private AbstractNotification cachedNote = null;
	private final Object cacheMutex = new Object();
	
	/**
	 * Peeking consumes the notification's bytes from the buffer. The object waits in cachedNote
	 * and is returned by the next getNextNotification(). A null result is not cached, so the next
	 * peek reads again.
	 */
	AbstractNotification peekNextNotification() throws NotificationException {
		synchronized(cacheMutex) {
			if (cachedNote == null)
				cachedNote = getNextNotification();
		}
		return cachedNote;
	}
	
	/**
	 * Extracts the next notification from this reader by using Java serialization.
	 * 
	 * @return the next notification, or null if there is none, the reader is not readable,
	 * or the notification couldn't be loaded
	 * @throws NotificationException when the reader is out of sync
	 * 
	 */
	AbstractNotification getNextNotification() throws NotificationException {
		if (!isReadable()) return null;
		
		synchronized(cacheMutex) {
			if (cachedNote != null)
			{
				AbstractNotification toReturn = cachedNote;
				cachedNote = null;
				return toReturn;
			}
		}
		AbstractNotification ret = null;
		synchronized (m_sync) {
			
			if (m_hasFullNotification) {
				// The length must be read before m_firstFull moves, because the sync byte is
				// looked for at m_firstFull.
				int lenNotification = getSerializedLengthFromBytes();
				if (s_debug) {
					debugFill(m_firstFull, BYTESPERINT + 1); 
				}
				// Skips the 1 sync byte and the 4 length bytes.
				m_firstFull = modIncrement(m_firstFull, BYTESPERINT + 1);
				
				byte[] streamBuf;
				int bufOffset;

				// Ending exactly at the array length still fits without wrapping. Example: length
				// 100, m_firstFull 90 and a 30 byte notification copy 10 bytes from the end and 20
				// from index 0 into m_utilBuf.
				if (m_firstFull + lenNotification > m_circBuf.length) {
					// have to loop around!
					if (m_utilBuf.length < lenNotification) { 
						m_utilBuf = new byte[lenNotification]; 
					}
					int firstChunk = m_circBuf.length - m_firstFull;
					int secondChunk = lenNotification - firstChunk; 
					System.arraycopy(m_circBuf, m_firstFull, m_utilBuf, 0, firstChunk);
					System.arraycopy(m_circBuf, 0, m_utilBuf, firstChunk, secondChunk);
					streamBuf = m_utilBuf;
					bufOffset = 0;
				} else {
					streamBuf = m_circBuf;
					bufOffset = m_firstFull;
				}
				
				// We initially will use the local Loader (null ClassLoader in call of readNotificationFromBuffer).  
				// Note that we're hard-coding a strategy that server's classes will be found on the client's local classpath.
				// If that fails, fall back to the ClassLoader from passed in Consumer.

				ClassLoader altLoader = (m_consumer == null) ? null : m_consumer.getAltLoader();
				// The null loader is tried first; the consumer's alternate loader is tried only if
				// it has one.
				ret = NotificationUtil.readNotificationFromBuffer(null, streamBuf, bufOffset, lenNotification, (altLoader != null));

				if ((ret == null) && (altLoader != null)) {
					ret = NotificationUtil.readNotificationFromBuffer(altLoader, streamBuf, bufOffset, lenNotification, false);
				} 
				// A notification that can't be loaded makes the reader unreadable, but its bytes
				// are still skipped below.
				if (ret == null) {
					m_logger.log(Level.SEVERE, "failed to load notification for reader:" + m_readerID);
					setReadable(false);
				} else {
					// instrumentation if suspiciously large notification
					if (lenNotification > SUSPICIOUSLYBIGNOTIFICATIONSIZE) {
						m_logger.info("single notification for topic: " + ret.getClass().getName() + 
								" is suspiciously big: serialized into " + lenNotification + " bytes.");
					}
					Integer numSeenAlready = m_stats.m_mapTopicToCount.get(ret.getClass());
					if (numSeenAlready == null) { numSeenAlready = new Integer(0); }
					numSeenAlready = new Integer(numSeenAlready.intValue() + 1);
					m_stats.m_mapTopicToCount.put(ret.getClass(), numSeenAlready);
				}
				if (s_debug) { debugFill(m_firstFull, lenNotification); }
				// Moves past this frame, then checks whether the next frame is already complete.
				m_firstFull = modIncrement(m_firstFull, lenNotification);
				recalcHasFullNotification();
			} 
		}

		return ret;
	}

	/*
	 * Dumps statistics for this TCPNonBlockingReader to the logs.
	 */
	void dumpStats() {
		synchronized (m_sync) {
			m_logger.info("--- TCPNonBlockingReader Statistics for reader: " + m_readerID + " ---");
			m_logger.info("-----total bytes read:" + m_stats.m_numBytesRead);
			m_logger.info("-----number of reads:" + m_stats.m_numReads);
			m_logger.info("-----number of times IngestBytes left circ buffer full:" + 
					m_stats.m_numFullAfterIngest);
			m_logger.info("-----number of times IngestBytes left room in circ buffer:" +
					m_stats.m_numRoomAfterIngest);
			int numNotifications = 0;
			Iterator<Class<? extends AbstractNotification>> it = m_stats.m_mapTopicToCount.keySet().iterator();
			while (it.hasNext()) {
				Class<? extends AbstractNotification> topic = it.next();
				Integer numForTopic = m_stats.m_mapTopicToCount.get(topic);
				m_logger.info("-----for topic:" + topic.getName() + " received #" + numForTopic.intValue());
				numNotifications += numForTopic.intValue();
			}
			m_logger.info("-----for all topics, received #" + numNotifications);
			if (numNotifications > 0) {
				// Example: 1050 bytes over 10 notifications give 105 - 5 = 100. Bytes of an
				// unfinished frame count too.
				int avgNotificationSize = (int) ((m_stats.m_numBytesRead / numNotifications) - BYTESPERINT - 1);
				// 	we note that there are 4 bytes in front of each notification plus a 1 byte sync
				m_logger.info("-----average notification size in bytes:" + 
						avgNotificationSize);
			}
			if (m_stats.m_numReads > 0) {
				int avgBytesPerRead = (int) (m_stats.m_numBytesRead / m_stats.m_numReads);
				m_logger.info("------average bytes per read:" + avgBytesPerRead);
			}
		}
	}
	

	/**
	 * Recomputes whether the notification at the head of the buffer is complete.
	 */
	private void recalcHasFullNotification() throws NotificationException {
		synchronized (m_sync) {
			boolean hasFull = false;
			int numBytesFull = getNumBytesFull();
			// With fewer than 5 bytes, the length field can't be read yet.
			if (numBytesFull >= 4 + 1) { // enough to have the sync byte and one int of length space
				int numBytesInSerializedNotification = getSerializedLengthFromBytes();
				if (numBytesFull >= 4 + 1 + numBytesInSerializedNotification) {
					// nice, we have a full notification
					hasFull = true;
				}
			} 
			m_hasFullNotification = hasFull;

		}
	}
	
	/**
	 * Returns the number of bytes, always 0 or more, of data currently sitting in the
	 * bytes buffer
	 */
	private int getNumBytesFull() {
		synchronized (m_sync) {
			// Example: length 10, m_firstFull 7 and m_firstEmpty 2 give 2 - 7 + 10 = 5.
			int ret = m_firstEmpty - m_firstFull;
			if (ret < 0) { ret += m_circBuf.length; }
			return ret;
		}
	}
	
	/**
	 * Returns the maximum bytes of contiguous space, always 0 or more, available to become empty in the circular buffer without
	 * change to this buffer.
	 * If this method returns 6, at the current moment, this buffer can accept 6 bytes (place in m_circBuf and change m_firstEmpty with modIncrement)
	 * without changing the size of the buffer.
	 * "without change to this buffer" means "without reallocation."
	 * @return number of contiguous bytes free in the circular buffer
	 */
	private int getNumContiguousBytesEmpty() {
		synchronized (m_sync) {
			int ret;
			// Example: with length 10, m_firstFull 0 and m_firstEmpty 3 give 6; m_firstFull 4 and
			// m_firstEmpty 1 give 2.
			if (m_firstEmpty >= m_firstFull) {
				ret = m_circBuf.length - m_firstEmpty;
				if (m_firstFull == 0) { ret -= 1; }
						// if full is 0, and empty is at the last index in m_circBuf,
						// then we say there's no room, or we'd have +1 when we do the wraparound
			} else {
				ret = (m_firstFull - m_firstEmpty) - 1;	// always leaving one byte in the buffer to avoid the fill vs empty conundrum
			}
			return ret;
		}
	}
	
	/**
	 * Routine to extract the length of the next notification that will come out.
	 * Assumes the sync byte precedes it.
	 * @throws NotificationException if the sync byte is missing
	 */
	private int getSerializedLengthFromBytes() throws NotificationException {
		synchronized (m_sync) {
			int ret;
			int ix = m_firstFull;
			// Precondition: at least 5 bytes are held. Every caller in this class checks this
			// first; this method does not.
			byte b = m_circBuf[ix];
			if (b != 2) {	// sync byte
				m_logger.log(Level.SEVERE, "out of sync for reader: " + m_readerID
						+ ", m_firstFull:" + m_firstFull + ", m_firstEmpty:" + m_firstEmpty + ", buffer size:" + m_circBuf.length,
						new Exception("for debugging out of sync reader"));
				// Losing sync is final: the reader becomes unreadable and the exception propagates
				// to the caller.
				setReadable(false);
				throw NotificationUtil.logAndMakeExc(Level.SEVERE, "TCPNonBlockingReader: out of sync", null);
			}
			ix = modIncrement(ix, 1);		// move past sync byte
			// The 4 length bytes may straddle the array end, so they are gathered in m_utilBuf
			// first.
			if (ix + BYTESPERINT > m_circBuf.length) {
				int nextToCopy = ix;
				for (int i = 0; i < BYTESPERINT; i++) {
					m_utilBuf[i] = m_circBuf[nextToCopy];
					nextToCopy = modIncrement(nextToCopy, 1);
				}
				ret = NotificationUtil.byteArrayToInt(m_utilBuf, 0);
			} else {
				ret = NotificationUtil.byteArrayToInt(m_circBuf, ix);
			}
			return ret;
		}
	}
	
	/**
	 * Given an index in the buffer and an addend, get the new index in the buffer,
	 * wrapping around past the end of the buffer.
	 */
	private int  modIncrement(int incrementMe, int byMe) {
		synchronized (m_sync) {
			// The result is in [0, length) when both arguments are non-negative and their sum fits
			// in an int.
			return (incrementMe + byMe) % m_circBuf.length;
		}
	}
	
	private void debugFill(int ixStart, int num) {
		synchronized (m_sync) {
			// Fills num bytes from ixStart, wrapping at the end. A num of 0, or a multiple of the
			// array length, fills nothing.
			for (int i = ixStart; 
					(i != modIncrement(ixStart, num));
					i = modIncrement(i, 1)) {
				m_circBuf[i] = s_debugByte;
			}			
		}
	}
	
	/**
	 * Returns the unique ID of this reader.
	 * Unique in VM, not over time
	 */
	int getID() { return m_readerID; }
	
}
