package com.dratetro.workgroup.redundancy.election;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

// Typesafe enumeration; readResolve keeps each value unique across serialization so instances can be compared by identity.
public class ElectionState implements Serializable
{
	private static final long serialVersionUID = 0;
	
	// Do Not move this above any of the declarations immediately below.  This map is used in the initialization logic that follows. 
	private static final Map s_values = new HashMap();
	// Do not move this above any of the declarations immediately below.  This maps is used in the initialization logic that follows.
	private static final Map s_names = new HashMap();
	
	public static final int STARTING_VALUE = 0;
	/**
	 * The constructor writes into s_values and s_names, so the maps must be declared above the
	 * constants or they will still be null here.
	 */
	public static final ElectionState STARTING = new ElectionState("STARTING", STARTING_VALUE);
	public static final int CANDIDATE_VALUE = 1;
	public static final ElectionState CANDIDATE = new ElectionState("CANDIDATE", CANDIDATE_VALUE);
	public static final int PRIMARY_VALUE = 2;
	public static final ElectionState PRIMARY = new ElectionState("PRIMARY", PRIMARY_VALUE);
	public static final int POLLING_VALUE = 3;
	public static final ElectionState POLLING = new ElectionState("POLLING", POLLING_VALUE);
	public static final int VOTING_VALUE = 4;
	public static final ElectionState VOTING = new ElectionState("VOTING", VOTING_VALUE);
	
	public String toString() { return ((String) s_names.get(new Integer(m_value))); }
	
	public int getValue() { return m_value; }
	
	private final int m_value;
	private ElectionState(String name, int value)
	{
		m_value = value;
		s_values.put(new Integer(m_value), this);
		s_names.put(new Integer(m_value), name);
	}
	
	/**
	 * This swaps a deserialized copy for the one registered instance, so == comparisons still hold
	 * across serialization. An unregistered value throws InvalidObjectException.
	 */
	Object readResolve() throws ObjectStreamException
	{
		Integer index = new Integer(m_value);
		if (null == s_values.get(index)) throw new InvalidObjectException("Invalid ElectionState object");
		return s_values.get(index);
	}	
}
