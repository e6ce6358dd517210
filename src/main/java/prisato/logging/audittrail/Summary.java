package prisato.logging.audittrail;

/**
 * Something that runs until stopSummary is called on it.
 */
public interface Summary {
  public void stopSummary();
}
