package flux.agent;

import flux.EngineException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.SortedSet;

/**
 * Administers the agents registered with an engine.
 */
public interface AgentAdministrator extends Remote
{
  /**
   * Returns the agent registered under the given host, registry port and bind name.
   */
  public AgentInfo get(String host, int registryPort, String registryBindName) throws EngineException, RemoteException;

  /**
   * Returns all registered agents.
   */
  public SortedSet getAll() throws EngineException, RemoteException;

  /**
   * Lets the agent accept work.
   */
  public void start(AgentInfo agent) throws EngineException, RemoteException;

  /**
   * Stops the agent from accepting work.
   */
  public void stop(AgentInfo agent) throws EngineException, RemoteException;

  /**
   * Destroys the process the agent is running.
   */
  public void interrupt(AgentInfo agent) throws EngineException, RemoteException;

  /**
   * Shuts the agent down and unregisters it.
   */
  public void dispose(AgentInfo agent) throws EngineException, RemoteException;
}
