package flux.agent;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An agent runs process actions for an engine on the machine it is started on. Engines reach it
 * over RMI under its registry port and bind name.
 */
public interface Agent extends Remote
{
  /**
   * Returns what the agent knows about itself.
   */
  public AgentInfo getInfo() throws RemoteException;

  /**
   * Checks that the agent answers.
   */
  public void ping() throws AgentException, RemoteException;

  /**
   * Lets the agent accept work.
   */
  public void start() throws AgentException, RemoteException;

  /**
   * Stops the agent from accepting work.
   */
  public void stop() throws AgentException, RemoteException;

  /**
   * Destroys the process the agent is running.
   */
  public void interrupt() throws RemoteException;

  /**
   * Shuts the agent down and unregisters it from its engine.
   */
  public void dispose() throws AgentException, RemoteException;
}
