/*
 * Registry of known agents and of the work each agent holds, with lookups by machine, by engine
 * and by RMI host, port and bind name.
 */
package prisato.agent;

import flux.EngineException;
import flux.agent.AgentInfo;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public interface AgentCollection {

	public SortedSet getAgents() throws EngineException;

	public Set getAgentsForThisMachine() throws EngineException;
	
	public Set getAgentsForThisEngine() throws EngineException;

	public AgentInfo getAgent(String hostName,int rmiRegistryPort,String rmiBindName)
							throws EngineException;

	public void updateAgentStatus(AgentInfo config);

	public void addAgent(AgentInfo config);

	public void removeAgent(AgentInfo config);
	
	/**
	 * The failover thread reads this map with AgentInfo keys and WorkInfo values.
	 */
	public Map getWorkMap() throws EngineException;
	
	public void addWork(AgentInfo agent,WorkInfo work);
	
	public WorkInfo getWork(AgentInfo agent) throws EngineException;
	
	public void removeWork(AgentInfo agent);
	
	public Set getEngineInfo() throws EngineException;

}
