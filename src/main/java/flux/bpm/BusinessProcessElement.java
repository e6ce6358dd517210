/*
 * A serializable summary of one business process as handed out by BusinessProcessIterator: its
 * trigger, claimer, flow chart, owners and template, its deadline, and flags for deadline state
 * and for required or possible work.
 */
package flux.bpm;

import java.io.Serializable;
import java.util.Date;
import java.util.SortedSet;

public interface BusinessProcessElement extends Serializable {
    String getBusinessProcessTriggerName();
    String getClaimer();
    Date getDeadline();
    String getFlowChartName();
    SortedSet getOwners();
    String getTemplateName();
    boolean isDeadlineExceeded();
    boolean isPossibleWork();
    boolean isRequiredWork();
    boolean isWithinDeadlineWindow();
}
