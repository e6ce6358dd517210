package com.dratetro.workgroup.remoting.command.client;

public class RemoteServiceEvent extends ServiceEvent
{
    private static final long serialVersionUID = -7471881588920747910L;

	/**
	 * Integer value indicating the SERVICE_AVAILABLE state.
	 */
	public static final int SERVICE_AVAILABLE = 1;

	/**
	 * Integer value indicating the SERVICE_UNAVAILABLE state.
	 */
	public static final int SERVICE_UNAVAILABLE = 2;

	/**
	 * Integer value indicating the SERVICE_CHANGED state.
	 */
	public static final int SERVICE_CHANGED = 3;

	/**
	 * Integer value indicating the PRODUCER_AVAILABLE state.
	 */
	public static final int PRODUCER_AVAILABLE = 4;

	/**
	 * Integer value indicating the PRODUCER_UNAVAILABLE state.
	 */
	public static final int PRODUCER_UNAVAILABLE = 5;

	/**
	 * Type of the change in the service that has happened.
	 */
	private int m_eventType;

	/**
	 * eventType is not validated, so any int is accepted.
	 */
	public RemoteServiceEvent(Object source, int eventType)
    {
        super(source);

        m_eventType = eventType;
    }

    /**
     * Access the service state that has changed to trigger this event.
     *
     * @return the service state that has changed.
     */
    public int getServiceStateChange()
    {
    	return m_eventType;
    }
}
