package flux.audittrail;

import java.io.Serializable;
import java.util.Date;

/**
 * The superinterface for audit trail entries.
 */
public interface AuditTrailEntry extends Serializable {
    /**
     * Names the event that produced this entry, so entries from different event types can be told
     * apart.
     */
    String getAuditTrailEventName();

    String getMessage();

    Date getTimestamp();
}
