/*
 * Adapts a JMS BytesMessage to IBytesPayload so consumers read byte payloads without handling JMS
 * types. Every method passes straight through to the message kept by the base class via
 * getMessage() and converts failures: MessageEOFException becomes NotificationEOFException, and
 * any other JMSException becomes NotificationException with the original as cause. The reads share
 * the message's single read position, so they must be called in the order and with the types the
 * body was written with; each call moves past the bytes it consumed.
 */
package com.dratetro.workgroup.notification;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;

/**
 * Wrapper class for a BytesMessage that implements the native notification
 * payload interface.<br>
 * Sole purpose is to impose a common methodology for association of a
 * producer's knowledge about a notification with the consumer's
 * unmarshalling of object payloads.
 */
final class JMSBytesPayload extends AbstractJMSPayload<BytesMessage> implements IBytesPayload
{
	/**
	 * Fixed serialization version; changing it makes formerly serialized instances incompatible.
	 */
	private static final long serialVersionUID = 256L;
	
	/** 
	 * Constructor that retains a reference to the message that is
	 * to be delvered via this mechanism.
	 * @param jmsMessage The message payload that is being used
	 */
	JMSBytesPayload(final BytesMessage jmsMessage)
	{
		// The base class keeps this message; every method below reaches it only through
		// getMessage().
		super(jmsMessage);
	}

	/**
	 * @return the size of the message body.
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public long getBodyLength() throws NotificationException 
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			// Reports the whole body size, not what remains, so the value does not shrink as reads
			// advance; a message not yet in read-only mode fails here with a JMSException.
			return getMessage().getBodyLength();
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return a boolean.
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public boolean readBoolean() throws NotificationEOFException,
								        NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			return getMessage().readBoolean();			
		}
		catch(final MessageEOFException me)
		{
			// MessageEOFException is a subclass of JMSException, so this narrower handler has to
			// come before the general one; in the other order the compiler rejects it as
			// unreachable.
			throw new NotificationEOFException("Attempted to read past the end of the payload data",me);
		}
		catch(final JMSException jmse)
		{
			// Any other JMS failure, for example reading while the message is still write-only,
			// surfaces as NotificationException with the JMS exception as its cause.
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return a byte.
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public byte readByte() throws NotificationEOFException,
							   	  NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			// Returns a signed value from -128 to 127; use readUnsignedByte for 0 to 255.
			return getMessage().readByte();			
		}
		catch(final MessageEOFException me)
		{
			throw new NotificationEOFException("Attempted to read past the end of the payload data",me);
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @param value
	 * @param length
	 * Read value into byte buffer.
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public int readBytes(final byte value[], final int length)
	throws NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			// Reads at most length bytes into the front of value and returns the count read, or -1
			// once no bytes remain; there is no MessageEOFException handler because the end of
			// data shows up as -1.
			return getMessage().readBytes(value, length);			
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return the number of bytes read.
	 * @param value
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public int readBytes(final byte value[])
	throws NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			// Fills as much of value as the remaining data allows: with 10 bytes left and a 4-byte
			// array, successive calls return 4, 4, 2 and then -1, each continuing where the last
			// stopped.
			return getMessage().readBytes(value);			
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return a char.
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public char readChar() throws NotificationEOFException,
								  NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			// Consumes two bytes, the size of a Java char.
			return getMessage().readChar();			
		}
		catch(final MessageEOFException me)
		{
			throw new NotificationEOFException("Attempted to read past the end of the payload data",me);
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return a double.
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public double readDouble() throws NotificationEOFException,
							   		  NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			// Consumes eight bytes; a body holding only a four-byte float fails here with
			// NotificationEOFException.
			return getMessage().readDouble();			
		}
		catch(final MessageEOFException me)
		{
			throw new NotificationEOFException("Attempted to read past the end of the payload data",me);
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return a float.
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public float readFloat() throws NotificationEOFException,
								    NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			return getMessage().readFloat();			
		}
		catch(final MessageEOFException me)
		{
			throw new NotificationEOFException("Attempted to read past the end of the payload data",me);
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return an int.
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public int readInt() throws NotificationEOFException,
								   NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			// Consumes four bytes: a 6-byte body allows one readInt, after which a second readInt
			// meets the end and raises NotificationEOFException.
			return getMessage().readInt();			
		}
		catch(final MessageEOFException me)
		{
			throw new NotificationEOFException("Attempted to read past the end of the payload data",me);
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return a long.
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public long readLong() throws NotificationEOFException,
			   				      NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	{
		try
		{
			return getMessage().readLong();			
		}
		catch(final MessageEOFException me)
		{
			throw new NotificationEOFException("Attempted to read past the end of the payload data",me);
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return a short.
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public short readShort() throws NotificationEOFException,
							    	NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			return getMessage().readShort();			
		}
		catch(final MessageEOFException me)
		{
			throw new NotificationEOFException("Attempted to read past the end of the payload data",me);
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return an unsigned byte.
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public int readUnsignedByte() throws NotificationEOFException,
									     NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			// Widens the byte without sign, so a stored 0xFF comes back as 255 here but as -1 from
			// readByte; the int result is needed because 255 does not fit in a byte.
			return getMessage().readUnsignedByte();			
		}
		catch(final MessageEOFException me)
		{
			throw new NotificationEOFException("Attempted to read past the end of the payload data",me);
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return an unsigned short.
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public int readUnsignedShort() throws NotificationEOFException,
							  		      NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			// Same widening for two bytes: 0xFFFF reads as 65535 here and as -1 from readShort.
			return getMessage().readUnsignedShort();			
		}
		catch(final MessageEOFException me)
		{
			throw new NotificationEOFException("Attempted to read past the end of the payload data",me);
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return a UTF8 encoded string.
	 * @throws NotificationException
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	public String readUTF() throws NotificationEOFException,
								   NotificationException
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	{
		try
		{
			// Expects a string encoded in the modified UTF-8 form that BytesMessage.writeUTF
			// produces.
			return getMessage().readUTF();			
		}
		catch(final MessageEOFException me)
		{
			throw new NotificationEOFException("Attempted to read past the end of the payload data",me);
		}
		catch(final JMSException jmse)
		{
			throw new NotificationException("Cannot read message",jmse);
		}
	}

	/**
	 * @return a textual summary of the identifying content
	 */
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	protected String toStringDetails()
	//- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	{
		long nLength = 0;
		try
		{
			nLength = getMessage().getBodyLength();
		}
		catch (final JMSException e)
		{
			// -1 stands for a length that could not be read, such as when the message is not in
			// read-only mode, so a JMS failure does not escape from building the text.
			nLength = -1;
		}
		
		// Appends the length to the base class details: a readable 12-byte body adds ,length=12
		// and an unreadable one ,length=-1.
		return super.toStringDetails()
				+ ",length=" + nLength;
	}
}
