package prisato.agent;

import flux.Factory;
import flux.ProcessAction;
import flux.agent.AgentConfiguration;
import flux.agent.AgentException;
import flux.agent.AgentInfo;
import flux.agent.AgentProcessCompletionState;
import flux.agent.AgentStatus;

import prisato.FlowContextImplForAgent;
import prisato.ProcessActionImpl;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.Set;

/**
 * The agent: runs the process actions an engine sends it on this machine and reports each result
 * back to the engine's agent administrator.
 */
public class AgentImpl extends UnicastRemoteObject implements InternalAgent
{
  private final AgentConfiguration configuration;
  private final AgentInfoImpl info;
  private final AgentLogger logger;
  private InternalAgentAdministrator administrator;
  private Registry registry;
  private Long workPk;
  private FlowContextImplForAgent flowContext;

  /**
   * Binds this agent in its RMI registry, creating the registry when none runs on the port, and
   * registers it as FREE with the engine named in the configuration.
   */
  void register() throws AgentException, RemoteException
  {
    try
    {
      try
      {
        // createRegistry throws a RemoteException when a registry already runs on the port; that
        // registry is used instead.
        registry = LocateRegistry.createRegistry(configuration.getRegistryPort());
      }
      catch (RemoteException e)
      {
        registry = LocateRegistry.getRegistry(configuration.getRegistryPort());
      }
      // rebind replaces any object already bound under the name.
      registry.rebind(configuration.getRegistryBindName(), this);
      administrator = (InternalAgentAdministrator) Factory.makeInstance().lookupRmiEngine(configuration.getEngineHost(),
                                                                                          configuration.getEngineRegistryPort(),
                                                                                          configuration.getEngineBindName()).getAgentAdministrator();
      // Set before registering, so the engine first sees the agent as FREE.
      info.setStatus(AgentStatus.FREE);
      administrator.register(info, this, logger);
      logger.log("Agent registered with engine " + configuration.getEngineBindName() + ".");
    }
    catch (RemoteException e)
    {
      // Remote failures pass through unwrapped and unlogged. Anything else is logged and wrapped
      // in AgentException.
      throw e;
    }
    catch (Exception e)
    {
      logger.log("Agent registration failed.", e);
      throw new AgentException(e);
    }
  }

  public synchronized Date execute(ProcessAction action, FlowContextImplForAgent flowContext, Long readyPk, String engineName)
    throws AgentException, RemoteException
  {
    // Only a FREE agent takes work; an agent that is BUSY, STOPPED or UNREGISTERED refuses it.
    if (!AgentStatus.FREE.equals(info.getStatus()))
    {
      throw new AgentException("Agent " + configuration.getRegistryBindName() + " is " + info.getStatus() + ", not FREE.");
    }
    // Marked BUSY under the lock before the thread starts, so a second call cannot start another
    // process.
    info.setStatus(AgentStatus.BUSY);
    this.workPk = readyPk;
    this.flowContext = flowContext;

    final AgentResultImpl result = new AgentResultImpl();
    result.setBeginning(new Date());
    result.setCommand(action.getCommand());
    result.setActionName(action.getName());
    result.setFlowChartName(flowContext.getFlowChart().getName());
    result.setEngineName(engineName);
    info.setExecutingProcess(result);

    // The action has to be a ProcessActionImpl.
    final ProcessActionImpl processAction = (ProcessActionImpl) action;
    // Copied to final locals so the anonymous thread below can use them.
    final FlowContextImplForAgent context = flowContext;
    new Thread("Agent " + configuration.getRegistryBindName())
    {
      public void run()
      {
        runProcess(processAction, context, result);
      }
    }.start();
    // Returns at once with the start time. The outcome reaches the engine later, through
    // administrator.report.
    return result.getBeginning();
  }

  /**
   * Runs the process, fills in the result and reports it to the engine.
   */
  private void runProcess(ProcessActionImpl action, FlowContextImplForAgent context, AgentResultImpl result)
  {
    try
    {
      Object outcome = action.execute(context);
      // The result code and output are filled in only when the action returns a
      // ProcessActionResult.
      if (outcome instanceof ProcessAction.ProcessActionResult)
      {
        ProcessAction.ProcessActionResult processResult = (ProcessAction.ProcessActionResult) outcome;
        result.setResult(new Integer(processResult.result));
        result.setResultStdout(processResult.stdout);
        result.setResultStderr(processResult.stderr);
      }
      // Destruction reasons are checked before the context's timeout, so a process destroyed on
      // timeout is reported as destroyed rather than just timed out.
      if (action.isDestroyedDueToTimeout())
        result.setAgentProcessCompletionState(AgentProcessCompletionState.DESTROYED_DUE_TO_TIMEOUT);
      else if (action.isDestroyedDueToSignal())
        result.setAgentProcessCompletionState(AgentProcessCompletionState.DESTROYED_DUE_TO_SIGNAL);
      else if (action.isDestroyedDueToInterrupt())
        result.setAgentProcessCompletionState(AgentProcessCompletionState.DESTROYED_DUE_TO_INTERRUPT);
      else if (context.isTimedOut())
        result.setAgentProcessCompletionState(AgentProcessCompletionState.TIMEOUT);
      else
        result.setAgentProcessCompletionState(AgentProcessCompletionState.FINISHED);
    }
    catch (IOException e)
    {
      result.setError(e);
      result.setAgentProcessCompletionState(AgentProcessCompletionState.ERROR);
    }
    catch (Exception e)
    {
      // Other exceptions are wrapped, so the result's error is always an IOException.
      result.setError(new IOException(e.getMessage(), e));
      result.setAgentProcessCompletionState(AgentProcessCompletionState.ERROR);
    }
    result.setEnding(new Date());

    // Updated under the same lock as execute, so a new call never sees a half-reset state.
    synchronized (this)
    {
      info.setLastResult(result);
      info.setExecutingProcess(null);
      // Only BUSY returns to FREE. A stop or dispose during the run leaves the agent STOPPED or
      // UNREGISTERED.
      if (AgentStatus.BUSY.equals(info.getStatus()))
      {
        info.setStatus(AgentStatus.FREE);
      }
      workPk = null;
      flowContext = null;
    }
    try
    {
      // Reported outside the lock, so the remote call does not hold up the synchronized methods. A
      // failed report is only logged, and the result stays in info as the last result.
      administrator.report(info);
    }
    catch (Exception e)
    {
      logger.log("Agent could not report its result.", e);
    }
  }

  public synchronized Long getWorkPk()
  {
    return workPk;
  }

  public synchronized void raiseSignals(Set signals)
  {
    // When no process is running there is nothing to signal, and the call does nothing.
    if (flowContext != null)
    {
      flowContext.raiseSignals(signals);
    }
  }

  public AgentInfo getInfo()
  {
    return info;
  }

  public void ping()
  {
  }

  public synchronized void start()
  {
    // Leaves a running process's BUSY status alone; the agent turns FREE when that process
    // finishes.
    if (!AgentStatus.BUSY.equals(info.getStatus()))
    {
      info.setStatus(AgentStatus.FREE);
    }
  }

  public synchronized void stop()
  {
    // A running process keeps running, and the agent stays STOPPED after it ends.
    info.setStatus(AgentStatus.STOPPED);
  }

  public synchronized void interrupt()
  {
    if (flowContext != null)
    {
      flowContext.interrupt();
    }
  }

  /**
   * Unregisters from the engine, unbinds from the registry and stops taking calls.
   */
  public void dispose() throws AgentException, RemoteException
  {
    // Interrupts any running process before unregistering.
    interrupt();
    info.setStatus(AgentStatus.UNREGISTERED);
    // administrator is null when register never got as far as the lookup.
    if (administrator != null)
    {
      administrator.unregister(info);
    }
    try
    {
      // A name that is already unbound is ignored.
      registry.unbind(configuration.getRegistryBindName());
    }
    catch (NotBoundException e)
    {
    }
    // Forced, so the object is unexported even while calls are still in progress.
    UnicastRemoteObject.unexportObject(this, true);
    logger.log("Agent disposed.");
  }

  public AgentImpl(AgentConfiguration configuration) throws RemoteException
  {
    super();
    this.configuration = configuration;
    this.info = new AgentInfoImpl(configuration);
    this.logger = new AgentLogger(configuration);
  }
}
