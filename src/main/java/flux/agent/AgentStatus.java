package flux.agent;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of an agent as the engine sees it.
 */
public class AgentStatus implements Cloneable, Serializable
{
  /**
   * Declared before the constants because each constructor adds itself here. Declared after them,
   * the map would still be null while they are built.
   */
  private static final Map instances = new HashMap();

  /**
   * Running work for an engine.
   */
  public static final AgentStatus BUSY = new AgentStatus("BUSY");

  /**
   * Started and ready to accept work.
   */
  public static final AgentStatus FREE = new AgentStatus("FREE");

  /**
   * Registered but not accepting work.
   */
  public static final AgentStatus STOPPED = new AgentStatus("STOPPED");

  /**
   * The engine cannot reach the agent.
   */
  public static final AgentStatus UNREACHABLE = new AgentStatus("UNREACHABLE");

  /**
   * Not yet registered with an engine.
   */
  public static final AgentStatus UNREGISTERED = new AgentStatus("UNREGISTERED");

  private final String name;

  /**
   * Returns the unique instance named by <var>enumeration</var>, case insensitive.
   *
   * @exception IllegalArgumentException Thrown if <var>enumeration</var> is not a valid value.
   */
  public static AgentStatus getInstance(String enumeration)
  {
    StringUtil.verifyString(enumeration, "enumeration");
    AgentStatus result;
    synchronized (instances)
    {
      // Upper-casing the name makes the lookup case insensitive: "free" finds FREE.
      result = (AgentStatus) instances.get(enumeration.toUpperCase());
    }
    if (result == null)
    {
      throw new IllegalArgumentException(ErrorMessages.makeIllegalEnumerationError(enumeration, AgentStatus.class.getName()));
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
   * Statuses travel between agent and engine over RMI; the unique instance is kept so that
   * identity comparison still holds after deserialization.
   */
  private Object readResolve() throws ObjectStreamException
  {
    // An unknown name in the stream makes deserialization fail with IllegalArgumentException.
    return getInstance(name);
  }

  /**
   * Private, so the five constants are the only instances and == between statuses is reliable.
   */
  private AgentStatus(String name)
  {
    this.name = name;
    synchronized (instances)
    {
      instances.put(name, this);
    }
  }
}
