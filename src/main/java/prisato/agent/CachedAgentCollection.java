package prisato.agent;

import flux.EngineException;
import flux.agent.AgentInfo;

import prisato.Master;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jboss.cache.CacheException;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

/**
 * Keeps the registered agents and their pending work in a tree cache. Agents are kept under
 * /FLUX_AGENTS/&lt;machine name&gt;/&lt;engine name&gt;, keyed by their AgentInfo; pending work under
 * /FLUX_AGENT_WORK, keyed by the AgentInfo working on it.
 */
public abstract class CachedAgentCollection implements AgentCollection
{
  protected static final String AGENTS_ROOT = "/FLUX_AGENTS";
  protected static final String WORK_ROOT = "/FLUX_AGENT_WORK";

  protected Master master;
  protected final String machineName;

  /**
   * Orders agents by host, registry port and bind name, the fields AgentInfoImpl.equals compares.
   */
  private static final Comparator AGENT_ORDER = new Comparator()
  {
    public int compare(Object o1, Object o2)
    {
      // Two agents with the same key count as one in a set ordered by this comparator.
      return key((AgentInfo) o1).compareTo(key((AgentInfo) o2));
    }
  };

  protected abstract void initCache() throws Exception;

  public abstract TreeCache getCache();

  private static String key(AgentInfo agent)
  {
    return agent.getHost().getHostName() + ":" + agent.getConfiguration().getRegistryPort() + "/"
           + agent.getConfiguration().getRegistryBindName();
  }

  private final String engineName()
  {
    return master.getConfiguration().getName();
  }

  private final Fqn thisEngine()
  {
    // For machine "m1" and engine "e1", this is /FLUX_AGENTS/m1/e1.
    return Fqn.fromString(AGENTS_ROOT + "/" + machineName + "/" + engineName());
  }

  /**
   * Collects the agents kept at <var>fqn</var> and every node below it.
   */
  private final void collect(Fqn fqn, Set result) throws CacheException
  {
    // A node with no data or no children may give null; both cases are checked.
    Set keys = getCache().getKeys(fqn);
    if (keys != null)
    {
      for (Iterator iter = keys.iterator(); iter.hasNext();)
      {
        Object key = iter.next();
        // Each key maps to itself (see addAgent), so the value is the AgentInfo.
        result.add(getCache().get(fqn, key));
      }
    }
    Set children = getCache().getChildrenNames(fqn);
    if (children != null)
    {
      for (Iterator iter = children.iterator(); iter.hasNext();)
      {
        collect(new Fqn(fqn, iter.next()), result);
      }
    }
  }

  private final Set collect(String fqn) throws EngineException
  {
    // A TreeSet ordered by AGENT_ORDER keeps one entry per key, even if the same agent sits under
    // two nodes. It also gives getAgents its sorted order.
    Set result = new TreeSet(AGENT_ORDER);
    try
    {
      collect(Fqn.fromString(fqn), result);
    }
    catch (CacheException e)
    {
      throw new EngineException(e);
    }
    return result;
  }

  public SortedSet getAgents() throws EngineException
  {
    // The cast holds because collect always returns a TreeSet.
    return (SortedSet) collect(AGENTS_ROOT);
  }

  public Set getAgentsForThisMachine() throws EngineException
  {
    // Covers the agents of every engine on this machine.
    return collect(AGENTS_ROOT + "/" + machineName);
  }

  public Set getAgentsForThisEngine() throws EngineException
  {
    return collect(thisEngine().toString());
  }

  public AgentInfo getAgent(String hostName, int rmiRegistryPort, String rmiBindName) throws EngineException
  {
    // A linear scan. The host name matches ignoring case; the bind name must match exactly.
    for (Iterator iter = getAgents().iterator(); iter.hasNext();)
    {
      AgentInfo agent = (AgentInfo) iter.next();
      if (agent.getHost().getHostName().equalsIgnoreCase(hostName)
          && agent.getConfiguration().getRegistryPort() == rmiRegistryPort
          && agent.getConfiguration().getRegistryBindName().equals(rmiBindName))
      {
        return agent;
      }
    }
    return null;
  }

  /**
   * Replaces the agent kept under the same key, wherever it is registered.
   */
  public void updateAgentStatus(AgentInfo config)
  {
    try
    {
      Fqn fqn = findAgentNode(Fqn.fromString(AGENTS_ROOT), config);
      // An agent found nowhere is added under this engine.
      getCache().put(fqn != null ? fqn : thisEngine(), config, config);
    }
    catch (CacheException e)
    {
      // The writing methods only log a cache failure; the reading methods throw EngineException.
      master.getSystemLogger().warning(e.getMessage());
    }
  }

  private final Fqn findAgentNode(Fqn fqn, AgentInfo agent) throws CacheException
  {
    Set keys = getCache().getKeys(fqn);
    // Depth-first search; the first node holding the agent wins.
    if (keys != null && keys.contains(agent))
    {
      return fqn;
    }
    Set children = getCache().getChildrenNames(fqn);
    if (children != null)
    {
      for (Iterator iter = children.iterator(); iter.hasNext();)
      {
        Fqn found = findAgentNode(new Fqn(fqn, iter.next()), agent);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  public void addAgent(AgentInfo config)
  {
    try
    {
      getCache().put(thisEngine(), config, config);
    }
    catch (CacheException e)
    {
      master.getSystemLogger().warning(e.getMessage());
    }
  }

  public void removeAgent(AgentInfo config)
  {
    try
    {
      Fqn fqn = findAgentNode(Fqn.fromString(AGENTS_ROOT), config);
      // An agent that is not found is left alone.
      if (fqn != null)
      {
        getCache().remove(fqn, config);
      }
    }
    catch (CacheException e)
    {
      master.getSystemLogger().warning(e.getMessage());
    }
  }

  public Map getWorkMap() throws EngineException
  {
    Map result = new HashMap();
    try
    {
      Set keys = getCache().getKeys(WORK_ROOT);
      if (keys != null)
      {
        for (Iterator iter = keys.iterator(); iter.hasNext();)
        {
          Object key = iter.next();
          result.put(key, getCache().get(WORK_ROOT, key));
        }
      }
    }
    catch (CacheException e)
    {
      throw new EngineException(e);
    }
    return result;
  }

  public void addWork(AgentInfo agent, WorkInfo work)
  {
    try
    {
      // One work entry per agent; adding again replaces the earlier one.
      getCache().put(WORK_ROOT, agent, work);
    }
    catch (CacheException e)
    {
      master.getSystemLogger().warning(e.getMessage());
    }
  }

  public WorkInfo getWork(AgentInfo agent) throws EngineException
  {
    try
    {
      return (WorkInfo) getCache().get(WORK_ROOT, agent);
    }
    catch (CacheException e)
    {
      throw new EngineException(e);
    }
  }

  public void removeWork(AgentInfo agent)
  {
    try
    {
      getCache().remove(WORK_ROOT, agent);
    }
    catch (CacheException e)
    {
      master.getSystemLogger().warning(e.getMessage());
    }
  }

  /**
   * Returns the names of the engines that have agents registered in this cache.
   */
  public Set getEngineInfo() throws EngineException
  {
    Set result = new HashSet();
    try
    {
      Fqn agents = Fqn.fromString(AGENTS_ROOT);
      Set machines = getCache().getChildrenNames(agents);
      if (machines != null)
      {
        for (Iterator iter = machines.iterator(); iter.hasNext();)
        {
          Set engines = getCache().getChildrenNames(new Fqn(agents, iter.next()));
          if (engines != null)
            result.addAll(engines);
        }
      }
    }
    catch (CacheException e)
    {
      throw new EngineException(e);
    }
    // This engine is always included, even when none of its agents are registered.
    result.add(engineName());
    return Collections.unmodifiableSet(result);
  }

  public CachedAgentCollection(Master master, String machineName) throws Exception
  {
    // Route commons logging to a no-op logger
    System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
    // The logging property above is set for the whole JVM, before initCache runs.
    this.master = master;
    this.machineName = machineName;
    // Called from the constructor, so a subclass's own field initializers have not run yet. master
    // and machineName are already set.
    initCache();
  }
}
