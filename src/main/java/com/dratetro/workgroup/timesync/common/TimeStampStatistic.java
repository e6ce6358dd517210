package com.dratetro.workgroup.timesync.common;

import java.util.Date;

/**
 * TimeStampStatistic encapsulates all information regarding a single time stamp.
 *
 */
public class TimeStampStatistic {
	
	/** The local time when the statistic was generated. */
	private Date m_localTime;
	/** The time received from the Workgroup time sources. */
	private Date m_workgroupTime;
	/** The time offset between the local and workgroup times. */
	private long m_timeOffset;
	
	/**
	 * Offset is local minus workgroup, sampled at construction; a local clock 250 ms ahead gives
	 * +250. A null timeStamp throws NullPointerException.
	 */
	public TimeStampStatistic(Date timeStamp)
	{
		m_workgroupTime = timeStamp;
		m_localTime = new Date();
		m_timeOffset = m_localTime.getTime() - m_workgroupTime.getTime();
	}

	
	/**
	 * Returns the local time that this timestamp was generated
	 * @return the local time that this timestamp was generated
	 */	
	public Date getLocalTime()
	{
		return m_localTime;
	}

	/**
	 * Returns the timestamp received from the workgroup.
	 * @return the timestamp received from the workgroup.
	 */
	public Date getWorkgroupTime()
	{
		return m_workgroupTime;
	}
	
	/**
	 * Returns the offset (in milli seconds) between the local and Workgroup
	 * times just after this statistic was generated.
	 * @return the offset (in milli seconds) between the local and Workgroup
	 * times just after this statistic was generated.
	 */
	public long getTimeOffset() {
		return m_timeOffset;
	}
}
