package com.dratetro.workgroup.redundancy.election;

import java.io.Serializable;
import java.util.Date;

import net.jini.core.lookup.ServiceID;

/**
 * Encapsulates a redundancy event delivered from the Redundancy Manager to the client.
 * Provides the service's UUID, as well as the elections state (not involvement)
 * and the Redundancy Entry.
 * 
 */
public final class RedundancyEvent implements Serializable
{
	private static final long serialVersionUID = 256;

	/**
	 * Construct the redundancy event
	 * 
	 * @param serviceID The service UUID for the redundant service.
	 * @param state     The state that the redundant service participated in the election.
	 * @param entry     The Redundancy Entry that contains details about the winner of the election.
	 */
	public RedundancyEvent(ServiceID serviceID, ElectionState state, RedundantServiceEntry entry)
	{
		m_serviceID = serviceID;
		m_state = state;
		m_entry = entry;

		// The time is taken when the event is constructed, not when it is delivered.
		m_creationTime = System.currentTimeMillis();
	}

	/**
	 * Return the Jini Service UUID of the elected service (may be ourselves)
	 */
	public final ServiceID getServiceID()
	{
		return (m_serviceID);
	}

	/**
	 * Return our local election state
	 */
	public ElectionState getState()
	{
		return (m_state);
	}

	/**
	 * Return the elected redundancy entry object.
	 */
	public RedundantServiceEntry getEntry()
	{
		return (m_entry);
	}

	/**
	 * Return the time the event was created (in milliseconds since Jan 01, 1970)
	 */
	public long getCreationTime()
	{
		return (m_creationTime);
	}

	public final String toString()
	{
		// Fails with a NullPointerException if the event was created with a null entry.
		return "ServiceID: " + m_serviceID + ", " +
				"State: " + m_state + ", " +
				"Is Primary: " + m_entry.m_isPrimary + ", " + 
				"Entry: " + m_entry + ", " +
				"Creation time:" + m_creationTime + "(" + new Date(m_creationTime) + ")";
	}

	/**
	 * All fields are final and set only in the constructor; only the entry object itself can still
	 * change after construction.
	 */
	private final ServiceID m_serviceID;
	private final ElectionState m_state;
	private final RedundantServiceEntry m_entry;
	private final long m_creationTime;
}
