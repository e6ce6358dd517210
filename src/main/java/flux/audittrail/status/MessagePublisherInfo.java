package flux.audittrail.status;

/**
 * <code>MessagePublisherInfo</code> objects that are sent to clients using the
 * EngineContentsSummary.
 */
public interface MessagePublisherInfo extends Comparable {
    /**
     * The natural ordering is set by the Comparable implementation and governs where entries sit
     * in the summary's SortedSet.
     */
    public long getMessageCount();

    public String getMessagePublisherName();
}
