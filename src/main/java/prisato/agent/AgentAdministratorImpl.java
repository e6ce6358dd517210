/*
 * Tracks remote agents in a cached collection and hands them the process actions that engine flows
 * need to run. assignWorkToAnAgent must come first: it picks a FREE agent in the matching pool by
 * round robin and marks it BUSY. executeWork then sends that pending work to the agent over RMI.
 * report, called when the agent is done, stores the result and resets the agent to FREE. Status
 * changes to FREE, and any work that fails, trigger database work through the transaction handler
 * so that ready or failed-over work is reassigned. A background failover thread, started in the
 * constructor, runs until quit interrupts it. Registration enforces a per-machine agent limit read
 * from a versioned properties resource.
 */
package prisato.agent;

import flux.EngineException;
import flux.Factory;
import flux.FlowContext;
import flux.ProcessAction;
import flux.Version;
import flux.agent.Agent;
import flux.agent.AgentException;
import flux.agent.AgentFactory;
import flux.agent.AgentInfo;
import flux.agent.AgentStatus;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ClassForName;
import prisato.ErrorMessages;
import prisato.FlowChartImpl;
import prisato.FlowContextImplForAgent;
import prisato.Loaded;
import prisato.Loader;
import prisato.Master;
import prisato.ProcessActionImpl;
import prisato.StringUtil;
import prisato.agent.commands.AgentResultPersistor;
import prisato.agent.commands.Dispose;
import prisato.agent.commands.GetAgent;
import prisato.agent.commands.GetAgents;
import prisato.agent.commands.Interrupt;
import prisato.agent.commands.Start;
import prisato.agent.commands.Stop;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnection;
import prisato.database.UseAndCloseConnectionExternal;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;

/**
 Makes sure work is assigned to agents when an agent is ready to accept work.
 Registers agents.
 Removes agents when they are unregistered.
 Gets agents with the proper status so that work may be assigned to them.
 The proper status is FREE.
 
 As an agent is checked to see if it is busy or free, if the status 
 is FREE, then it is returned.  
 Free agents, all sharing the same pool identifier,
 will assume the status BUSY immediately before 
 the work is assigned to them.

 Can also be called to interrupt an agent.
 
*/

public class AgentAdministratorImpl implements InternalAgentAdministrator
{

  /**
   * Engine that owns this administrator; supplies configuration, the system logger and the store
   * used by the database work classes.
   */
  private Master master;
  /**
   * Cache of registered agents and of their synchronous work; its concrete class is chosen by
   * reflection in the constructor.
   */
  private AgentCollection agentCollection = null;
  /**
   * Runs each UseAndCloseConnection unit through doDatabaseWork.
   */
  private TransactionHandler handler;
  /**
   * Started at the end of the constructor, interrupted by quit, and waited on by join.
   */
  private AgentFailoverThread failoverThread;
  /**
   * Set only by quit; read under the same monitor through isQuit so other threads see the change.
   */
  private boolean quit;
  /**
   * Index into a snapshot of the agent set at which the next round-robin scan starts; it is reset
   * to 0 whenever it is at or past the current agent count.
   */
  private int nextRoundRobin = 0;

  //Used for reflection

  private static Class masterClass;
  /**
   * Together with masterClass, caches the parameter types for the reflective collection
   * constructor; each is filled lazily on first use.
   */
  private static Class stringClass;

  /**
   * One factory shared by every instance, used by getAgent to look up remote agents.
   */
  public static final AgentFactory agentFactory = AgentFactory.makeInstance();
  /**
   * Host pattern from the properties resource that matched this machine, or DEFAULT_MACHINE_NAME;
   * it is passed to the agent collection's constructor.
   */
  public final String MACHINE_NAME;
  public static final String DEFAULT_MACHINE_NAME = "DEFAULT_MACHINE";
  
  /**
   * Tries the "production" entries first and falls back to the "development" entries; returns null
   * when neither list has an entry matching this host.
   */
  private final String getMatchingHostName()
  {
    String hostName = getMatchingHostName("production");
    
    if(hostName != null)
      return hostName;
    else
      hostName = getMatchingHostName("development");
      return hostName;
  }
  
  public AgentCollection getAgentCollection()
  {
    return agentCollection;
  }

  /**
   * Synchronized so the failover thread reads the latest value written by quit.
   */
  public synchronized boolean isQuit()
  {
    return quit;
  }

  /**
   * This operation supports round robin assignment of work, so it is
   * synchronized.
   */
  public synchronized PendingAgentWork assignWorkToAnAgent(ProcessAction processAction,
                                                           FlowContext flowContext)
    throws EngineException, SQLException
  {
    // A null result means no FREE agent exists in the requested pool; the work is then returned
    // unassigned, with a null agent.
    AgentInfo pendingAgent = getNextRoundRobin(processAction.getAgentPool());
    boolean isAssigned = false;
    if( pendingAgent != null)
    {
      AgentInfoImpl agentInfoImpl = (AgentInfoImpl)pendingAgent;
      // The status is flipped to BUSY while still holding the monitor, so a concurrent assignment
      // cannot pick the same agent.
      agentInfoImpl.setStatus( AgentStatus.BUSY );
      agentCollection.updateAgentStatus(agentInfoImpl);
      isAssigned = true;
    }
    
    // The agent gets a fresh context that carries only the flow chart name and the action name,
    // not the caller's full flow context.
    return  new PendingAgentWork(pendingAgent,
                                 isAssigned,
                                 processAction,
                                 new FlowContextImplForAgent(flowContext.getFlowChart().getName(),
                                               processAction.getName()));
  }


  /**
   * Scans from the cursor to the end, then wraps to the start only when the scan did not begin at
   * 0. Example with three agents and a cursor of 2: if agent 2 is FREE and in the pool it is
   * returned and the cursor becomes 3, so the next call resets it to 0. If agent 2 is not eligible
   * but agent 0 is, agent 0 is returned and the cursor becomes 1.
   */
  private final AgentInfo getNextRoundRobin(String paPool) throws EngineException
  {
    // Copies the sorted set into a list so that agents can be reached by index.
    List list = new ArrayList(getAgentsPrivately());
    AgentInfo next = null;
    int size = list.size();
    // Clamps the cursor, for example after agents were unregistered and the set shrank below it.
    nextRoundRobin = (nextRoundRobin >= size ? 0 : nextRoundRobin);
    // When the scan starts at index 0 a single pass already covers every agent, so no wrap-around
    // pass is needed.
    boolean cyclic = (nextRoundRobin != 0);
   
    for(int i=nextRoundRobin; i<size; i++)
    {
       
       next = (AgentInfo)list.get(i);
       // Statuses are compared by their string form; an agent qualifies only if it is FREE and its
       // pool matches the action's pool.
       if(next != null && next.getStatus().toString().equals(AgentStatus.FREE.toString()) &&
          isAgentInPool(next.getConfiguration().getPool(),
                        paPool))
       {
         // Advances the cursor by one from where this scan started.
         nextRoundRobin++;
         return next;
       }
    }//for(int i=nextRoundRobin; i<size; i++)
    
    // Second pass covers the indices skipped before the start point; null here means no agent in
    // the whole set was eligible.
    if(cyclic)
    {
     
      for(int i=0; i<nextRoundRobin; i++)
      {
       
       next = (AgentInfo)list.get(i);
       if(next != null && next.getStatus().toString().equals(AgentStatus.FREE.toString()) &&
          isAgentInPool(next.getConfiguration().getPool(),
                        paPool))
       {
         // The next scan starts just after the agent picked in the wrap-around pass.
         nextRoundRobin = (i+1);
         return next;
       }
      }//for(int i=0; i<nextRoundRobin; i++)
      
      return null;
      
    }//if(cyclic)
      
    return null;
      
  }

  /**
   * Read-only view of the collection's set, with no security check; callers can still change the
   * agent objects inside it, as resetAfterReport does.
   */
  public SortedSet getAgentsPrivately() throws EngineException
  {
    return Collections.unmodifiableSortedSet(agentCollection.getAgents());
  }

  /**
   * A process-action pool of "*" accepts an agent from any pool; any other value must equal the
   * agent's pool, ignoring case, so "Batch" matches "batch".
   */
  private final boolean isAgentInPool( String agentPool,
                                       String processActionPool )
  {
    if( processActionPool.equals( "*" ) )
    {
      return true;
    }

    if( processActionPool.equalsIgnoreCase( agentPool  ) )
    {
      return true;
    }

    return false;
  }


  public void dispose(AgentInfo agent) throws EngineException
  {
    new Dispose(master, agent).runWithSecurityChecks();
  }
  
  /**
   * Expects work returned by assignWorkToAnAgent with an agent set; the agent is already marked
   * BUSY at this point. Failures are logged and turned into a status change plus an expedited
   * failover instead of being thrown.
   */
  public synchronized void executeWork(PendingAgentWork pendingAgentWork,
                          long readyPk,
                          long flowChartPk)
  {
    AgentInfoImpl agentInfoImpl = ((AgentInfoImpl)pendingAgentWork.getInfo());
    InternalAgent agent = null;
    
    try
    {
      // Looks up the agent through RMI each time; a missing binding or a remote failure leads to
      // the UNREACHABLE handling below.
      agent = (InternalAgent) getAgent(agentFactory, agentInfoImpl);
      
      // The agent receives a copy of the action rebuilt against its own context, the ready-row key
      // and the engine name, and returns the start time used for the executing-process record.
      Date startDate = agent.execute(makeAgentableProcessAction(pendingAgentWork.getProcessAction(),
                                                pendingAgentWork.getContextForAgent()),
                          pendingAgentWork.getContextForAgent(),
                          new Long(readyPk),
                          master.getConfiguration().getName());            
                          
      // Only synchronous work is recorded in the work map; asynchronous work therefore has no
      // entry for report or interrupt to find.
      if(!pendingAgentWork.getProcessAction().getAsynchronous())
      {
        //Synchronous job, so add to work map
        WorkInfo workInfo = new WorkInfo( new Long( readyPk ),
                                          flowChartPk,
                                          pendingAgentWork.getProcessAction().getDestroyOnSignal());
        
        // The agent is the key, so report and interrupt later find the ready-row key and the flow
        // chart key through this entry.
        agentCollection.addWork(pendingAgentWork.getInfo(),
                               workInfo);
                               
      }//Synchronous job, so add to work map

      
      // Records what the agent is now running, so a status query shows the command, the engine and
      // the flow chart.
      AgentResultImpl agentResult = new AgentResultImpl();
      agentResult.setBeginning( startDate );
      agentResult.setCommand( pendingAgentWork.getProcessAction().getCommand() );
      agentResult.setEngineName( master.getConfiguration().getName() );
      agentResult.setFlowChartName(pendingAgentWork.
                                   getContextForAgent().
                                   getFlowChart().
                                   getName() );
      agentInfoImpl.setExecutingProcess( agentResult );
      
      // Pushes the executing-process record to the collection; the status stays BUSY as set during
      // assignment.
      agentCollection.updateAgentStatus(agentInfoImpl);
        
    }
    catch(NotBoundException e)
    {
       // The registry has no such binding, so the agent is treated as unreachable.
       handleExecuteWorkFailed(e, agentInfoImpl, readyPk, AgentStatus.UNREACHABLE);
    }
    catch(RemoteException e)
    {
       handleExecuteWorkFailed(e, agentInfoImpl, readyPk, AgentStatus.UNREACHABLE);
    }
    catch(AgentException e)
    {
      try
      {
        // For an agent-side failure, the status is taken from the agent itself rather than
        // assumed.
        handleExecuteWorkFailed(e, agentInfoImpl, readyPk, agent.getInfo().getStatus());
      }
      catch(RemoteException re)
      {
        // Asking the agent for its status also failed remotely, so it falls back to UNREACHABLE;
        // the original agent exception is the one logged.
        handleExecuteWorkFailed(e, agentInfoImpl, readyPk, AgentStatus.UNREACHABLE);
      }
    }    
    
  }//executeWork(PendingAgentWork
  
  
  /**
   * Resolves the agent by the host name, registry port and bind name held in its info; used both
   * for executing work and for the registration ping.
   */
  public Agent getAgent(AgentFactory agentFactory, AgentInfo agentInfo) throws NotBoundException, RemoteException
  {
       return agentFactory.lookupAgent( agentInfo.getHost().getHostName(),
                                        agentInfo.getConfiguration().getRegistryPort(),
                                        agentInfo.getConfiguration().getRegistryBindName() );
  }                         
  
 
  /**
   * Logs the failure, stores the new status in the collection and asks for failover of the ready
   * row, so the work can be picked up again.
   */
  private final void handleExecuteWorkFailed(Exception e, AgentInfoImpl agentInfoImpl, long readyPk,
                                            AgentStatus newStatus)
  {
    master.getSystemLogger().log( Level.WARNING,
                                  ErrorMessages.makeUnableToExecuteWorkOnAgent(),
                                  e );
    agentInfoImpl.setStatus(newStatus); 
    agentCollection.updateAgentStatus(agentInfoImpl);
    expediteFailover(readyPk);
  }
  
   //Cause the failover thread to reexamine the failover
   //table immediately
   public void expediteFailover(long readyPk)
   {
     // Database failures are logged by doDatabaseWork and not passed to the caller.
     doDatabaseWork(new AgentFailover(readyPk));
   }
  
 


  
  /**
   * Builds a copy of the action bound to the agent's context flow chart, so the agent receives no
   * reference to the engine's own flow chart.
   */
  private final ProcessAction makeAgentableProcessAction(ProcessAction original,
                                                         FlowContextImplForAgent flowContext)
  {
    // The cast assumes the agent context always holds a FlowChartImpl.
    ProcessAction pa = new ProcessActionImpl( (FlowChartImpl)flowContext.getFlowChart(),
                                              original.getName() );

    pa.setAgentPool(original.getAgentPool());
    
    
    pa.setArguments( original.getArguments() );
    pa.setAsynchronous( original.getAsynchronous() );
    pa.setCommand( original.getCommand() );
    pa.setCommandProperties( original.getCommandProperties() );
    pa.setDestroyOnInterrupt( original.getDestroyOnInterrupt() );
    pa.setDestroyOnSignal( original.getDestroyOnSignal() );
    pa.setDestroyOnTimeout( original.getDestroyOnTimeout() );
    pa.setEnvironment( original.getEnvironment() );
    pa.setStderrFile( original.getStderrFile() );
    pa.setStdinFile( original.getStdinFile() );
    pa.setStdoutFile( original.getStdoutFile() );
    pa.setSignalsToMonitor( original.getSignalsToMonitor() );
    // An empty or null timeout expression is not copied; a rejected one is logged and the copy is
    // sent without a timeout expression.
    if(!StringUtil.isNullOrEmpty(original.getTimeoutExpression()))
    {
      try
      { 
        pa.setTimeoutExpression(original.getTimeoutExpression());
      }
      catch(EngineException ee)
      {
        master.getSystemLogger().log(Level.SEVERE, ee);
      }
    }
    
    pa.setTimeoutBusinessInterval(original.getTimeoutBusinessInterval());
    pa.setWorkingDirectory( original.getWorkingDirectory() );
    
    //Pass the engine contact info along to the Agent
    try
    {
      // The engine's contact details travel with the action as a reserved variable; if storing it
      // fails, the action is still sent.
      pa.getVariableManager().put("engine_contact_info_for_internal_flux_use_only", agentCollection.getEngineInfo());
    }
    catch(EngineException ene)
    {
      master.getSystemLogger().log(Level.WARNING, ene);
    }

    return pa;
  }//makeAgentableProcessAction(
  
  

  /**
   * Looks up an agent through a security-checked command.
   */
  public AgentInfo get(String host, int registryPort, String registryBindName)
                                                 throws EngineException, RemoteException
  {
    GetAgent getAgent = new GetAgent(master,
                             this,
                             host,
                             registryPort,
                             registryBindName);
    getAgent.runWithSecurityChecks(); 
    return (AgentInfo)getAgent.getCommandResult();
   }


  /**
   * Unlike get, this bypasses security checks and throws for an unknown agent instead of returning
   * null.
   */
  public AgentInfo getAgentPrivately(String host, int registryPort, String registryBindName)
                                                 throws EngineException
  {
    AgentInfo agentInfo = agentCollection.getAgent(host,
                                                   registryPort,
                                                   registryBindName);
    if(agentInfo != null)
     return agentInfo;
    else
      throw new EngineException(ErrorMessages.makeUnrecognizedAgent(host, registryPort, registryBindName));
  }


  /**
   * Defaults to the security-checked lookup.
   */
  public SortedSet getAll()
    throws RemoteException, EngineException
  {
    return getAll(true);
  }


  /**
   * Returns all Agents known to the agent collection, optionally
   * enforcing security checks.
   */
  public SortedSet getAll(boolean enforceSecurity)
    throws RemoteException, EngineException
  {
    GetAgents getAgents = new GetAgents(master, this);
    if(enforceSecurity)
    {
      getAgents.runWithSecurityChecks();
    }
    else
    {
      getAgents.runWithoutSecurityChecks();
    }
    
    return (SortedSet)getAgents.getCommandResult();
  }
  
  public Set getAllAgentsForThisEngine() throws RemoteException, EngineException,
                                                     UnknownHostException
  {
    return agentCollection.getAgentsForThisEngine();
  }                                                   

  public Set getAllAgentsForThisMachine() throws RemoteException, EngineException,
                                                     UnknownHostException
  {
    return agentCollection.getAgentsForThisMachine();
  }                                                 
  
  
  

  /**
   * Reads numbered keys "<type>.1", "<type>.2" and so on, stopping at the first missing index.
   * Example: production.1=hostA, production.2=*.*.*.* returns "*.*.*.*" when hostA is not this
   * machine; a gap such as a missing production.2 hides production.3.
   */
  private final String getMatchingHostName(String type)
  {
    int index = 1;
    Properties properties = getProperties();
    while ( true)
    {
      // The properties are loaded once per call, before the loop, so every index is read from the
      // same copy.
      String machineName = properties.getProperty(type + "." + index);
      if (machineName == null)
      {
        return null;
      }
      if (isMatchingHostnameOrIpAddress(machineName))
      {
        return machineName;
      }
      index++;
    }
  }
  
  public void interrupt(Set readyPks) throws EngineException
  {
    //Get all of the AgentInfos out of the work map,
    //and interrupt those with readyPks in readyPks
    Map workMap = agentCollection.getWorkMap();
    // Only agents with synchronous work are in the work map, so an interrupt reaches only those.
    for(Iterator iter = workMap.entrySet().iterator(); iter.hasNext(); )
    {
       Map.Entry entry = (Map.Entry)iter.next();
       
       WorkInfo workInfo = (WorkInfo)entry.getValue();
       if(readyPks.contains(workInfo.getReadyPk()))
       {
         try
         {
           interrupt((AgentInfo)entry.getKey());
         }
         catch(RemoteException re)
         {
           // The first remote failure ends the loop, so agents later in the map are not
           // interrupted.
           throw new EngineException(re);
         }
       }
    }
  }

  public void interrupt(AgentInfo agent )
    throws EngineException, RemoteException
  {
    new Interrupt(master, agent).runWithSecurityChecks();
  }


  /**
   * Blocks until the failover thread ends, normally after quit; if the waiting thread is
   * interrupted it returns early without rethrowing.
   */
  public void join()
  {
    try
    {
      // Returns only after the failover thread has ended.
      failoverThread.join();
    }
    catch( InterruptedException ex )
    {

    }
  }

  /**
   * Updates with new status.
   */
  public void notifyStatusChange( AgentInfo info ) throws RemoteException
  {
    try
    {
      // The cached entry is found by host, registry port and bind name, not by object identity.
      AgentInfo infoFromCache = agentCollection.getAgent(info.getHost().getHostName(),
                                    info.getConfiguration().getRegistryPort(),
                                    info.getConfiguration().getRegistryBindName());
      if(infoFromCache != null)
      {
        // Unchanged statuses are ignored, so repeated notifications do not cause database work.
        if(!infoFromCache.getStatus().equals(info.getStatus()))
        {
          //Update Agent Status
          agentCollection.updateAgentStatus(info);
          // A newly FREE agent prompts the store to update the ready table, so waiting work can be
          // assigned to it.
          if(info.getStatus().equals(AgentStatus.FREE))
          {
            doDatabaseWork(new ReportAgentFreed());
          }
        }
      }
      else
      {
        // An unknown agent is registered with no remote object or logger, so a missing registry
        // binding cannot be repaired here; errors become EngineExceptions.
        register(info, null, null);
      }
    }
    catch(EngineException ee)
    {
      // Failures are logged rather than thrown to the notifying agent.
      master.getSystemLogger().log(Level.WARNING, ee);
    }
  }

  /**
   * Public registration throws on any ping or registration failure.
   */
  public synchronized void register(AgentInfo agentInfo, Remote remote, AgentLogger agentLogger) throws EngineException
  {
    register(agentInfo, true, remote, agentLogger);
  }
  
  /**
   * Sets the flag before interrupting the thread, so the thread sees quit when it wakes.
   */
  public synchronized void quit()
  {
    quit = true;
    failoverThread.interrupt();
  }
  
  /**
   * Called when an agent finishes. Results are persisted only for synchronous work found in the
   * work map; the agent is reset in every case.
   */
  public synchronized void report( AgentInfo agentInfo ) throws EngineException, RemoteException
  {
    
    // Null when the work was asynchronous or the agent has no recorded work.
    WorkInfo workInfo = agentCollection.getWork(agentInfo);
    
    if( workInfo != null )
    {
      AgentResultPersistor agentResultPersistor =
                                    new AgentResultPersistor(master,
                                                             workInfo.getReadyPk(),
                                                             agentInfo.getLastResult());
      // Stores the agent's last result under the ready-row key recorded by executeWork.
      agentResultPersistor.runWithSecurityChecks();
      
      
      //Remove the agent from the pending work list if it is there
      agentCollection.removeWork(agentInfo);
    }
    
    
    // Runs whether or not work was found, so an agent that finished asynchronous work also returns
    // to FREE.
    resetAfterReport(agentInfo);

  }//report

  /**
   * Updates the cached agent in place: it copies the last result, clears the executing process and
   * sets FREE, then notifies any waiters.
   */
  private final void resetAfterReport(AgentInfo agentInfo) throws EngineException
  {
    
    //Reset agent to be FREE
    boolean found = false;

    // Scans the read-only view; the set cannot change size through it, but its agent objects can
    // still be updated.
    for( Iterator iter = getAgentsPrivately().iterator();
         iter.hasNext(); )
    {
      AgentInfo current = (AgentInfo)iter.next();

      // Matching uses AgentInfo.equals, so the reported object can be a different instance from
      // the cached one.
      if( current.equals( agentInfo ) )
      {
        AgentInfoImpl currentImpl = (AgentInfoImpl)current;
        currentImpl.setLastResult( agentInfo.getLastResult() );

        currentImpl.setExecutingProcess( null );
        currentImpl.setStatus( AgentStatus.FREE );
        
        found = true;

        agentCollection.updateAgentStatus(currentImpl);
        break;
      }//if( current.equals( agentInfo ) )

    }//for( Iterator iter
    
    
    // An agent missing from the cache that reports to the primary engine is registered quietly,
    // and failures are not thrown. In every other case the store is told an agent is free.
    if(!found && ((AgentInfoImpl)agentInfo).isReportingToPrimaryEngine())
    {
      register(agentInfo, false, null, null);
    }
    else
    {
      doDatabaseWork(new ReportAgentFreed());
    }

    // Wakes any thread waiting on this administrator's monitor.
    synchronized(this)
    {
      notifyAll();
    }

  }//resetAfterReport(AgentInfo agentInfo


  /**
   Registers an agent with synchronization.  The agent is pinged
   first; if its name is not bound in the registry, the given remote
   object is rebound under the agent's registry port and bind name.
   
   @throws EngineException If the agent cannot be pinged or registered
   and throwsException is set, or if the agent count is exceeded.
  */
  private final synchronized void register(AgentInfo agentInfo, boolean throwsException, Remote remote,
                                           AgentLogger agentLogger)
                                           throws EngineException
  {
    
    //First, get and ping the agent
    
    try
    {
      // A successful ping proves the agent's registry binding is reachable before it is added to
      // the cache.
      Agent agent = getAgent(agentFactory, agentInfo);
      agent.ping();
    }
    catch ( AgentException e )
    {
      if(throwsException)
      {
        throw new EngineException(e);
      }
    }
    catch(NotBoundException nbe)
    {
      // The agent's name is missing from its registry; if a remote object was supplied, it is
      // rebound locally under the agent's port and bind name.
      if(agentLogger != null)
      {
        agentLogger.log("Agent ping failed because Agent name not bound in the registry.");
        agentLogger.log("Trying to re-register Agent.");
      }
      
      try
      {
        if(remote != null)
        {
          // The URL has the form //localhost:<registry port>/<bind name>, so the rebind always
          // targets the registry on this host.
          Naming.rebind("//localhost:" + 
                      agentInfo.getConfiguration().getRegistryPort() + "/" +
                      agentInfo.getConfiguration().getRegistryBindName(), 
                       remote );
                     
         if(agentLogger != null)
         {
           agentLogger.log("Agent re-registered successfully.");
         }
                       
        }
      }
      catch(Exception e)
      {
        if(agentLogger != null)
        {
          agentLogger.log("Agent re-registration failed.");
        }
          
        if(throwsException)
              throw new EngineException(e);
      }
       
    }
    catch(RemoteException re)
    {
      // With throwsException false, a remote ping failure is ignored and registration continues.
      if(throwsException)
        throw new EngineException(re);
    }

    
    try
    {
      // An UNREGISTERED agent enters the cache as STOPPED.
      if(agentInfo.getStatus().equals(AgentStatus.UNREGISTERED))
      {
        ((AgentInfoImpl)agentInfo).setStatus(AgentStatus.STOPPED);
      }      
      
      // The limit is skipped for evaluation keys and for agents this engine already knows.
      // Example: with an agent count of 2 and two agents already on this machine, a third, new
      // agent is refused. With no matching count entry the limit is 0, so any new agent is
      // refused.
      if(!isEvalOrOemEval()&&
         getAllAgentsForThisMachine().size() >= getAgentCount() &&
         !getAllAgentsForThisEngine().contains(agentInfo))
      {
        // This error is thrown even when throwsException is false, because only remote and
        // host-lookup errors are caught below.
        throw new EngineException(ErrorMessages.makeAgentCountExceededError());
      }
        
      // Added to the cache only after the ping and limit checks pass.
      agentCollection.addAgent(agentInfo);
      
      if(agentInfo.getStatus().equals(AgentStatus.FREE))
      {
        doDatabaseWork(new ReportAgentFreed());
      }
      
    }
    catch(RemoteException re)
    {
      if(throwsException)
        throw new EngineException(re);
    }
    catch(UnknownHostException ue)
    {
      if(throwsException)
        throw new EngineException(ue);
    }
  }//register(AgentInfo

  
  /**
   * Runs one database unit in a transaction; an EngineException is logged as severe and swallowed,
   * so callers continue.
   */
  private final void doDatabaseWork(UseAndCloseConnection work)
  {
    try
    {
      handler.executeAndThrowEngineException( work );
    }
    catch(EngineException e)
    {
      master.getSystemLogger().severe(e.getMessage());
    }
  }//doDatabaseWork(
  
  /**
   * Finds a key "<prefix>.agent-count" whose "<prefix>" entry names this machine. Example:
   * production.1.agent-count=5 with production.1 matching the host returns 5. Properties
   * enumeration order is unspecified, so when several prefixes match, any of them can win.
   */
  public static int getAgentCount()
  {
    Properties properties = getProperties();
    try
    {
      Enumeration enumeration = properties.keys();
      while (enumeration.hasMoreElements())
      {
        String propertyName = (String) enumeration.nextElement();
        // Only keys ending in ".agent-count" are considered.
        if (propertyName.endsWith(".agent-count"))
        {
          // The machine name is read from the key with the ".agent-count" suffix removed.
          String machineName = properties.getProperty(propertyName.substring(0, propertyName.indexOf(".agent-count")));
          if (isMatchingHostnameOrIpAddress(machineName) )
          {
            String agentCount = properties.getProperty((String) propertyName);
            return Integer.parseInt(agentCount);
          }
        }
      }
      return 0;
    }
    catch (Exception e)
    {
    }
    // Any exception, such as an unparsable count or a missing machine entry, gives 0.
    return 0;
  }

  /**
   * Tests the machine name against this machine.
   * @return true if machineName matches this machine.
   */
  private static final boolean isMatchingHostnameOrIpAddress( String machineName )
  {
    // The pattern "*.*.*.*" matches every machine without any address lookup.
    if( machineName.equals( "*.*.*.*" ) )
    {
      return true;
    }
    
    // With no non-loopback local address found, nothing but the full wildcard can match.
    InetAddress[] localhosts = findLocalHosts();
    if( localhosts.length == 0 ) return false;

    return checkAgainstLocalhosts(localhosts, machineName);
  }

  /**
   * Each local address is tried in turn; the first match returns true. Patterns without '*' are
   * compared exactly, ignoring case; numeric wildcards are compared byte by byte; name wildcards
   * are compared by labels from the right.
   */
  private static final boolean checkAgainstLocalhosts( InetAddress[] localhosts,
                                                       String nameOrIpFromLicenseFile)
  {
    for( int index = 0; index < localhosts.length; index++ )
    {
      InetAddress localhost = localhosts[index];

      //If no '*' sign, then must be an name or IP address, so make simple comparison
      if( nameOrIpFromLicenseFile.indexOf( "*" ) == -1)
      {
        // Both the resolved host name and the textual address are accepted.
        String hostname = localhost.getHostName();
        String hostaddress = localhost.getHostAddress();
        if( nameOrIpFromLicenseFile.equalsIgnoreCase(hostname ) ||
            nameOrIpFromLicenseFile.equalsIgnoreCase(hostaddress))
        {
          return true;
        }
      }
      else //There is an asterisk, so do more detailed parsing
      {
        //Wildcarded IP address
        if(!isCharacter(nameOrIpFromLicenseFile))
        {
          byte parts[] = new byte[4];

          for(int j=0; j<parts.length; j++)
          {
            parts[j] = -1;
          }
          //Parse out the address string
          StringTokenizer st = new StringTokenizer(nameOrIpFromLicenseFile, ".");
          boolean match = true;
          // Example: "192.168.*.*" compares 192 and 168 with the first two address bytes;
          // Short.valueOf("192").byteValue() is -64, the same signed byte Java stores for 192.
          for(int j=0; j<parts.length; j++)
          {
            String token = st.nextToken();
            if(!(token.equals("*")))
            {
              byte aPart;

              try
              {
                // Parses through Short so that values up to 255 are narrowed to the signed byte
                // form used by InetAddress.getAddress.
                aPart = Short.valueOf(token).byteValue();
              }
              catch (NumberFormatException e)
              {
                return false;
              }

              // Only the first four address bytes are compared.
              if(aPart != getPart(localhost, j))
              {
                match = false;
                break;
              }
            }
          }//for(int j=0; j<parts.length; j++)

          if(match)
          {
            return match;
          }
        }
        else //Must be machine name wildcarded
        {
          //can't have more than one '*'
          if(containsTwoStarts(nameOrIpFromLicenseFile)) return false;

          //Must start with '*'
          if(!(nameOrIpFromLicenseFile.startsWith("*"))) return false;

          // Splits the pattern, the host name and the host address into dot-separated labels.
          String[] parsedFromFile = tokenize(nameOrIpFromLicenseFile);
          String[] parsedLocalHostName = tokenize(localhost.getHostName());
          String[] parsedLocalHostAddress = tokenize(localhost.getHostAddress());

          // The host address is tried before the host name.
          if(matchStringWithStar(parsedFromFile, parsedLocalHostAddress) ||
             matchStringWithStar(parsedFromFile, parsedLocalHostName))
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * True when the first and last '*' are at different positions, meaning there is more than one.
   */
  private static final boolean containsTwoStarts(String nameOrIpFromLicenseFile)
  {
    return ((nameOrIpFromLicenseFile.indexOf('*')) !=
              (nameOrIpFromLicenseFile.lastIndexOf('*')));
  }

  /**
   * Returns the raw signed byte at the given position of the address.
   */
  private static final byte getPart(InetAddress localhost, int part)
  {
    return (localhost.getAddress())[part];
  }

  /**
   * Any character with distinct upper and lower case makes the pattern count as a name; "10.0.*.*"
   * has none and is handled as an address.
   */
  private static final boolean isCharacter(String nameOrIpFromLicenseFile)
  {
    String string = nameOrIpFromLicenseFile;
    String upper = string.toUpperCase();
    String lower = string.toLowerCase();

    // Digits, dots and '*' are unchanged by case conversion.
    if(upper.equals(lower))
    {
      return false;
    }
    return true;
  }

  /**
   * Compares labels from the right. Example: "*.example.com" against "build.example.com" reverses
   * to [com, example, *] and [com, example, build]; com and example match, then '*' at index 2
   * gives true. For "*.com", the '*' sits at index 1 and is compared literally, so it fails.
   */
  private static final boolean matchStringWithStar(String[] fromLicenseFile, String[] fromLocalHost)
  {
    //Must be equal or *.xxx.xxx, with at least 2 trailing parts
    if(fromLicenseFile.length > fromLocalHost.length) return false;

    // Both arrays are reversed so index 0 is the rightmost label.
    fromLicenseFile = reverse(fromLicenseFile);
    fromLocalHost = reverse(fromLocalHost);

    for(int i=0; i<fromLicenseFile.length; i++)
    {
      // A '*' at reversed index 0 or 1 is not treated as a wildcard and falls through to the
      // literal comparison.
      if(fromLicenseFile[i].equals("*") && i >= 2)
      {
        return true;
      }
      else if(!(fromLicenseFile[i].equalsIgnoreCase(fromLocalHost[i])))
      {
        return false;
      }
    }

    return false;
  }

  /**
   * Returns a new array; the argument is left unchanged.
   */
  private static final String[] reverse(String[] original)
  {
    String[] reversed = new String[original.length];
    int maxIndex = original.length - 1;
    for(int i=0; i<original.length; i++)
    {
      reversed[maxIndex - i] = original[i];
    }
    return reversed;
  }

  /**
   * Empty labels are dropped by StringTokenizer, so "a..b" gives two tokens.
   */
  private static final String[] tokenize(String ipAddpress)
  {
    StringTokenizer st = new StringTokenizer(ipAddpress, ".");
    String[] tokenized = new String[st.countTokens()];
    for(int i=0; st.hasMoreTokens(); i++)
    {
      tokenized[i] = st.nextToken();
    }

    return tokenized;
  }


  /**
   * Gathers this host's addresses by address lookup, by name lookup and by getLocalHost; each
   * lookup that fails is skipped, and duplicates may remain.
   */
  private static final InetAddress[] findLocalHosts()
  {
    List result = new LinkedList();

    try
    {
       // Resolves the local address back to every address registered for it.
       InetAddress[] localhosts = InetAddress.getAllByName(InetAddress.getLocalHost().getHostAddress());
       result.addAll(Arrays.asList(localhosts));
    }
    catch(Exception e) {}

    try
    {
       InetAddress[] localhosts = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
       result.addAll(Arrays.asList(localhosts));
    }
    catch(Exception e) {}

    try
    {
       result.add(InetAddress.getLocalHost());
    }
    catch(Exception e) {}

    for( Iterator iter = result.iterator(); iter.hasNext(); )
    {
      InetAddress inetAddress = (InetAddress)iter.next();

      // Loopback entries are removed so a pattern cannot match through "localhost" or 127.0.0.1.
      if(inetAddress.getHostName().equalsIgnoreCase("localhost") ||
         inetAddress.getHostAddress().equalsIgnoreCase("127.0.0.1") )
      {
        iter.remove();
      }
    }

    // May be empty when every lookup failed or only loopback addresses were found.
    return (InetAddress[]) result.toArray(new InetAddress[0]);
  }
  
  
  /**
   * True when "evaluation.1" or "oem-evaluation.1" is present; register then skips the agent-count
   * limit.
   */
  public static boolean isEvalOrOemEval()
  {
    boolean retVal=false;
    Properties props = getProperties();
    if(props.keySet().contains("evaluation.1") ||
       props.keySet().contains("oem-evaluation.1"))
       retVal = true;

    return retVal;
  }
  
  
  /**
   * Reloads the resource on every call, so changes to it take effect without a restart. A missing
   * or unreadable resource yields empty properties.
   */
  private final static Properties getProperties()
  {
    Properties properties = new Properties();
    Factory factory = Factory.makeInstance();
    Version version = factory.getVersion();
    // The resource name includes the running engine's major and minor version numbers, for example
    // "-7-2.txt" for version 7.2.
    String licenseKeyName = "fluxkey-" + version.getMajorVersionNumber() + "-"
                            + version.getMinorVersionNumber() + ".txt";

    Loader loader = new Loader();
    // The resource is loaded without failing when it is absent; both a null result and a null
    // stream leave the properties empty.
    Loaded loaded = loader.load( licenseKeyName, false);
    InputStream resource = loaded != null ? loaded.getResource() : null;
    // The stream is closed in every case once loading has been attempted; read and close errors
    // are ignored.
    if(loaded != null && resource != null)
    {
      try
      {
        properties.load(resource);
      }
      catch (IOException e) {}
      finally
      {
        try
        {
          resource.close();
        }
        catch(IOException io){}
      }

    }
    return properties;
  }
  
  
  /**
   * After a started agent is recorded, the store is told an agent may be free, so waiting work can
   * reach it.
   */
  public void start(AgentInfo agent) throws EngineException, RemoteException
  {
    Start start = new Start(master,
                            this,
                            agent);
    start.runWithSecurityChecks();
    // Database errors here are logged by doDatabaseWork and not thrown.
    doDatabaseWork(new ReportAgentFreed());
  }
  
  public void stop(AgentInfo agent) throws EngineException, RemoteException
  {
    Stop stop = new Stop(master,
                         this,
                         agent);

    stop.runWithSecurityChecks();
  }
  
  
  /**
   * Drops both the agent and any work recorded for it, so a later report for that work finds
   * nothing to persist.
   */
  public synchronized void unregister(AgentInfo agent)
  {
    agentCollection.removeAgent(agent);
    agentCollection.removeWork(agent);
  }
  

  /**
   * Database unit that lets the store update the ready table after an agent becomes available; it
   * is run through doDatabaseWork.
   */
  public class ReportAgentFreed extends UseAndCloseConnectionExternal
  {
    public ReportAgentFreed()
    {
      
    }
    
    public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception
    {
      // Uses the connection supplied by the transaction handler; commit and close are left to
      // UseAndCloseConnectionExternal.
      master.getStore().updateReadyTableWhenAgentIsFree(con, log);
    }
  }
  
  
  /**
   * Order matters: MACHINE_NAME must be set before the collection is built, because it is passed
   * to the collection's constructor. The failover thread starts last, after every field has been
   * set.
   */
  public AgentAdministratorImpl(Master master) throws Throwable
   {
     
     this.master = master;
     
     // Production entries take precedence over development entries.
     String machineNameLocal = getMatchingHostName();
     if(machineNameLocal != null)
     {
       MACHINE_NAME = machineNameLocal;
     }
     else
     {
       MACHINE_NAME = DEFAULT_MACHINE_NAME;
     }
     
    Class cachedClass;
    // Cluster networking chooses the network-backed collection; otherwise a local one is used.
    if(master.getConfiguration().getClusterNetworking())
    {
      cachedClass = ClassForName.forName("prisato.agent.NetworkCachedAgentCollection");
    }
    else
    {
      cachedClass = ClassForName.forName("prisato.agent.LocalCachedAgentCollection");                                                                            
    }
     
    // Both collection classes must have a public (Master, String) constructor; the Class objects
    // are cached in the static fields on first use.
    Constructor constructor = cachedClass.getConstructor( masterClass != null ? masterClass :
                            (masterClass = classForNameOrFail( "prisato.Master" )), 
                             stringClass != null ? stringClass :
                             (stringClass = classForNameOrFail( "java.lang.String" ) ));
    agentCollection = (AgentCollection)constructor.newInstance( new Object[]{master, 
                                                                      MACHINE_NAME});
    handler = new TransactionHandler(master, master.getSystemLogger());
    // The thread receives this administrator, so it is created only after the collection and
    // handler exist.
    failoverThread = new AgentFailoverThread(this, master);
    failoverThread.start();
   }

  /**
   * Turns a missing class into an error so it can be used inside field-initializing expressions
   * without a checked exception.
   */
  static Class classForNameOrFail( String className ) // throws NoClassDefFoundError
  {
    try
    {
      return Class.forName(className);
    }
    catch( ClassNotFoundException ex )
    {
      throw new NoClassDefFoundError( ex.getMessage() );
    }
  }
  
  /**
   * Result of assignWorkToAnAgent, passed on to executeWork. When isAssigned is false, info is
   * null and the work has not gone to any agent.
   */
  public class PendingAgentWork
  {
    private boolean isAssigned = false;
    private AgentInfo info;
    private ProcessAction processAction;
    private FlowContextImplForAgent contextForAgent;

    public AgentInfo getInfo() {
      return info;
    }

    public ProcessAction getProcessAction() {
      return processAction;
    }

    public FlowContextImplForAgent getContextForAgent() {
      return contextForAgent;
    }
    
    public boolean isAssigned()
    {
      return isAssigned;
    }

    public PendingAgentWork(AgentInfo info,
                            boolean isAssigned,
                            ProcessAction processAction,
                            FlowContextImplForAgent contextForAgent) {
      this.info=info; this.isAssigned=isAssigned;
      this.processAction=processAction; this.contextForAgent= contextForAgent;
    }
  }
  
 
}
