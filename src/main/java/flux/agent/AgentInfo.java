package flux.agent;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * What an engine knows about an agent: its configuration, the machine it runs on, its status and
 * the process it runs or ran last.
 */
public interface AgentInfo extends Serializable
{
  /**
   * Returns the configuration the agent was started with.
   */
  public AgentConfiguration getConfiguration();

  /**
   * Returns the machine the agent runs on.
   */
  public InetAddress getHost();

  /**
   * Returns the agent's current status.
   */
  public AgentStatus getStatus();

  /**
   * Returns the process the agent is running, or null when it runs none.
   */
  public AgentResult getExecutingProcess();

  /**
   * Returns the result of the last process the agent ran, or null.
   */
  public AgentResult getLastResult();
}
