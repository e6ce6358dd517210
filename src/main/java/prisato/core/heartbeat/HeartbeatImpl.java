package prisato.core.heartbeat;

import flux.audittrail.status.Heartbeat;

import prisato.Master;

/**
 * Point-in-time view of engine resources, captured entirely in the constructor. The getters return
 * those values and never sample again.
 */
public class HeartbeatImpl implements Heartbeat
{
    private long freeMemory;

    private long totalMemory;

    private int maxConnections;

    private int occupiedConnections;

    private String engineName;

    private int runningJobs;

    private String transactionId;

    private static Class heartbeatClass;

    /**
     * Indicates whether this Heartbeat instance is supplying information that
     * something is wrong.
     * 
     * @return an indication of whether something is wrong with the Engine
     */
    public boolean isErrorCondition()
    {
        // Subclasses that report a fault are expected to override this.
        return false;
    }

    /**
     * @return a canonical representation of the Java class name, including the package
     */
    public String getName()
    {
        // Resolves the class once and caches it in a static field. A missing class raises
        // NoClassDefFoundError instead of a checked exception.
        return ( ( heartbeatClass != null ) ? heartbeatClass : ( heartbeatClass = classForName( "flux.audittrail.status.Heartbeat" ) ) )
               .getName();
    }

    /**
     * Returns the transaction identifier
     * 
     * @return the unique identifier for this Heartbeat event
     */
    public String getTransactionId()
    {
        return transactionId;
    }

    /**
     * Returns the name of the reporting Engine
     * 
     * @return the name of the reporting Engine
     */
    public String getEngineName()
    {
        return engineName;
    }

    /**
     * Returns the Engine process's free memory
     * 
     * @return the Engine process's free memory, in bytes
     */
    public long getFreeMemory()
    {
        return freeMemory;
    }

    /**
     * Returns the maximum number of opened database connections
     * 
     * @return the maximum number of opened database connections
     */
    public int getMaximumDatabaseConnections()
    {
        return maxConnections;
    }

    /**
     * Returns the number of Flow Charts being run on the Engine
     * 
     * @return an integer representing the number of locally run Flow Charts
     */
    public int getLocallyRunningFlowChartCount()
    {
        return runningJobs;
    }

    /**
     * Returns the number of Flux database connections currently held by the
     * Engine
     * 
     * @return the Integer number of database connections currently held by the
     *         Engine
     */
    public int getOccupiedDatabaseConnectionCount()
    {
        return occupiedConnections;
    }

    /**
     * Returns the Engine process's total memory
     * 
     * @return the Engine process's total memory, in bytes
     */
    public long getTotalMemory()
    {
        return totalMemory;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers can use it
     * inline.
     */
    static Class classForName( String className )
    {
        try
        {
            return ( Class.forName( className ) );
        }
        catch( ClassNotFoundException cnfe )
        {
            throw new NoClassDefFoundError( cnfe.getMessage() );
        } // closes catch block
    } // closes method classForName

    public HeartbeatImpl( Master master )
    {
        engineName = master.getEngine().getEngineName();

        // Free and total memory come from two separate calls, so they can reflect slightly
        // different moments.
        freeMemory = Runtime.getRuntime().freeMemory();

        maxConnections = master.getConfiguration().getMaxConnections();

        occupiedConnections = master.getConnectionPool().getOccupiedPoolSize();

        runningJobs = master.getEngine().getPool().getRunningJobCount();

        totalMemory = Runtime.getRuntime().totalMemory();

        transactionId = master.getTransactionId();
    }
}
