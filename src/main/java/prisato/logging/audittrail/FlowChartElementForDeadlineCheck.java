/*
 * Holds a flow chart element's primary key, name and deadline for a deadline check. All three are
 * set once in the constructor and have no setters.
 */
package prisato.logging.audittrail;

import java.util.Date;

public class FlowChartElementForDeadlineCheck {
  private long pk;

  private String name;

  private Date deadline;

  /**
   * @return the pk
   */
  public long getPk() {
    return pk;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the deadline
   */
  public Date getDeadline() {
    return deadline;
  }

  public FlowChartElementForDeadlineCheck(long pk, String name, Date deadline) {
    super();
    this.pk = pk;
    this.name = name;
    this.deadline = deadline;
  }

}
