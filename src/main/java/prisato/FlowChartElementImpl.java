/*
 * Holds a snapshot of one flow chart element's runtime state, including priorities, states, error
 * result, timing, deadline and file transfer details. The constructor sets every field, and only
 * the flow chart name and file transfer info can be changed afterwards. A few getters derive their
 * answers instead of returning a field as is: the start of run maps a sentinel to null, and the
 * two deadline checks read a status code.
 */
package prisato;

import flux.ErrorResult;
import flux.FlowChartElement;
import flux.SubState;
import flux.SuperState;
import flux.file.FileTransferInfo;

import java.util.Date;

public class FlowChartElementImpl implements FlowChartElement {


  public ErrorResult getFailureErrorResult() {
    return this.errorResult;
  }


  public long getAverageRuntime() {
    return this.averageRunTime;
  }

  public Date getDeadline() {
    return this.deadline;
  }

  public FileTransferInfo getFileTransferInfo() {
    return this.fileTransferInfo;
  }

  public Date getStartOfRun() {
    // The value -1 marks a run that has not started and gives null. Any other value becomes a
    // fresh Date on each call, so changing the returned Date does not change this object.
    return this.startRunTime == -1 ? null : new Date(startRunTime);
  }

  // deadline status 2 means the deadline has been exceeded
  public boolean isDeadlineExceeded() {
    return this.deadlineStatus == 2;
  }

  public boolean isSkippable() {
    return this.skippable;
  }

  // deadline status 1 means the element is within its deadline window
  public boolean isWithinDeadlineWindow() {
    // A deadline status other than 1 or 2 makes both deadline checks return false.
    return this.deadlineStatus == 1;
  }


  public String getFlowChartName() {
    return flowChartName;
  }

  public void setFlowChartName(String flowChartName) {
    this.flowChartName = flowChartName;
  }

  public int getEffectivePriority() {
    // The stored long is narrowed by the cast, so only its low 32 bits reach the caller. A value
    // of 5 stays 5.
    return (int)effectivePriority;
  }

  public void setFileTransferInfo(FileTransferInfo fileTransferInfo) {
    this.fileTransferInfo = fileTransferInfo;
  }

  public long getId() {
    // The element's id is the context id it was built with.
    return this.contextId;
  }

  public String getName() {
    return actionName;
  }

  public int getPriority() {
    // The same narrowing to int applies here as for the effective priority.
    return (int)priority;
  }

  public SubState getSubState() {
    return this.subState;
  }

  public SuperState getSuperState() {
    return this.superState;
  }

  public int getFlowContextCount() {
    // This returns the flow context count as given to the constructor, and nothing recomputes it.
    return this.numberOfFlowContexts;
  }

  public String getStatus() {
    return this.status;
  }

  /**
   * The parameter order differs from the field order: the flow chart name comes first, and
   * skippable comes before fileTransferInfo. Callers must match these positions, since several
   * neighboring parameters share the long type and would not be caught if swapped.
   */
  public FlowChartElementImpl(String flowChartName,
                              long contextId,
                              long effectivePriority,
                              long priority,
                              SuperState superState,
                              SubState subState,
                              String actionName,
                              ErrorResult errorResult,
                              int numberOfFlowContexts,
                              long startRunTime,
                              long averageRunTime,
                              long averageWaitTime,
                              Date deadline,
                              int deadlineStatus,
                              boolean skippable,
                              FileTransferInfo fileTransferInfo,
                              String status) {
    this.effectivePriority = effectivePriority;
    this.priority = priority;
    this.contextId = contextId;
    this.actionName = actionName;
    this.flowChartName = flowChartName;
    this.errorResult = errorResult;
    this.subState = subState;
    this.superState = superState;
    this.numberOfFlowContexts = numberOfFlowContexts;
    this.startRunTime = startRunTime;
    this.averageRunTime = averageRunTime;
    this.averageWaitTime = averageWaitTime;
    this.deadline = deadline;
    this.deadlineStatus = deadlineStatus;
    this.fileTransferInfo = fileTransferInfo;
    this.skippable = skippable;

    this.status = status;
  }

  private long effectivePriority,
  priority,
  contextId;

  private String actionName;
  private String flowChartName;
  private int numberOfFlowContexts;

  private SubState subState;
  private SuperState superState;
  private ErrorResult errorResult;

  /**
   * The start time is in milliseconds, as passed to new Date, and -1 means not started.
   */
  private long startRunTime;
  private long averageRunTime;
  private long averageWaitTime;
  private java.util.Date deadline;
  /**
   * The code gives meaning only to 1, within the deadline window, and 2, deadline exceeded.
   */
  private int deadlineStatus;
  private boolean skippable;

  private FileTransferInfo fileTransferInfo;

  private String status;
}
