/*
 * Runs a background thread that, every sleepTime milliseconds, judges the chooser's health from
 * three things: whether reset was called during the period, whether the chooser is alive, and how
 * far the clock is past the failover's next sweep time. Each verdict goes to the system log and to
 * the audit trail as an OK, blocked, stopped or commands-failing event.
 */
package prisato.core.heartbeat;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.core.Chooser;
import prisato.core.FailOver;
import prisato.logging.audittrail.EngineDatabaseCommandsFailingImpl;

import java.util.Date;

class ActiveWatchDog extends Thread implements WatchDog
{
    private static final String NAME = "Active Watch Dog";

    /**
     * Set by reset() and cleared at the end of every cycle, so a reset counts only for the period
     * in which it arrives.
     */
    private boolean wasReset;

    private final long sleepTime;

    private final Chooser chooser;

    private boolean stop;

    private Master master;

   private FailOver failover;

    public void run()
    {

        while( !getStop() )
        {
            try
            {
                Thread.sleep( sleepTime );
            }
            catch (InterruptedException ie)
            {
                // An interrupt, as sent by stopWatchDog, ends the thread at once without a final
                // check.
                return;
            }

	    // The checks run in order: a reset chooser that is not stuck gives OK; a clock at or
	    // before the next sweep gives OK; a live but stuck chooser is blocked; a dead one is
	    // stopped. A live chooser up to 180 seconds past the sweep that was not reset logs
	    // nothing.
	    if( isReset() && !isChooserStuck())
		dropOkEvent();
	    else if (isChooserPossiblyWaiting())
		dropOkEvent();
	    else if( chooser.isAlive() && isChooserStuck() )
                dropDeadlockedEvent();
            else if( !chooser.isAlive() )
                dropDeadEvent();

            // Runs apart from the chain above, so one cycle can log both a status event and this
            // error.
            if( chooser.isEngineDatabaseCommandsFailing() )
                dropCommandsFailingEvent();

            wasReset = false;
        }
    }

	private final boolean isChooserPossiblyWaiting()
	{
   		long currentTime = (new Date()).getTime();

   		if ( currentTime <= failover.getNextSweep() )
                  	return true;
        	return false;
	}
    /**
     * The chooser counts as stuck once the clock is more than 180 seconds past the next sweep;
     * with a next sweep of 1,000,000 ms this turns true only after 1,180,000 ms.
     */
    private final boolean isChooserStuck()
    {
        long currentTime = ( new Date() ).getTime();

        if( currentTime > ( failover.getNextSweep() + 180 * 1000 ) )
            return true;
        return false;
    }

    private final void dropDeadEvent()
    {
        master.getSystemLogger().severe( ErrorMessages.makeEngineMainStoppedError() );

        dropErrorEvent( new EngineMainStoppedImpl( master ) );
    }

    private final void dropDeadlockedEvent()
    {
        master.getSystemLogger().severe( ErrorMessages.makeEngineMainBlockedError() );

        dropErrorEvent( new EngineMainBlockedImpl( master ) );
    }

    private final void dropCommandsFailingEvent()
    {
        master.getSystemLogger().severe( ErrorMessages.makeEngineDatabaseCommandsFailingError() );

        dropErrorEvent( new EngineDatabaseCommandsFailingImpl( master ) );
    }

    private final void dropErrorEvent( ErrorConditionImpl error )
    {
        master.getSystemLogger().severe( ErrorMessages.makeAuditTrailErrorConditionError( error, error.getConfigurationString() ) );

        master.getAuditTrailLogger().audit( error );
    }

    /**
     * The OK event snapshots memory, connections and running jobs as it is built.
     */
    private final void dropOkEvent()
    {
        OkImpl ok = new OkImpl( master );

        master.getSystemLogger().info( ErrorMessages.makeHeartbeatLogMessage( ok ) );

        master.getAuditTrailLogger().audit( ok );
    }

    private final synchronized boolean isReset()
    {
        return wasReset;
    }

    public synchronized void reset()
    {
        wasReset = true;
    }

    public synchronized boolean getStop()
    {
        return stop;
    }

    /**
     * Sets the flag, wakes the thread from its sleep, then waits for it to end; join would never
     * return if called from the watch dog thread itself.
     */
    public synchronized void stopWatchDog()
    {
        stop = true;

        interrupt();

        try
        {
            join();
        }
        catch (InterruptedException ie)
        {
            //do nothing if we are interrupted;
        }
    }

    ActiveWatchDog( Master master, Chooser chooser, long sleepTime, FailOver failover )
    {
        super( NAME );

        this.sleepTime = sleepTime;

        this.chooser = chooser;
        this.master = master;

        this.failover = failover;

        // Starts the thread last, after every field is assigned, so run sees them all and callers
        // get a watch dog that is already running.
        start();
    }
}
