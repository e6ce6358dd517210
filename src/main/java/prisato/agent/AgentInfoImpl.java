/*
 * Describes one agent: its configuration, current status, host, the engine addresses it reports
 * to, and its running and last results. Identity comes from the registry bind name, registry port
 * and host name, and hashCode uses only the host name, so equal objects always hash alike. The
 * failover thread relies on this when it uses instances as map keys and set members.
 */
package prisato.agent;

import flux.agent.AgentConfiguration;
import flux.agent.AgentInfo;
import flux.agent.AgentResult;
import flux.agent.AgentStatus;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AgentInfoImpl implements AgentInfo {
	private AgentConfiguration config;
	private AgentStatus status;
	private InetAddress host;
	private InetAddress[] engineAddresses;
	private AgentResult executingProcess;
	private AgentResult lastResult;
	private boolean reportingToPrimaryEngine;
	
	public boolean isReportingToPrimaryEngine() {
		return reportingToPrimaryEngine;
	}
	public void setReportingToPrimaryEngine(boolean reportingToPrimaryEngine) {
		this.reportingToPrimaryEngine = reportingToPrimaryEngine;
	}
	public AgentConfiguration getConfiguration() {
		return config;
	}
	public AgentResult getExecutingProcess() {
		return executingProcess;
	}
	public void setExecutingProcess(AgentResult executingProcess) {
		this.executingProcess = executingProcess;
	}
	public InetAddress getHost() {
		return host;
	}
	/**
	 * Resolves the name at once, so an unknown host throws UnknownHostException and leaves the
	 * previous host unchanged.
	 */
	public void setHost(String hostname) throws UnknownHostException {
		host = InetAddress.getByName(hostname);
	}
	public AgentResult getLastResult() {
		return lastResult;
	}
	public void setLastResult(AgentResult lastResult) {
		this.lastResult = lastResult;
	}
	public AgentStatus getStatus() {
		return status;
	}
	public void setStatus(AgentStatus status) {
		this.status = status;
	}	
	
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing exact classes means an instance never equals a subclass or another AgentInfo
		// implementation.
		if (obj == null || obj.getClass() != this.getClass())
			return false;
		// object must be AgentInfo at this point
		AgentInfo agentInfo = (AgentInfo) obj;
		// Two infos match when bind name, port and host name all agree; for example "a" on port
		// 1099 of host h equals another "a"/1099/h whatever their statuses.
		if((!getConfiguration().getRegistryBindName().equals(agentInfo.getConfiguration().getRegistryBindName()))
				||
				(getConfiguration().getRegistryPort() != agentInfo.getConfiguration().getRegistryPort())
				||
				(!getHost().getHostName().equals(agentInfo.getHost().getHostName()))) {
			return false;
		}
		return true;
	}	
	public int hashCode() {
		// Agents on the same host share a hash bucket. This needs a host, and host stays null if
		// the local lookup in the constructor failed.
		return this.getHost().getHostName().hashCode();
	}

	public InetAddress[] getEngineAddresses() {
		return engineAddresses;
	}
	public void setEngineAddresses(InetAddress[] engineAddresses) {
		this.engineAddresses = engineAddresses;
	}
	
	

	public AgentInfoImpl(AgentConfiguration config) {
		super();

		this.config = config;
		
		try {
			// Defaults to the local machine; on failure host stays null until setHost is called.
			this.host = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			// nothing to do here.
		}
		
		// Every new info starts unregistered.
		this.status = AgentStatus.UNREGISTERED;		
	}

}
