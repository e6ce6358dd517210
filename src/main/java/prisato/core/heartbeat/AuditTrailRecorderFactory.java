/*
 * Chooses between active and no-op recorders from configured frequencies: a null, empty or
 * zero-millisecond setting yields the inactive version, and anything else yields an active one
 * built with that period.
 */
package prisato.core.heartbeat;

import prisato.Master;
import prisato.StringUtil;
import prisato.core.Chooser;
import prisato.core.FailOver;
import prisato.logging.audittrail.ActiveSummary;
import prisato.logging.audittrail.InactiveSummary;
import prisato.logging.audittrail.Summary;

public class AuditTrailRecorderFactory
{
    public static WatchDog makeWatchDog( Master master, Chooser chooser,FailOver failover )
    {
        String heartbeatPeriod = master.getConfiguration().getHeartbeatFrequency();

        if( StringUtil.isNullOrEmpty( heartbeatPeriod ) )
            return new InactiveWatchDog();

        // The second argument is passed as 0; a result of 0 turns heartbeats off just like a
        // missing setting.
        long sleepTime = Master.calculateTeInMillis( heartbeatPeriod, 0 );

        if( sleepTime == 0 )
            return new InactiveWatchDog();

        // The constructor starts the thread, so the returned watch dog is already running.
        return new ActiveWatchDog( master, chooser, sleepTime,failover );
    }

    public static Summary makeSummary( Master master )
    {
        String engineContentsSummaryFrequency = master.getConfiguration().getEngineContentsSummaryFrequency();

        if( StringUtil.isNullOrEmpty( engineContentsSummaryFrequency ) )
            return new InactiveSummary();

        long sleepTime = Master.calculateTeInMillis( engineContentsSummaryFrequency, 0 );

        if( sleepTime == 0 )
            return new InactiveSummary();

        return new ActiveSummary( master, sleepTime );
    }

    private AuditTrailRecorderFactory()
    {
        //don't allow instantiation
    }
}
