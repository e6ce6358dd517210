package com.dratetro.workgroup.notification;

/**
 * Describes a change in the interest level for a specific topic, and optionally filter.
 * Also identifies the consumer (connection) for which interest level has changed.
 */
public final class InterestEvent
{
    /**
	 * Describes the interested-state of this consumer
	 */
    private final boolean m_interested;

    /**
	 * identifies the consumer (connection) to which this interest applies.
	 */
	private final Object m_connectionID;

    /**
	 * set of topics for which interest has changed.
	 */
    private final Class<?>[] m_topics;
    
    /**
     * set of filters for which interest has changed, aligned with topics.
     */
    private final NotificationFilter[] m_filters;

	/**
	 * Primary constructor.  The topics and filters arrays are cloned;
	 * <code>null</code> arrays are replaced by empty ones.
	 * @param interested
	 * @param connectionID
	 * @param topics
	 * @param filters
	 */
	public InterestEvent(final boolean interested,
			final Object connectionID,
			final Class<?>[] topics, final NotificationFilter[] filters)
	{
        m_interested = interested;
        m_connectionID = connectionID;
        // Cloning here and in the getters keeps the event immutable, so changes to the caller's
        // array never reach it.
        m_topics = topics == null ? new Class[] {} : topics.clone();
        // Topics and filters are aligned by index, but their lengths are never checked against
        // each other.
        m_filters = filters == null ? new NotificationFilter[] {} : filters.clone();
	}

    /**
	 * @return whether the consumer is interested
	 */
    public boolean isInterested()
    {
        return m_interested;
    }

    /**
	 * @return the identifier of the consumer (connection)
	 */
	public Object getConnectionID()
	{
        return m_connectionID;
	}

    /**
	 * @return the topics of interest
	 */
    public Class<?>[] getTopics()
    {
        // Each call returns a new copy, so callers cannot change the stored topics.
        return m_topics.clone();
    }

    /**
     * @return the filters of interest, aligned with topics
     */
    public NotificationFilter[] getFilters()
    {
        return m_filters.clone();
    }

}
