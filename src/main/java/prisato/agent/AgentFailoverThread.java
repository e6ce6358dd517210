/*
 * Background loop that keeps the engine's agent work consistent. Every five seconds it forwards
 * raised signals to agents whose work is destroyed on a signal. Once per configured failover
 * interval it then confirms or fails over pending ready entries, pings agents to update their
 * reachability, and reports free agents. All database steps go through one TransactionHandler,
 * whose errors are logged rather than thrown.
 */
package prisato.agent;

import flux.EngineException;
import flux.agent.Agent;
import flux.agent.AgentFactory;
import flux.agent.AgentInfo;
import flux.agent.AgentStatus;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ConfigurationHelper;
import prisato.ErrorMessages;
import prisato.Master;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnection;
import prisato.database.UseAndCloseConnectionExternal;

import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class AgentFailoverThread extends Thread {
	private GetNextPendingReadyPk work = new GetNextPendingReadyPk();
	private AgentAdministratorImpl agentAdministrator;
	private Master master;
	private TransactionHandler handler;
	private long failoverinterval;
	
	public void run() {
		
		// Starting at zero makes the first pass run the failover checks right after the first
		// sleep.
		long lastFailOverCheck=0;
		
		// The quit flag is only checked between passes, so stopping can take the five-second sleep
		// plus one pass.
		while(!agentAdministrator.isQuit()) {
			try {

				Thread.sleep(5000);

				checkForTimeOutAndSignals();
				
				// Example: with a 60000 ms interval and the last check ending at t=100000, the
				// checks run again on the first pass after t=160000. The time is taken after the
				// checks, so the interval is measured from their end.
				if(System.currentTimeMillis() > (lastFailOverCheck+failoverinterval)) {
			
					// The same snapshot feeds all three steps, so status changes made by the first
					// step are visible to the later ones.
					Set allAgentsForThisEngine = agentAdministrator.getAllAgentsForThisEngine();
					
					failoverBusyAgentsIfTheirPingFails(allAgentsForThisEngine);

					doReachabilityCheck(allAgentsForThisEngine);
					
					failOverJobsThatAreWaitingForFreeAgents(allAgentsForThisEngine);
					
					lastFailOverCheck = System.currentTimeMillis();
				}

			} catch (InterruptedException e) {
				// do nothing here.
			} catch (EngineException e) {
				master.getSystemLogger().log(Level.WARNING,ErrorMessages.makeAgentFailoverHadAnError(),e);
			} catch (RemoteException e) {
				master.getSystemLogger().log(Level.WARNING,ErrorMessages.makeAgentFailoverHadAnError(),e);
			} catch (UnknownHostException e) {
				master.getSystemLogger().log(Level.WARNING,ErrorMessages.makeAgentFailoverHadAnError(),e);
			}
		}
	}

	/**
	 * For each work item that is to be destroyed on a signal, looks up the
	 * signals raised for its flow chart and forwards them to the working agent.
	 * 
	 * @throws EngineException
	 */
	private final void checkForTimeOutAndSignals() throws EngineException {
		// Iterates the live work map rather than a copy.
		Iterator iterator = agentAdministrator.getAgentCollection().getWorkMap().entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			
			WorkInfo workInfo = (WorkInfo) entry.getValue();
			
			if(workInfo.isDestroyOnSignal()) {
				GetRaisedSignals work = new GetRaisedSignals(workInfo.getFlowChartPk());
				doDatabaseWork(work);
				Set raisedSignals = work.getRaisedSignals();
				
				try {
					// The store may return null or an empty set, and both mean nothing to forward.
					if(workInfo.isDestroyOnSignal() && (raisedSignals != null) && (!raisedSignals.isEmpty())) {
						AgentInfo info = (AgentInfo) entry.getKey();
						InternalAgent agent = (InternalAgent) AgentFactory.makeInstance().lookupAgent(
								info.getHost().getHostName(),
								info.getConfiguration().getRegistryPort(),
								info.getConfiguration().getRegistryBindName()
									);
						agent.raiseSignals(raisedSignals);
					}
				} catch (RemoteException e) {
					// Rethrowing ends the scan and skips this pass's failover checks; run logs it
					// and retries on the next pass.
					throw new EngineException(e);
				} catch (NotBoundException e) {
					throw new EngineException(e);
				}
				 
			}
		}
	}

	
	/*
	 * Looks up the next ready pk that is waiting for an agent to finish and
	 * collects the agents working on it. If no agent works on it, the ready
	 * entry is failed over.
	 */
	private final WorkingAgents getNextPendingAgents() throws EngineException {
		// Advances the shared cursor, so each call yields the next pending pk after the previous
		// one until the store returns null.
		doDatabaseWork(work);
		Long readyPk = work.getReadyPk();
		if(readyPk == null) {
			return null;
		}
		
		Set workingAgents = new HashSet();
		// Cheap probe before scanning every agent's assigned work.
		if(agentAdministrator.getAgentCollection().getWorkMap().containsValue(new WorkInfo(readyPk,0,false))) {
			// Copying the key set means the scan works on a snapshot of the agents holding work.
			Set set = new HashSet(agentAdministrator.getAgentCollection().getWorkMap().keySet());
			Iterator keys = set.iterator();
			while(keys.hasNext()) {
				AgentInfo currentAgentInfo = (AgentInfo) keys.next();
				Long candidateValue = agentAdministrator.getAgentCollection().getWork(currentAgentInfo).getReadyPk();
				if((candidateValue != null) && readyPk.equals(candidateValue)) {
					workingAgents.add(currentAgentInfo);
				}
			}
		}
		
		// With no agent holding this pk, nothing can finish it, so its failover is requested here.
		if(workingAgents.isEmpty()) {
			doDatabaseWork(new AgentFailover(readyPk));
		}
		
		return new WorkingAgents(readyPk,workingAgents);
	}
	
	/**
	 * Errors are logged as severe and swallowed, so callers continue with whatever state the unit
	 * of work left behind.
	 */
	private final void doDatabaseWork(UseAndCloseConnection work) {
		try {
			handler.executeAndThrowEngineException(work);
		} catch (EngineException e) {
			master.getSystemLogger().severe(e.getMessage());
		}
	}

	private final void failOverJobsThatAreWaitingForFreeAgents(Set allAgentsForThisEngine) {
		if(allAgentsForThisEngine!=null) {
			Iterator iterator = allAgentsForThisEngine.iterator();
			while (iterator.hasNext()) {
				AgentInfo agentInfo = (AgentInfo) iterator.next();
				// Runs one ReportAgentFreed unit of work per free agent; five free agents give
				// five runs.
				if(agentInfo.getStatus().equals(AgentStatus.FREE)) {
					doDatabaseWork(agentAdministrator.new ReportAgentFreed());
				}
			}
		}
	}
	
	private final void doReachabilityCheck(Set allAgentsForThisEngine) {
		if(allAgentsForThisEngine!=null) {
			// ping all agents - see if they are still reachable
			Iterator iterator = allAgentsForThisEngine.iterator();
			while (iterator.hasNext()) {
				AgentInfoImpl agentInfo = (AgentInfoImpl) iterator.next();
				// Unreachable agents are asked for their own info, and the agent's reported status
				// replaces the stale one; any lookup or remote failure leaves it unreachable.
				if(agentInfo.getStatus().equals(AgentStatus.UNREACHABLE)) {					
					try {
						Agent agent = agentAdministrator.getAgent(AgentAdministratorImpl.agentFactory, agentInfo);
						AgentInfo agentSideInfo = agent.getInfo();
						agentInfo.setStatus(agentSideInfo.getStatus());
						agentAdministrator.getAgentCollection().updateAgentStatus(agentInfo);
					} catch (NotBoundException e) {
						// do nothing here
					} catch (RemoteException e) {
						// do nothing here - the agent is still unreachable
					}
				} else {
					try {

						// get the actual agent (not the info)
						Agent agent = agentAdministrator.getAgent(AgentAdministratorImpl.agentFactory, agentInfo);

						// try to ping it
						agent.ping();
						

					} catch (Exception e) {
						// Any exception from lookup or ping, not just remote ones, marks the agent
						// unreachable.
						master.getSystemLogger().log(Level.INFO,e);
						// this agent failed the ping check, mark it unreachable
						agentInfo.setStatus(AgentStatus.UNREACHABLE);
						agentAdministrator.getAgentCollection().updateAgentStatus(agentInfo);

					}
				}
			}
		}
		
	}

	/**
	 * Walks every pending ready pk and fails it over unless some agent of this engine still
	 * reports that pk as its current work. If the engine agent set is null, no agent can confirm,
	 * so every pending pk is failed over.
	 */
	private final void failoverBusyAgentsIfTheirPingFails(Set allAgentsForThisEngine) throws EngineException {
		
		WorkingAgents nextPendingAgents;
		while ((nextPendingAgents = getNextPendingAgents()) != null) {
			boolean success = false;
			if(allAgentsForThisEngine!=null) {

				Set agentInfos = nextPendingAgents.getAgentInfos();
				Iterator iterator = agentInfos.iterator();
				while(iterator.hasNext()) {
					AgentInfoImpl info = (AgentInfoImpl) iterator.next();
					// Agents that belong to other engines are left for those engines to check.
					if(allAgentsForThisEngine.contains(info)) {
						try {
							InternalAgent agent = (InternalAgent) agentAdministrator.getAgent(AgentAdministratorImpl.agentFactory, info);

							Long workPk = agent.getWorkPk();

							// Only the agent's own answer counts; a matching map entry alone does
							// not confirm the work.
							if (nextPendingAgents.getReadyPk().equals(workPk)) {
								success=true;
								break;
							}


						} catch (NotBoundException e) {
							master.getSystemLogger().log(Level.WARNING,e);
							info.setStatus(AgentStatus.UNREACHABLE);
							agentAdministrator.getAgentCollection().updateAgentStatus(info);
						} catch (RemoteException e) {
							master.getSystemLogger().log(Level.WARNING,e);
							info.setStatus(AgentStatus.UNREACHABLE);
							agentAdministrator.getAgentCollection().updateAgentStatus(info);
						}
					}
				}
				
			}
			
			if (!success) {
				// work still holds the pk fetched by getNextPendingAgents for this iteration.
				doDatabaseWork(new AgentFailover(work.getReadyPk()));
			}
		}

	}

	private class GetNextPendingReadyPk extends UseAndCloseConnectionExternal {

		private Long readyPk = null;
		private long lastPk = 0;

		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws Exception {
			
			// Clearing first means a store failure leaves null, which ends the caller's loop
			// instead of repeating a stale pk.
			this.readyPk = null;
			this.readyPk = master.getStore().getNextPkThatIsWaitingForAgentToFinish(con,lastPk,log);
			if(this.readyPk==null) {
				// Resetting to zero makes the next scan start from the beginning of the pending
				// entries.
				this.lastPk=0L;
			} else {
				this.lastPk = this.readyPk.longValue();
			}
		}

		public Long getReadyPk() {
			return readyPk;
		}
		
		GetNextPendingReadyPk(){
		}
	}
	
	private class WorkingAgents {
		private Long readyPk;
		private Set agentInfos;
		
		public Long getReadyPk() {
			return readyPk;
		}
		public Set getAgentInfos() {
			return agentInfos;
		}
		public WorkingAgents(Long readyPk,Set agentInfos) {
			this.readyPk = readyPk;
			this.agentInfos = agentInfos;
		}
	}
	
	private class GetRaisedSignals extends UseAndCloseConnectionExternal {

		private long flowChartPk;
		private Set raisedSignals;
		
		public void doDatabaseWork(Master master, Connection con, Logger log)
				throws Exception {
			
			// The result may be null; callers check for that.
			this.raisedSignals = master.getStore().signal.findRaisedSignals(flowChartPk,log);
		}

		
		public Set getRaisedSignals() {
			return raisedSignals;
		}


		public GetRaisedSignals(long flowChartPk) {
			this.flowChartPk = flowChartPk;
		}

	}

	public AgentFailoverThread(AgentAdministratorImpl agentAdministrator,Master master) {
		this.agentAdministrator = agentAdministrator;
		this.master = master;
		this.handler = new TransactionHandler(master,master.getSystemLogger());
		
		// The configured time expression is converted to a millisecond offset once, at
		// construction.
		this.failoverinterval = ConfigurationHelper.getTimeExpressionAsMillisecondOffset(
				master.getConfiguration().getAgentFailoverTimeWindow());
		
	}
}
