package com.dratetro.workgroup.setup;

/**
 * A set of flags indicating what capabilities are enabled for a particular Work Group process.
 * <p>
 */
public class WorkgroupCapability {

    /*
     * Capability flag constants used to describe what features of the Work Group framework are enabled.
     */
    public static final long CAPABILITY_REMOTE_LOGGING = 1L;
    /**
     * Flags are distinct bits so that they can be combined with "|"; a new flag must use the next
     * free power of two.
     */
    public static final long CAPABILITY_HEALTH = 2L;

    
    /*
     * Capability flag set used to describe a daemon process.
     * 
     */
    private static final long CAPABILITIES_DAEMON = CAPABILITY_REMOTE_LOGGING | CAPABILITY_HEALTH;
    
    /*
     * Capability flag set used to describe a application process.
     */
    private static final long CAPABILITIES_APPLICATION = CAPABILITY_REMOTE_LOGGING;

    /**
     * the "none" capability.
     */
    public static final WorkgroupCapability NONE = new WorkgroupCapability( 0L );
    
    /**
     * the "daemon" capability.
     */
    public static final WorkgroupCapability DAEMON = new WorkgroupCapability( CAPABILITIES_DAEMON );            

    /**
     * the "application" capability.
     */
    public static final WorkgroupCapability APPLICATION = new WorkgroupCapability( CAPABILITIES_APPLICATION );            

    /**
     * Holds the set of enabled capability bits; zero means no capabilities.
     */
    private long m_capabilities;

    /**
     * construction from an encoded capability value.
     */
    public WorkgroupCapability( long capabilities )
    {
        m_capabilities = capabilities;
    }

    /**
     * the flags indicating which capabilities are enabled.
     */
    public long getCapabilityFlags()
    {
        return m_capabilities;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object rhs)
    {
        // Returns false for null or for other types; equality depends only on the flag bits.
        return rhs instanceof WorkgroupCapability ? equals( (WorkgroupCapability)rhs ) : false;
    }

    /**
     * {@link #equals( Object )}
     */
    public boolean equals(WorkgroupCapability rhs)
    {
        // Throws NullPointerException if rhs is null when called directly.
        return m_capabilities == rhs.m_capabilities;
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Equal flag values give equal hashes, which keeps this consistent with equals.
        return (int)(m_capabilities & 0xFFFFFFFF);
    }

}
