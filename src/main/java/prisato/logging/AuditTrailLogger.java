/*
 * Adds audit-trail event methods to the abstract logger. The longer variants pass a process area,
 * a key, optionally a timestamp, and a JDBC connection along with the event.
 */
package prisato.logging;

import flux.audittrail.AbstractAuditTrailEvent;

import prisato.util.LicenseChecker;

import java.sql.Connection;

public abstract class AuditTrailLogger extends AbstractLogger{
    public abstract void audit(AbstractAuditTrailEvent event);

    public abstract void audit(AbstractAuditTrailEvent event, String processArea, Long key, Connection tx);

    public abstract void audit(AbstractAuditTrailEvent event, String processArea, long timestamp, Long key, Connection tx);

    /**
     * True only when the calling thread is, by reference, one of the two threads held in
     * LicenseChecker's static fields; false when both fields are null.
     */
    protected boolean isLicenseThread(){
        final Thread threadOne = LicenseChecker.one;
        final Thread threadTwo = LicenseChecker.two;

        final Thread currentThread = Thread.currentThread();

        return  threadOne == currentThread || threadTwo == currentThread;
    }
}
