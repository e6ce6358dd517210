package com.dratetro.workgroup.timesync.common;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * TimeProducerStatistics contains all the required data structures 
 * for maintaining a list of time stamp statistics for different provider
 * of workgroup time.
 * 
 *
 */
public class TimeProducerStatistics {

	/**
	 * Reference to the current time producer.
	 */
	private Object m_producer = null;
	
	/** The most recent time a statistic was added. */
	private Date m_mostRecentUpdate = null;
	/**
	 * List of all the timeStamp statistics for the producer.
	 */
	private List<TimeStampStatistic> m_timeStamps = null;
	/**
	 * The number of samples to maintain.
	 */
    private static final int MAX_TIMESTAMP_SAMPLES = 10;
	
	
	/**
	 * Default constructor.
	 */
	public TimeProducerStatistics() {
		// Initial capacity matches the sample cap, since the list never holds more than that after
		// an add.
		m_timeStamps = new Vector<TimeStampStatistic>(MAX_TIMESTAMP_SAMPLES);
	}
	
	/**
	 * Construct an instance with the provided producer reference.
	 * @param producerSource the time producer reference.
	 */
	public TimeProducerStatistics(Object producerSource) {
		m_timeStamps = new Vector<TimeStampStatistic>(MAX_TIMESTAMP_SAMPLES);
		m_producer = producerSource;
	}

	/**
	 * Returns the producer this statistics instance represents
	 * @return The producer this statistics instance represents
	 */
	public Object getProducer() {
		return m_producer;
	}
	
	/**
	 * Returns the list of time stamps for this producer
	 * @return the list of time stamps for this producer
	 */
	public synchronized List getTimeStamps() {
		// Returns the live synchronized Vector, not a copy; iterating it while add runs elsewhere
		// needs the caller to lock it.
		return m_timeStamps;
	}
	

	/**
	 * Returns the most recent time that the statistics were updated
	 * @return the most recent time that the statistics were updated
	 */
	public synchronized Date getMostRecentUpdate() {
		return m_mostRecentUpdate;
	}	
	
	/**
	 * Add a time stamp to the statistics 
	 * @param timeStamp the time stamp to add
	 */
	public synchronized void add(Date timeStamp) throws IllegalArgumentException
	{
		// Order matters: the sample goes in first, then the update time is stamped, both under
		// this object's lock.
		addTimeStampToTimeStampList(timeStamp);
		statisticsUpdated();		
	}

	/**
	 * Adds a single timeStamp to the list of time stamps for this producer. 
	 * @param timeStamp the time stamp to add
	 */
	private synchronized void addTimeStampToTimeStampList(Date timeStamp)
	{
		// A null timeStamp fails inside TimeStampStatistic with a NullPointerException, before
		// anything is added.
		m_timeStamps.add(new TimeStampStatistic(timeStamp));
		// If we have hit the max number of stored samples, remove the oldest one.
		while (m_timeStamps.size() > MAX_TIMESTAMP_SAMPLES) 
		{
			m_timeStamps.remove(0);
		}		
	}
	
	/**
	 * Called whenever a time is added to the time stamp statistics.
	 * Updates the mostRecentUpdate time.
	 */
	private synchronized void statisticsUpdated()
	{
		m_mostRecentUpdate = new Date();
	}	
}
