/*
 * Installs the logging setup through a singleton whose synchronized install() first checks whether
 * the JVM's LogManager is an AvidLogManager, warning if not and otherwise reporting its
 * deferred-processing and shutdown-logging flags at CONFIG, then creates the log file provider.
 * Configuration and registration failures from that creation are rethrown as one checked
 * InstallException.
 */
package com.dratetro.workgroup.diagnostics.logging;

import com.dratetro.workgroup.remoting.IServiceRegistrant;

import java.util.logging.LogManager;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

/**
 * Installs Avid logging.
 */
public class AvidLoggingSetup
{
    /**
     * Logger.
     */
    private static final Logger s_log = Logger.getLogger( AvidLoggingSetup.class.getPackage().getName() );

    /**
     * The singleton instance of this class.
     */
	private static final AvidLoggingSetup INSTANCE = new AvidLoggingSetup();

	/**
	 * Capability to sleep.
	 */
	private SleepManager m_sleepMgr = new SleepManager();

    /**
     * Exception thrown from the install method.
     */
	public static class InstallException extends Exception
    {
		public InstallException( String strMessage, Throwable cause )
        {
			super( strMessage, cause );
    	}
    }

	/**
	 * Private so INSTANCE stays the sole instance; it logs through s_log, which is already set
	 * because static fields initialize in declaration order and s_log comes first.
	 */
	private AvidLoggingSetup()
	{
		s_log.finer( "SleepManager created " + m_sleepMgr );
	}

	/**
	 * Get the instance of this singleton class.
	 *
	 * @return the singleton of this class.
	 */
	public static AvidLoggingSetup getInstance() { return( INSTANCE ); }

    /**
     * Perform the install.
     * @throws InstallException
     */
    public synchronized void install() throws InstallException
    {
        // A missing AvidLogManager only logs a warning; install still goes on to create the log
        // file provider.
        if( !( LogManager.getLogManager() instanceof AvidLogManager ) )
        {
            s_log.warning( "The Avid log manager is not set." +
                    "  One method is to include the following on the command line:" +
                    " -Djava.util.logging.manager=com.dratetro.workgroup.diagnostics.logging.AvidLogManager" );
        }
        else
        {
            s_log.config( AvidLogManager.isDeferredProcessing() ?
                    "AvidLogger is using deferred log processing" :
                    "AvidLogger is NOT using deferred log processing" );
            s_log.config( "Log during shutdown = " + AvidLogManager.isLogDuringShutdown() );
        }


        // Create the log file provider
        try
        {
            LogFileProvider.createInstance();
        }
        catch( ConfigurationException e )
        {
            // Both catch branches share this message and keep the original exception as the cause.
            throw new InstallException( "Could not create log file provider - Avid logging install failed", e );
        }
        catch( IServiceRegistrant.RegistrationException e )
        {
            throw new InstallException( "Could not create log file provider - Avid logging install failed", e );
        }
    }
}
