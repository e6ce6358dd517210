package com.dratetro.workgroup.redundancy.election;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

// Typesafe enumeration; readResolve keeps each value unique across serialization so instances can be compared by identity.
public class ElectionResult implements Serializable
{
	private static final long serialVersionUID = 0;
	
	// Do Not move this above any of the declarations immediately below.  This map is used in the initialization logic that follows. 
	private static final Map s_values = new HashMap();
	// Do not move this above any of the declarations immediately below.  This maps is used in the initialization logic that follows.
	private static final Map s_names = new HashMap();
	
	
	public static final int CANDIDATE_LOST_VALUE = 0;
	/**
	 * Each value registers itself in the maps inside its constructor, so the maps must already be
	 * initialized at this point.
	 */
	public static final ElectionResult CANDIDATE_LOST = new ElectionResult("CANDIDATE_LOST", CANDIDATE_LOST_VALUE);
	public static final int CANDIDATE_WON_VALUE = 1;
	public static final ElectionResult CANDIDATE_WON = new ElectionResult("CANDIDATE_WON", CANDIDATE_WON_VALUE);
	public static final int PRIMARY_LOST_VALUE = 2;
	public static final ElectionResult PRIMARY_LOST = new ElectionResult("PRIMARY_LOST", PRIMARY_LOST_VALUE);
	public static final int PRIMARY_WON_VALUE = 3;
	public static final ElectionResult PRIMARY_WON = new ElectionResult("PRIMARY_WON", PRIMARY_WON_VALUE);
	
	/**
	 * Returns null only if the value was never registered, which cannot happen for the constants
	 * declared here.
	 */
	public String toString() { return ((String) s_names.get(new Integer(m_value))); }
	
	public int getValue() { return m_value; }
	
	private final int m_value;
	private ElectionResult(String name, int value)
	{
		m_value = value;
		s_values.put(new Integer(m_value), this);
		s_names.put(new Integer(m_value), name);
	}
	
	/**
	 * Deserialization creates a new copy; returning the registered instance keeps identity
	 * comparison with == working. An unknown value is rejected.
	 */
	Object readResolve() throws ObjectStreamException
	{
		Integer index = new Integer(m_value);
		if (null == s_values.get(index)) throw new InvalidObjectException("Invalid ElectionResult object");
		return s_values.get(index);
	}
}
