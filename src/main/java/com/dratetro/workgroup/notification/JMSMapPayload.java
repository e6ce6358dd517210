/*
 * Exposes a JMS MapMessage through the notification IMapPayload interface, reading each named
 * value straight from the message passed to the constructor and held by the superclass. Each typed
 * getter delegates to the matching MapMessage method and translates its failures: a
 * MessageFormatException becomes a NotificationFormatException naming the item and target type,
 * and any other JMSException becomes a generic NotificationException. getMapNames and itemExists
 * translate only JMSException. Type conversions and missing-name behaviour are those of the JMS
 * MapMessage contract, not decided here.
 */
package com.dratetro.workgroup.notification;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

/**
 * The NH4J {@link IMapPayload} implementation for JMS.
 * 
 */
final class JMSMapPayload extends AbstractJMSPayload<MapMessage> implements IMapPayload {
    /** Marker for Java serialization */
    private static final long serialVersionUID = 256L;
	
	/**
	 * Create a new instance of this payload using the specified JMS message to read values from.
	 * 
	 * @param jmsMessage
	 *        the JMS message
	 */
	JMSMapPayload(MapMessage jmsMessage) {
		// The message is handed to the superclass, and every getter below reads it back through
		// getMessage().
		super(jmsMessage);
	}

	
	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#getBoolean(java.lang.String)
	 */
	public boolean getBoolean(String name) throws NotificationFormatException, NotificationException {
		// MessageFormatException extends JMSException, so its catch must come first; reversing the
		// two catches would not compile, and would otherwise turn every type mismatch into a plain
		// NotificationException.
		try {
			// Under JMS rules a missing name reads as false here, because a null value is
			// converted as Boolean.valueOf(null).
			return getMessage().getBoolean(name);
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value " + name + " could not be read as a boolean", e);
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#getByte(java.lang.String)
	 */
	public byte getByte(String name) throws NotificationFormatException, NotificationException {
		try {
			// A stored String such as "7" is parsed to 7 by the JMS conversion; a String like "x"
			// raises NumberFormatException, which is unchecked and passes through both catches
			// unchanged.
			return getMessage().getByte(name);
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value " + name + " could not be read as a byte", e);
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#getBytes(java.lang.String)
	 */
	public byte[] getBytes(String name) throws NotificationFormatException, NotificationException {
		try {
			// No conversion applies to byte arrays, so any other stored type causes a
			// MessageFormatException, and a missing name returns null.
			return getMessage().getBytes(name);
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value " + name + " could not be read as a byte[]", e);
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#getChar(java.lang.String)
	 */
	public char getChar(String name) throws NotificationFormatException, NotificationException {
		try {
			// Only a stored char converts to char; for example, a stored String "a" is rejected
			// with MessageFormatException rather than taking its first character.
			return getMessage().getChar(name);
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value " + name + " could not be read as a char", e);
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#getDouble(java.lang.String)
	 */
	public double getDouble(String name) throws NotificationFormatException, NotificationException {
		try {
			return getMessage().getDouble(name);
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value " + name + " could not be read as a double", e);
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#getFloat(java.lang.String)
	 */
	public float getFloat(String name) throws NotificationFormatException, NotificationException {
		try {
			return getMessage().getFloat(name);
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value " + name + " could not be read as a float", e);
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#getInt(java.lang.String)
	 */
	public int getInt(String name) throws NotificationFormatException, NotificationException {
		try {
			// Smaller integer types widen, so a stored short 5 returns 5, while a stored long is
			// refused with MessageFormatException instead of being narrowed.
			return getMessage().getInt(name);
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value " + name + " could not be read as a int", e);
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#getLong(java.lang.String)
	 */
	public long getLong(String name) throws NotificationFormatException, NotificationException {
		try {
			// A missing name reaches Long.valueOf(null) under the JMS null rule and fails with
			// NumberFormatException rather than returning 0.
			return getMessage().getLong(name);
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value " + name + " could not be read as a long", e);
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#getMapNames()
	 */
	@SuppressWarnings("unchecked")
	public Enumeration<String> getMapNames() throws NotificationException {
		try {
			// JMS declares this Enumeration without a type argument, which is why the unchecked
			// warning is suppressed for the return.
			return getMessage().getMapNames();
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#getObject(java.lang.String)
	 */
	public Object getObject(String name) throws NotificationException {
		try {
			// Returns the boxed value as stored, for example an Integer for an int item, or null
			// when the name is absent.
			return getMessage().getObject(name);
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value " + name + " could not be read as an Object", e);
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#getShort(java.lang.String)
	 */
	public short getShort(String name) throws NotificationFormatException, NotificationException {
		try {
			return getMessage().getShort(name);
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value " + name + " could not be read as a short", e);
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#getString(java.lang.String)
	 */
	public String getString(String name) throws NotificationFormatException, NotificationException {
		try {
			// Any stored primitive converts to its String form, so an int 42 returns "42".
			return getMessage().getString(name);
		} catch (MessageFormatException e) {
			throw new NotificationFormatException("Value " + name + " could not be read as a String", e);
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.notification.IMapPayload#itemExists(java.lang.String)
	 */
	public boolean itemExists(String name) throws NotificationException {
		try {
			// Lets callers test for a name before calling a primitive getter, which cannot report
			// absence except through false or an exception.
			return getMessage().itemExists(name);
		} catch (JMSException e) {
			throw new NotificationException("Cannot read message", e);
		}
	}
}
