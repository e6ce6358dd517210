package flux.agent;

import java.io.Serializable;

/**
 * Settings an agent is started with: the pool it serves, the RMI registry port and bind name it
 * is reached under, and the engine it registers with.
 */
public class AgentConfiguration implements Serializable
{
  /**
   * The defaults point both the agent's own registry and the engine's at the standard RMI registry
   * port 1099, with the engine on the local host and bound as "Engine". The default pool is "*".
   */
  private String pool = "*";
  private int registryPort = 1099;
  private String registryBindName = "Agent";
  private String engineHost = "localhost";
  private int engineRegistryPort = 1099;
  private String engineBindName = "Engine";

  /**
   * Returns the agent pool; process actions whose pool is "*" or this name, ignoring case, may
   * run on the agent.
   */
  public String getPool()
  {
    return pool;
  }

  /**
   * Setters store what they are given; nothing here checks for null, empty names or port ranges.
   */
  public void setPool(String pool)
  {
    this.pool = pool;
  }

  /**
   * Returns the port of the RMI registry the agent is bound in.
   */
  public int getRegistryPort()
  {
    return registryPort;
  }

  public void setRegistryPort(int registryPort)
  {
    this.registryPort = registryPort;
  }

  /**
   * Returns the name the agent is bound under in its RMI registry.
   */
  public String getRegistryBindName()
  {
    return registryBindName;
  }

  public void setRegistryBindName(String registryBindName)
  {
    this.registryBindName = registryBindName;
  }

  /**
   * Returns the host of the engine the agent registers with.
   */
  public String getEngineHost()
  {
    return engineHost;
  }

  public void setEngineHost(String engineHost)
  {
    this.engineHost = engineHost;
  }

  /**
   * Returns the RMI registry port of the engine the agent registers with.
   */
  public int getEngineRegistryPort()
  {
    return engineRegistryPort;
  }

  public void setEngineRegistryPort(int engineRegistryPort)
  {
    this.engineRegistryPort = engineRegistryPort;
  }

  /**
   * Returns the RMI server name of the engine the agent registers with.
   */
  public String getEngineBindName()
  {
    return engineBindName;
  }

  public void setEngineBindName(String engineBindName)
  {
    this.engineBindName = engineBindName;
  }
}
