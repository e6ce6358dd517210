package prisato.agent;

import flux.agent.Agent;
import flux.agent.AgentConfiguration;
import flux.agent.AgentException;
import flux.agent.AgentFactory;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Default agent factory, loaded by name from AgentFactory.makeInstance.
 */
public class AgentFactoryImpl extends AgentFactory
{
  public AgentConfiguration makeAgentConfiguration()
  {
    return new AgentConfiguration();
  }

  public Agent makeAgent(AgentConfiguration configuration) throws AgentException, RemoteException
  {
    // The agent is bound and registered before it is returned, so registration failures surface
    // from this call.
    AgentImpl agent = new AgentImpl(configuration);
    agent.register();
    return agent;
  }

  public Agent lookupAgent(String host, int registryPort, String registryBindName) throws NotBoundException, RemoteException
  {
    try
    {
      // For host "h", port 1099 and name "agent", the URL is "//h:1099/agent".
      return (Agent) Naming.lookup("//" + host + ":" + registryPort + "/" + registryBindName);
    }
    catch (MalformedURLException e)
    {
      // A malformed URL is reported as a RemoteException, with it as the cause.
      throw new RemoteException(e.getMessage(), e);
    }
  }
}
