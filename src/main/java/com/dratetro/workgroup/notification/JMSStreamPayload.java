/*
 * Wraps a JMS StreamMessage as a stream payload whose typed read methods each delegate to the
 * message and translate its exceptions. Each read consumes the next value, so callers must read
 * values back in the order and types in which they were written. Every method maps
 * MessageEOFException to NotificationEOFException, MessageFormatException to
 * NotificationFormatException, and any other JMSException to NotificationException.
 */
package com.dratetro.workgroup.notification;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

final class JMSStreamPayload extends AbstractJMSPayload<StreamMessage> implements IStreamPayload {

	private static final long serialVersionUID = 256L;

	
	public JMSStreamPayload(StreamMessage jmsMessage) {
		super(jmsMessage);
	}


	public boolean readBoolean() throws NotificationEOFException, NotificationFormatException, NotificationException {

		// MessageEOFException and MessageFormatException both extend JMSException, so they must be
		// caught before the general clause; otherwise the compiler rejects the later catches as
		// unreachable.
		try {
			
			return getMessage().readBoolean();
			
		} catch (MessageEOFException e) {
			// Reached when no values remain, for example a third readBoolean on a message that
			// holds two values.
			throw new NotificationEOFException("Attempted to read past the end of the payload data", e);
			
		} catch (MessageFormatException e) {
			// Raised when the next value cannot be converted to boolean under the JMS
			// StreamMessage conversion rules: a written String such as "true" converts, a written
			// int does not.
			throw new NotificationFormatException("Value could not be read as a boolean", e);
			
		} catch (JMSException e) {			
			throw new NotificationException("Cannot read message", e);
		}		
	}


	public byte readByte() throws NotificationEOFException, NotificationFormatException, NotificationException {

		try {
			
			return getMessage().readByte();
			
		} catch (MessageEOFException e) {
			throw new NotificationEOFException("Attempted to read past the end of the payload data", e);
			
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value could not be read as a byte", e);
			
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}			
	}


	/**
	 * Copies the next byte-array field into value and returns the count copied. Under the JMS
	 * StreamMessage contract, a field longer than value needs repeated calls, and -1 signals that
	 * the field is used up.
	 */
	public int readBytes(byte[] value) throws NotificationEOFException, NotificationFormatException, NotificationException {

		try {
			
			return getMessage().readBytes(value);
			
		} catch (MessageEOFException e) {
			throw new NotificationEOFException("Attempted to read past the end of the payload data", e);
			
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value could not be read as a byte[]", e);
			
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}	
	}


	/**
	 * Under the JMS conversion rules a char can only be read from a value written as a char, so
	 * any other written type leads to NotificationFormatException.
	 */
	public char readChar() throws NotificationEOFException, NotificationFormatException, NotificationException {

		try {
			
			return getMessage().readChar();
			
		} catch (MessageEOFException e) {
			throw new NotificationEOFException("Attempted to read past the end of the payload data", e);
			
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value could not be read as a char", e);
			
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}	

	}


	/**
	 * A value written as a float is widened on read, so a written 1.5f reads as 1.5.
	 */
	public double readDouble() throws NotificationEOFException, NotificationFormatException, NotificationException {

		try {
			
			return getMessage().readDouble();
			
		} catch (MessageEOFException e) {
			throw new NotificationEOFException("Attempted to read past the end of the payload data", e);
			
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value could not be read as a double", e);
			
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}	
	}


	public float readFloat() throws NotificationEOFException, NotificationFormatException, NotificationException {

		try {
			
			return getMessage().readFloat();
			
		} catch (MessageEOFException e) {
			throw new NotificationEOFException("Attempted to read past the end of the payload data", e);
			
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value could not be read as a float", e);
			
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}


	/**
	 * Accepts values written as byte, short or int, which are widened; a value written as a long
	 * cannot be narrowed and gives NotificationFormatException.
	 */
	public int readInt() throws NotificationEOFException, NotificationFormatException, NotificationException {

		try {
			
			return getMessage().readInt();
			
		} catch (MessageEOFException e) {
			throw new NotificationEOFException("Attempted to read past the end of the payload data", e);
			
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value could not be read as a int", e);
			
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}


	/**
	 * Accepts byte, short, int and long values, widened as needed, so a written short 7 reads as
	 * 7L.
	 */
	public long readLong() throws NotificationEOFException, NotificationFormatException, NotificationException {

		try {
			
			return getMessage().readLong();
			
		} catch (MessageEOFException e) {
			throw new NotificationEOFException("Attempted to read past the end of the payload data", e);
			
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value could not be read as a long", e);
			
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}


	/**
	 * Returns the next value in boxed form, for example an Integer for a written int, or a byte[]
	 * for a byte-array field.
	 */
	public Object readObject() throws NotificationEOFException, NotificationFormatException, NotificationException {

		try {
			
			return getMessage().readObject();
			
		} catch (MessageEOFException e) {
			throw new NotificationEOFException("Attempted to read past the end of the payload data", e);
			
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value could not be read as an Object", e);
			
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}


	public short readShort() throws NotificationEOFException, NotificationFormatException, NotificationException {

		try {
			
			return getMessage().readShort();
			
		} catch (MessageEOFException e) {
			throw new NotificationEOFException("Attempted to read past the end of the payload data", e);
			
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value could not be read as a short", e);
			
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}


	/**
	 * Any primitive value converts to its String form, so a written int 5 reads as "5"; a
	 * byte-array field does not convert and gives NotificationFormatException.
	 */
	public String readString() throws NotificationEOFException, NotificationFormatException, NotificationException {

		try {
			
			return getMessage().readString();
			
		} catch (MessageEOFException e) {
			throw new NotificationEOFException("Attempted to read past the end of the payload data", e);
			
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value could not be read as a String", e);
			
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

}
