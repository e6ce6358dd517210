/*
 * A Summary whose stopSummary does nothing.
 */
package prisato.logging.audittrail;

public class InactiveSummary implements Summary {

  public void stopSummary() {
  }

}
