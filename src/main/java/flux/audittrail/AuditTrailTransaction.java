package flux.audittrail;

import java.io.Serializable;
import java.util.List;

/**
 * A series of <code>AuditTrailEntry</code> objects together with the engine name,
 * namespace, group name, transaction id and username.
 */
public interface AuditTrailTransaction extends Serializable {
    /**
     * The list holds AuditTrailEntry objects; it is a raw List, so element types are not checked
     * at compile time.
     */
    List getAuditTrailEntries();

    String getEngineName();

    String getNamespace();

    String getGroupname();

    String getTransactionId();

    String getUsername();
}
