package com.dratetro.workgroup.notification;

/**
 * Subscription updates are special notifications delivered directly to the clients,
 * whenever a notification producer is no longer available, for instance if
 * it failed or deliberately unregistered then the clients are told.
 * These notifications are delivered in a separate thread.
 */
public class SubscriptionUpdateType
{
    // prevents instantiation other than from local code
    private SubscriptionUpdateType(String name)
    {
        // Only the constants declared below exist, so instances can be compared by reference like
        // enum values.
        m_name = name;
    }
    
    public String toString()
    {
        // Returns the human-readable name, e.g. "producer removed" for PRODUCER_UNAVAILABLE, which
        // differs from the constant's field name.
        return this.m_name;
    }
    
    // Name
    private final String m_name;

    
    //-------------------------------------------
    // Enum-like values
    //-------------------------------------------

    /**
     * Update sent if events might have been missed,
     * for all listeners for the same notification id
     */
    public static final SubscriptionUpdateType MISSED_NOTIFICATION = new SubscriptionUpdateType("notification missed");

    /**
     * Update sent if registration lease could not be renewed,
     * for all listeners for the same notification id
     */
    public static final SubscriptionUpdateType LEASE_RENEWAL_FAILED = new SubscriptionUpdateType("lease renewal failed");

    /**
     * Update sent if a new producer becomes available, after having been removed,
     * for all listeners for the same notification id
     */
    public static final SubscriptionUpdateType PRODUCER_AVAILABLE = new SubscriptionUpdateType("producer added");

    /**
     * Update sent if a producer no longer available,
     * for all listeners for the same notification id
     */
    public static final SubscriptionUpdateType PRODUCER_UNAVAILABLE = new SubscriptionUpdateType("producer removed");
    
}
