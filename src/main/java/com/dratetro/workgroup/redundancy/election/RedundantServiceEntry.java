package com.dratetro.workgroup.redundancy.election;

import net.jini.entry.AbstractEntry;

/**
 * Each citizen in the PEPServiceNation is registered under an instance of this
 * Entry class.
 */
public class RedundantServiceEntry extends AbstractEntry
{
	private static final long serialVersionUID = 256;

	// Entry fields must be objects, so all primitive type member data is wrapped.

	public String m_nation;
	public Long m_startTime;
	public Boolean m_isPrimary;
	public Long m_electionTime;
	public Integer m_weight;

	public String toString()
	{
		final StringBuilder buf = new StringBuilder();

		buf.append(getClass().getSimpleName());
		buf.append("(");
		buf.append("Nation=");
		buf.append(m_nation);
		buf.append(" Status=");
		buf.append(m_isPrimary == null ? "Unknown" : (m_isPrimary.booleanValue() ? "Primary" : "Member"));
		buf.append(" Weight=");
		buf.append(m_weight);
		buf.append(" StartTime=");
		buf.append(m_startTime);
		buf.append(" ElectionTime=");
		buf.append(m_electionTime);
		buf.append(")");

		return buf.toString();
	}

	/**
	 * A convenience to simply return the weight of this redundancy entry.
	 * If the entry has not been assigned a weight, the weight will be 0.
	 * 
	 * @return redundancy weight
	 */
	public int getWeight()
	{
		// A null weight counts as 0, so a blank entry never outranks an entry with a weight.
		return m_weight == null ? 0 : m_weight.intValue();
	}	

	/**
	 * A convenience to simply return the start time of this redundancy entry.
	 * If the entry has not been assigned a start time, the start time will be 0.
	 * 
	 * @return start time
	 */
	public long getStartTime()
	{
		return m_startTime == null ? 0 : m_startTime.longValue();
	}

	/**
	 * A convenience to simply return the election time of this redundancy entry.
	 * If the entry has not been assigned an election time, the election time will be 0.
	 * 
	 * @return election time
	 */
	public long getElectionTime()
	{
		return m_electionTime == null ? 0 : m_electionTime.longValue();
	}

	/**
	 * A convenience to simply return whether this entry has become primary.
	 * 
	 * @return <code>true</code> if this entry has become primary, false otherwise.
	 */
	public boolean isPrimary()
	{
		return m_isPrimary != null && m_isPrimary.booleanValue();
	}
	
	/**
	 * Two redundancy entries are defined as equal if all their fields are exactly the same.
	 */
	public boolean equals(Object obj)
	{
		// Fields are compared null-safely. Two fields that are both null count as equal, while
		// null against a value does not.
		if (this == obj) return true;
		if (obj instanceof RedundantServiceEntry) 
		{
			RedundantServiceEntry that = (RedundantServiceEntry)obj;
			if (this.m_nation == null && that.m_nation != null) return false;
			if (this.m_nation != null && !this.m_nation.equals(that.m_nation)) return false;
			if (this.m_startTime == null && that.m_startTime != null) return false;
			if (this.m_startTime != null && !this.m_startTime.equals(that.m_startTime)) return false;
			if (this.m_isPrimary == null && that.m_isPrimary != null) return false;
			if (this.m_isPrimary != null && !this.m_isPrimary.equals(that.m_isPrimary)) return false;
			if (this.m_electionTime == null && that.m_electionTime != null) return false;
			if (this.m_electionTime != null && !this.m_electionTime.equals(that.m_electionTime)) return false;
			if (this.m_weight == null && that.m_weight != null) return false;
			if (this.m_weight != null && !this.m_weight.equals(that.m_weight)) return false;
			return true;
		}
		else return false;
	}

	/**
	 * Generate a hashcode that is consistent with <code>equals</code>
	 */
	public int hashCode()
	{
		// Null fields are skipped, which keeps the hash consistent with equals, because equal
		// entries have nulls in the same fields.
		int hashcode = 17;
		if (this.m_nation != null)
			hashcode = 37 * hashcode + this.m_nation.hashCode();	
		if (this.m_startTime != null)
			hashcode = 37 * hashcode + this.m_startTime.hashCode();	
		if (this.m_isPrimary != null)
			hashcode = 37 * hashcode + this.m_isPrimary.hashCode();	
		if (this.m_electionTime != null)
			hashcode = 37 * hashcode + this.m_electionTime.hashCode();	
		if (this.m_weight != null)
			hashcode = 37 * hashcode + this.m_weight.hashCode();
		return hashcode;
	}

	public RedundantServiceEntry()
	{
		// NO-OP
	}

	/**
	 * Copy Constructor.  
	 * All values are automatically wrapped and boxed,
	 * so we can copy the objects directly.
	 * 
	 * @param other Create a copy of the RedundantServiceEntry
	 */
	public RedundantServiceEntry(RedundantServiceEntry other)
	{
		// Shares the boxed field objects with the original. Because the wrapper types are
		// immutable, the copy does not change when the original does.
		this.m_nation = other.m_nation;
		this.m_startTime = other.m_startTime;
		this.m_isPrimary = other.m_isPrimary;
		this.m_electionTime = other.m_electionTime;
		this.m_weight = other.m_weight;
	}

	/**
	 * Factory constructor to create the basic 'template' matcher for this Entry.
	 * 
	 * @param nation The 'Nation' name that this basic template matches on (i.e. the Redundancy Set Name).
	 */
	public RedundantServiceEntry(String nation)
	{
		// Nulls act as wildcards in a Jini template match, so this entry matches every member of
		// the named set.
		m_nation = nation;
		m_startTime = null;
		m_isPrimary = null;
		m_electionTime = null;
		m_weight = null;
	}

	/**
	 * Factory constructor to create the RedundantServiceEntry that is used to register the service.
	 * 
	 * @param nation  The 'Nation' name that this basic template matches on (i.e. the Redundancy Set Name).
	 * @param weight  The weight of this service within the set.
	 */
	public RedundantServiceEntry(String nation, int weight)
	{
		m_nation = nation;
		// Autoboxing wraps the values here; the election time is left null until a later election
		// fills it in.
		m_startTime = System.currentTimeMillis();
		m_isPrimary = false;
		m_weight = weight;
	}

	/**
	 * Factory constructor to create a RedundantService Entry that is used to 'store' the set.
	 * 
	 * @param nation  The 'Nation' name that this basic template matches on (i.e. the Redundancy Set Name).
	 * @param weight  The weight of this service within the set.
	 * @param startTime Time that this service started.
	 * @param isPrimary true if this service is Primary, false otherwise.
	 */
	public RedundantServiceEntry(String nation, int weight, long startTime, boolean isPrimary)
	{
		m_nation = nation;
		m_startTime = startTime;
		m_isPrimary = isPrimary;
		// When the Entry is initially created, initialize to m_startTime.
		m_electionTime = m_startTime;
		m_weight = weight;
	}
}
