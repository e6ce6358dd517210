package flux.agent;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 * The outcome of a process that an agent ran for an engine.
 */
public interface AgentResult extends Serializable
{
  /**
   * Returns the name of the process action that was run.
   */
  public String getActionName();

  /**
   * Returns when the process started.
   */
  public Date getBeginning();

  /**
   * Returns the command that was run.
   */
  public String getCommand();

  /**
   * Returns the run time in milliseconds.
   */
  public long getElapsedTime();

  /**
   * Returns when the process ended.
   */
  public Date getEnding();

  /**
   * Returns the name of the engine that sent the work.
   */
  public String getEngineName();

  /**
   * Returns the error the process failed with, or null.
   */
  public IOException getError();

  /**
   * Returns the name of the flow chart the process action belongs to.
   */
  public String getFlowChartName();

  /**
   * Returns how the process ended.
   */
  public AgentProcessCompletionState getProcessCompletionState();

  /**
   * Returns the exit code, or null when none was reported.
   */
  public Integer getResult();

  /**
   * Returns what the process wrote to standard error.
   */
  public String getResultStderr();

  /**
   * Returns what the process wrote to standard output.
   */
  public String getResultStdout();
}
