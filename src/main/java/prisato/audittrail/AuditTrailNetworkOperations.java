package prisato.audittrail;

/**
 * Defines basic operations an AuditTrailNetworkOperations should provide.
 */
public interface AuditTrailNetworkOperations {
    /**
     * Initialize the object's resources
     */
    public void create() throws Exception;

    /**
     * Close the object's resources
     */
    public void dispose() throws Exception;
}
