package flux.agent;

import prisato.ClassForName;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Makes agents and looks them up over RMI.
 */
public abstract class AgentFactory
{
  /**
   * Constructs an instance of the default implementation.
   */
  public static AgentFactory makeInstance()
  {
    try
    {
      // Loaded by name, so this API does not need the implementation to compile. Each call builds
      // a new instance through its public no-argument constructor.
      return (AgentFactory) ClassForName.forName("prisato.agent.AgentFactoryImpl").newInstance();
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalStateException("Could not find prisato.agent.AgentFactoryImpl on the class path.");
    }
    catch (IllegalAccessException e)
    {
      // Reflective failures become unchecked. Only the message is kept, not the cause.
      throw new IllegalStateException(e.getMessage());
    }
    catch (InstantiationException e)
    {
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Returns a configuration holding the default agent settings.
   */
  public abstract AgentConfiguration makeAgentConfiguration();

  /**
   * Starts an agent on this machine: binds it in its RMI registry and registers it with the
   * engine named in the configuration.
   */
  public abstract Agent makeAgent(AgentConfiguration configuration) throws AgentException, RemoteException;

  /**
   * Looks up the agent bound under <var>registryBindName</var> in the RMI registry on
   * <var>host</var> and <var>registryPort</var>.
   */
  public abstract Agent lookupAgent(String host, int registryPort, String registryBindName) throws NotBoundException, RemoteException;
}
