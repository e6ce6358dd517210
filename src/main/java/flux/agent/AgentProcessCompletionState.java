package flux.agent;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * How a process run on an agent ended.
 */
public class AgentProcessCompletionState implements Cloneable, Serializable
{
  /**
   * Declared before the constants because each constructor adds itself here. Declared after them,
   * the map would still be null while they are built.
   */
  private static final Map instances = new HashMap();

  /**
   * The process ran to its end and returned an exit code.
   */
  public static final AgentProcessCompletionState FINISHED = new AgentProcessCompletionState("FINISHED");

  /**
   * The process could not be run or failed with an error.
   */
  public static final AgentProcessCompletionState ERROR = new AgentProcessCompletionState("ERROR");

  /**
   * The process ran past its timeout.
   */
  public static final AgentProcessCompletionState TIMEOUT = new AgentProcessCompletionState("TIMEOUT");

  /**
   * The process was destroyed because it ran past its timeout.
   */
  public static final AgentProcessCompletionState DESTROYED_DUE_TO_TIMEOUT = new AgentProcessCompletionState("DESTROYED_DUE_TO_TIMEOUT");

  /**
   * The process was destroyed because the agent was interrupted.
   */
  public static final AgentProcessCompletionState DESTROYED_DUE_TO_INTERRUPT = new AgentProcessCompletionState("DESTROYED_DUE_TO_INTERRUPT");

  /**
   * The process was destroyed because a monitored signal was raised.
   */
  public static final AgentProcessCompletionState DESTROYED_DUE_TO_SIGNAL = new AgentProcessCompletionState("DESTROYED_DUE_TO_SIGNAL");

  private final String name;

  /**
   * Returns the unique instance named by <var>enumeration</var>, case insensitive.
   *
   * @exception IllegalArgumentException Thrown if <var>enumeration</var> is not a valid value.
   */
  public static AgentProcessCompletionState getInstance(String enumeration)
  {
    StringUtil.verifyString(enumeration, "enumeration");
    AgentProcessCompletionState result;
    synchronized (instances)
    {
      // Names are stored in upper case, so "finished" and "Finished" both find FINISHED.
      result = (AgentProcessCompletionState) instances.get(enumeration.toUpperCase());
    }
    if (result == null)
    {
      // Only the six names declared above are accepted.
      throw new IllegalArgumentException(ErrorMessages.makeIllegalEnumerationError(enumeration, AgentProcessCompletionState.class.getName()));
    }
    return result;
  }

  public String toString()
  {
    return name;
  }

  /**
   * Returns this, so a clone is the same instance and identity comparison still holds.
   */
  public Object clone() throws CloneNotSupportedException
  {
    return this;
  }

  /**
   * States travel between agent and engine over RMI; the unique instance is kept so that
   * identity comparison still holds after deserialization.
   */
  private Object readResolve() throws ObjectStreamException
  {
    // An unknown name in the stream makes deserialization fail with IllegalArgumentException
    // rather than yield a stray instance.
    return getInstance(name);
  }

  /**
   * Private, so the constants above are the only instances and == between states is reliable.
   */
  private AgentProcessCompletionState(String name)
  {
    this.name = name;
    synchronized (instances)
    {
      instances.put(name, this);
    }
  }
}
