/*
 * Base for audit-trail loggers that ignore context. The audit and log variants that take a process
 * area, key, timestamp, namespace or connection drop those arguments. They forward to the plain
 * audit(event), log(level, message) or log(level, message, t) that subclasses implement.
 */
package prisato.logging;

import flux.audittrail.AbstractAuditTrailEvent;
import flux.logging.Level;

import java.sql.Connection;

public abstract class ExternalLogger extends AuditTrailLogger{

    public void audit(AbstractAuditTrailEvent event, String processArea, Long key, Connection tx){
        audit(event);
    }

    public void audit(AbstractAuditTrailEvent event, String processArea, long timestamp, Long key, Connection tx){
        audit(event);
    }

    public void log(Level level, String message,  String namespace, Connection tx){ log(level, message); }
    public void log(Level level, String message, Throwable t, String namespace, Connection tx){ log(level, message, t); }
}
