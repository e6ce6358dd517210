package com.dratetro.workgroup.redundancy.election;

import net.jini.entry.AbstractEntry;

/**
 * Each citizen in the PEPServiceNation is registered under an instance of this
 * Entry class.
 * 
 * @deprecated Use {@link RedundantServiceEntry} in the com.dratetro.workgroup.redundancy.* package
 * 
 */
@Deprecated
public class PEPServiceEntry extends AbstractEntry
{
	private static final long serialVersionUID = 1;

	// Entry fields must be objects, so all primitive type member data is wrapped.
	
	// caching this value to avoid allocating it over and over
	private static Boolean NOT_PRESIDENT = new Boolean(false);

	public String m_nation;
	public Long m_startTime;
	public Boolean m_isPresident;
	public Long m_electionTime;
	public Integer m_weight;

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Nation=");
		buf.append(m_nation);
		buf.append(" Status=");
		buf.append(m_isPresident == null ? "unknown" : (m_isPresident.booleanValue() ? "president" : "citizen"));
		buf.append(" Weight=");
		buf.append(m_weight);
		buf.append(" StartTime=");
		buf.append(m_startTime);
		buf.append(" ElectionTime=");
		buf.append(m_electionTime);
		return buf.toString();
	}

	public PEPServiceEntry()
	{
		// NO-OP
	}

	/**
	 * All fields except the nation stay null, so a lookup using this entry matches on nation
	 * alone.
	 */
	public PEPServiceEntry(String nation)
	{
		m_nation = nation;
		m_startTime = null;
		m_isPresident = null;
		m_electionTime = null;
		m_weight = null;
	}

	public PEPServiceEntry(String nation, int weight)
	{
		m_nation = nation;
		// The election time is left null here; only the four-argument constructor sets it.
		m_startTime = new Long(System.currentTimeMillis());
		m_isPresident = NOT_PRESIDENT;
		m_weight = new Integer(weight);
	}

	public PEPServiceEntry(String nation, int weight, long startTime, boolean isPresident)
	{
		m_nation = nation;
		m_startTime = new Long(startTime);
		m_isPresident = new Boolean(isPresident);
		// Since we are initializing both startTime and electionTime to the same
		// value, there is no point in creating a new Long object for m_electionTime, we can just
		// use the value for m_startTime.
		m_electionTime = m_startTime;
		m_weight = new Integer(weight);
	}
}
