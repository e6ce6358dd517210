/*
 * Holds one message as public fields: a primary key, body and property maps, and the publish time
 * and publisher as longs. Origin, priority and receive date are not fields; each call reads them
 * from the properties map. clone gives the copy its own deep-copied maps.
 */
package prisato.messaging;

import flux.messaging.Message;

import prisato.util.ObjectCloner;
import prisato.variables.CaseInsensitiveStringMap;

import java.util.Date;
import java.util.Map;

/**
 * Implementation of 'Message' interface.
 */

public class MessageImpl implements Message, Cloneable {

	public static final int DEFAULT_PRIORITY = 10;

	public long PK;
	public Map body = new CaseInsensitiveStringMap();
	public Map properties = new CaseInsensitiveStringMap();
	public long publish_date;
	public long publisher;

	public Map getMessageBody() {
		return body;
	}

	public Map getMessageProperties() {
		return properties;
	}

	public String getMessageOrigin() {
		return (String) properties.get("MESSAGE_ORIGIN");
	}

	public int getPriority() {
		// The stored value must be an Integer; a value of any other type throws ClassCastException
		// here.
		Integer result = (Integer) properties.get("PRIORITY");
		// Returns DEFAULT_PRIORITY when no PRIORITY property is set.
		return result == null ? DEFAULT_PRIORITY : result.intValue();
	}

	public Date getPublishDate() {
		return new Date(publish_date);
	}

	public Date getReceiveDate() {
		// RECEIVE_DATE may be stored either as a Date or as a Long of milliseconds; for example,
		// 0L gives the start of the epoch. Any other type throws ClassCastException.
		Object value = properties.get("RECEIVE_DATE");
		if (value == null) {
			return null;
		} else if (value instanceof Date) {
			return (Date) value;
		} else {
			return new Date(((Long) value).longValue());
		}
	}

	public Object clone() throws CloneNotSupportedException {
		// super.clone copies PK, publish_date and publisher but shares the maps. Replacing the
		// maps with deep copies stops later edits to the clone's maps from reaching this message.
		MessageImpl clone = (MessageImpl) super.clone();
		clone.body = (Map) ObjectCloner.cloneDeeply(body);
		clone.properties = (Map) ObjectCloner.cloneDeeply(properties);
		return clone;
	}

}
