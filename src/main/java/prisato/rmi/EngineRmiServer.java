/*
 * Exposes an InternalEngine over RMI by holding one engine and forwarding its calls to it. Methods
 * that return result sets do not hand back the engine's data directly. They build threaded
 * iterator or result objects from the inherited rmiPort, a null second argument and the wrapped
 * engine. Administrator getters lazily create RMI wrappers around the engine's administrators and
 * cache them in fields; shutdown disposes the engine and then unexports whichever wrappers exist.
 * Many methods first call checkDisposed, which turns a disposed engine into an EngineException.
 * The one-argument constructor builds, binds and registers its own engine, while the two-argument
 * one only wraps a supplied engine.
 */
package prisato.rmi;

import flux.ActionHistoryIterator;
import flux.CatalogNode;
import flux.Configuration;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowChartElementIterator;
import flux.FlowChartIterator;
import flux.FlowChartRunIterator;
import flux.ForecastIterator;
import flux.SubState;
import flux.SuperState;
import flux.TransactionalSession;
import flux.Version;
import flux.agent.AgentAdministrator;
import flux.audittrail.AuditTrailIterator;
import flux.bpm.BusinessProcessAdministrator;
import flux.logging.Level;
import flux.logging.LogIterator;
import flux.logging.Logger;
import flux.messaging.MessageAdministrator;
import flux.messaging.PublisherAdministrator;
import flux.repository.RepositoryAdministrator;
import flux.repository.RepositoryElementType;
import flux.runtimeconfiguration.RuntimeConfigurationNode;
import flux.security.SecurityAdministrator;

import prisato.ActionHistoryIteratorThreaded;
import prisato.ChangedFlowChartException;
import prisato.EngineImpl;
import prisato.ErrorMessages;
import prisato.FlowChartRunIteratorThreaded;
import prisato.ForecastIteratorThreaded;
import prisato.InternalEngine;
import prisato.MetricReport;
import prisato.SerializableReport;
import prisato.agent.AgentAdministratorRmi;
import prisato.audittrail.AuditTrailIteratorByUserThreaded;
import prisato.audittrail.AuditTrailIteratorThreaded;
import prisato.audittrail.FlowChartInfo;
import prisato.bpm.BusinessProcessAdministratorRmi;
import prisato.businessprocessmanagement.BPTJoinResult;
import prisato.logging.LogIteratorByUserThreaded;
import prisato.logging.LogIteratorThreaded;
import prisato.logging.off.OffLogger;
import prisato.messaging.MessageAdministratorRmi;
import prisato.messaging.PublisherAdministratorRmi;
import prisato.repository.RepositoryAdministratorImpl;
import prisato.repository.RepositoryAdministratorRmi;
import prisato.security.SecurityAdministratorRmi;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;

import org.w3c.dom.Document;

/**
 * RMI Server wrapper around an Engine.
 */
public class EngineRmiServer extends RmiServerImpl implements InternalEngine {

	/**
	 * The engine that every method here delegates to. Only the constructors assign it, so it is
	 * fixed for the life of this server.
	 */
	private InternalEngine engine;
	/**
	 * Stays null until getRepositoryAdministrator is first called. shutdown unexports it only if
	 * it was created.
	 */
	private RepositoryAdministratorRmi repositoryAdministratorRmi;
	/**
	 * Created on the first getAgentAdministrator call and unexported by shutdown only when
	 * non-null.
	 */
	private AgentAdministratorRmi agentAdministratorRmi;
	/**
	 * Created on the first getBusinessProcessAdministrator call and unexported by shutdown only
	 * when non-null.
	 */
	private BusinessProcessAdministratorRmi businessProcessAdministratorRmi;
	/**
	 * Created on the first getPublisherAdministrator call and unexported by shutdown only when
	 * non-null.
	 */
	private PublisherAdministratorRmi publisherAdministratorRmi;
	/**
	 * Created on the first getMessageAdministrator call and unexported by shutdown only when
	 * non-null.
	 */
	private MessageAdministratorRmi messageAdministratorRmi;
	/**
	 * Unlike the other wrappers, this one stays null for as long as the engine reports no security
	 * administrator.
	 */
	private SecurityAdministratorRmi securityAdministratorRmi;	// use lazy evaluation

	/**
	 * Returns true iff the engine is secured.
	 * 
	 * @return true iff the engine is secured.
	 */
	public boolean isSecured() throws RemoteException {
		// No checkDisposed call precedes this, so the question reaches the engine even after
		// disposal.
		return this.engine.isSecured();
	}

	/**
	 * Returns the current user's permission level.
	 * 
	 * @return the user's permission level.
	 */
	public int getUserPermissionLevel()
			throws EngineException, RemoteException {
		return this.engine.getUserPermissionLevel();
	}

	/**
	 * Passes the flow chart through unchanged and returns the engine's join result as is, with no
	 * disposed check first.
	 */
	public BPTJoinResult putWithJoin(FlowChart flowChart)
			throws EngineException, RemoteException {
		return this.engine.putWithJoin(flowChart);
	}

	/**
	 * @see flux.Engine#forecast(String, java.util.Date, java.util.Date)
	 */
	public ForecastIterator forecast(String namespace,
			Date lowerBound,
			Date upperBound)
			throws RemoteException, EngineException {
		// Fails with an EngineException when the engine is disposed, before any iterator object is
		// created.
		checkDisposed();
		// Both bounds reach the iterator unchecked, so a null or reversed range is not rejected by
		// this method.
		return new ForecastIteratorThreaded(rmiPort,
				null,
				this.engine,
				namespace,
				lowerBound,
				upperBound);
	}

	/**
	 * @see flux.Engine#getFlowChartElements(String)
	 */
	public FlowChartElementIterator getFlowChartElements(
			String namespace)
			throws EngineException, RemoteException {
		checkDisposed();
		// This overload passes only the namespace and no state filter. The factory receives the
		// same port and engine used by every other threaded result in this class.
		return ThreadedFlowChartElementResult.getFlowCharts(rmiPort,
				this.engine,
				null,
				namespace);
	}

	/**
	 * @see flux.Engine#getFlowChartElements(String, SuperState, SubState, String)
	 */
	public FlowChartElementIterator getFlowChartElements(
			String namespace,
			SuperState superState,
			SubState subState,
			String engineName)
			throws EngineException, RemoteException {
		checkDisposed();
		// This state query also forwards engineName; the three-argument overload below omits it.
		return ThreadedFlowChartElementResult.getByState(rmiPort,
				this.engine,
				null,
				namespace,
				superState,
				subState,
				engineName);
	}

	/**
	 * @see flux.Engine#getFlowChartElements(String, SuperState, SubState)
	 */
	public FlowChartElementIterator getFlowChartElements(
			String namespace,
			SuperState superState,
			SubState subState)
			throws EngineException, RemoteException {
		checkDisposed();
		// Same query as the overload above, but with no engine name argument passed to getByState.
		return ThreadedFlowChartElementResult.getByState(rmiPort,
				this.engine,
				null,
				namespace,
				superState,
				subState);
	}

	/**
	 * @see flux.Engine#getFlowChartElements(String, SuperState, java.util.Set,
	 * String)
	 */
	public FlowChartElementIterator getFlowChartElements(
			String namespace,
			SuperState superState,
			Set subStates,
			String engineName)
			throws IllegalArgumentException, EngineException, RemoteException {
		// Takes a Set of substates instead of a single SubState. Nothing in this method itself
		// throws the declared IllegalArgumentException, so it can arise only inside the call
		// below.
		checkDisposed();
		// The engineName parameter is forwarded, so only that engine's elements are returned.
		return ThreadedFlowChartElementResult.getByStates(rmiPort,
				this.engine,
				null,
				namespace,
				superState,
				subStates,
				engineName);
	}

	/**
	 * @see flux.Engine#getFlowChartElements(String, SuperState, java.util.Set,
	 * String, int)
	 */
	public FlowChartElementIterator getFlowChartElements(
			String namespace,
			SuperState superState,
			Set subStates,
			String engineName,
			int limit)
			throws IllegalArgumentException, EngineException, RemoteException {
		// The limit is forwarded without a range check, so zero or negative values reach
		// getByStates unchanged.
		checkDisposed();
		// The engineName parameter is forwarded here too. The limit is passed on to
		// getByStates.
		return ThreadedFlowChartElementResult.getByStates(rmiPort,
				this.engine,
				null,
				namespace,
				superState,
				subStates,
				engineName,
				limit);
	}

	/**
	 * @see flux.Engine#scanAuditTrail(String, Date, Date, java.util.Set, String)
	 */
	public AuditTrailIterator scanAuditTrail(
			String namespace,
			Date lowerBound,
			Date upperBound,
			Set auditTrailEventNames,
			String messageFilter)
			throws EngineException, RemoteException {
		// Audit trail scans are refused once the engine is disposed, just like the
		// iterator-returning queries above.
		checkDisposed();
		// The event-name set and message filter are passed through as given; an empty set or null
		// filter is not special-cased here.
		return new AuditTrailIteratorThreaded(rmiPort,
				null,
				this.engine,
				namespace,
				lowerBound,
				upperBound,
				auditTrailEventNames,
				messageFilter);
	}
	
	public AuditTrailIterator scanAuditTrailByGroup(
			String namespace,
			Date lowerBound,
			Date upperBound,
			Set auditTrailEventNames,
			String messageFilter,
			String groupname)
			throws EngineException, RemoteException {
		// Checked for disposal before the group-filtered iterator is built.
		checkDisposed();
		// Reuses AuditTrailIteratorThreaded with one extra groupname argument. The by-user variant
		// below uses a separate iterator class instead.
		return new AuditTrailIteratorThreaded(rmiPort,
				null,
				this.engine,
				namespace,
				lowerBound,
				upperBound,
				auditTrailEventNames,
				messageFilter,
				groupname);
	}	
	
	
	public AuditTrailIterator scanAuditTrailByUser(
			String namespace,
			Date lowerBound,
			Date upperBound,
			Set auditTrailEventNames,
			String messageFilter,
			String username)
			throws EngineException, RemoteException {
		// Checked for disposal before the user-filtered iterator is built.
		checkDisposed();
		// User filtering gets its own iterator class, AuditTrailIteratorByUserThreaded, rather
		// than another constructor of AuditTrailIteratorThreaded.
		return new AuditTrailIteratorByUserThreaded(rmiPort,
				null,
				this.engine,
				namespace,
				lowerBound,
				upperBound,
				auditTrailEventNames,
				messageFilter,
				username);
	}

	/**
	 * @see flux.Engine#scanLogs(String, Date, Date, Level, String, String,
	 * String)
	 */
	public LogIterator scanLogs(
			String namespace,
			Date lowerBound,
			Date upperBound,
			Level loggingLevel,
			String logger,
			String messageFilter,
			String engineName)
			throws EngineException, RemoteException {
		// Log scans are refused once the engine is disposed.
		checkDisposed();
		// Level, logger name, message filter and engine name are forwarded unchanged, so any of
		// them may be null as far as this method is concerned.
		return new LogIteratorThreaded(rmiPort,
				null,
				this.engine,
				namespace,
				lowerBound,
				upperBound,
				loggingLevel,
				logger,
				messageFilter,
				engineName);
	}
	
	/**
	 * @see flux.Engine#scanLogsByGroup(String, Date, Date, Level, String, String,
	 * String, String)
	 */
	public LogIterator scanLogsByGroup(
			String namespace,
			Date lowerBound,
			Date upperBound,
			Level loggingLevel,
			String logger,
			String messageFilter,
			String engineName,
			String groupname)
			throws EngineException, RemoteException {
		// Checked for disposal before the group-filtered log iterator is built.
		checkDisposed();
		// The group variant uses the same LogIteratorThreaded class with a trailing groupname
		// argument.
		return new LogIteratorThreaded(rmiPort,
				null,
				this.engine,
				namespace,
				lowerBound,
				upperBound,
				loggingLevel,
				logger,
				messageFilter,
				engineName,
				groupname);
	}	

	/**
	 * @see flux.Engine#scanLogsByUser(String, Date, Date, Level, String, String,
	 * String, String)
	 */
	public LogIterator scanLogsByUser(
			String namespace,
			Date lowerBound,
			Date upperBound,
			Level loggingLevel,
			String logger,
			String messageFilter,
			String engineName,
			String username)
			throws EngineException, RemoteException {
		// Checked for disposal before the user-filtered log iterator is built.
		checkDisposed();
		// As with the audit trail, user filtering uses its own iterator class rather than an extra
		// constructor argument.
		return new LogIteratorByUserThreaded(rmiPort,
				null,
				this.engine,
				namespace,
				lowerBound,
				upperBound,
				loggingLevel,
				logger,
				messageFilter,
				engineName,
				username);
	}		

	/**
	 * @see flux.Engine#get()
	 */
	public FlowChartIterator get()
			throws EngineException, RemoteException {
		// This is the only flow chart query here with no namespace parameter.
		checkDisposed();
		// ThreadedFlowChartResult.get receives only the port, the engine and null, so no namespace
		// filter is applied here.
		return ThreadedFlowChartResult.get(rmiPort,
				this.engine,
				null);
	}

	/**
	 * @see flux.Engine#getFlowCharts(String)
	 */
	public FlowChartIterator getFlowCharts(String namespace)
			throws EngineException, RemoteException {
		checkDisposed();
		// Unlike getFlowChartElements, this returns a FlowChartIterator built by
		// ThreadedFlowChartResult.
		return ThreadedFlowChartResult.getFlowCharts(rmiPort,
				this.engine,
				null,
				namespace);
	}

	/**
	 * @see Engine#getFreePhysicalMemory()
	 */
	public long getFreePhysicalMemory()
			throws EngineException, RemoteException {
		checkDisposed();
		// Memory and CPU figures are read from the engine on each call after the disposed check;
		// nothing is cached here.
		return this.engine.getFreePhysicalMemory();
	}

	/**
	 * @see Engine#getFreeVirtualMemory()
	 */
	public long getFreeVirtualMemory()
			throws EngineException, RemoteException {
		checkDisposed();
		return this.engine.getFreeVirtualMemory();
	}

	/**
	 * @see flux.Engine#getLocallyFiringFlowCharts()
	 */
	public List getLocallyFiringFlowCharts()
			throws EngineException, RemoteException {
		checkDisposed();
		// Unlike the other queries, the engine's List is returned directly rather than through a
		// threaded iterator.
		return this.engine.getLocallyFiringFlowCharts();
	}

	/**
	 * @see flux.Engine#getByState(String, SuperState, SubState)
	 */
	public FlowChartIterator getByState(
			String namespace,
			SuperState superState,
			SubState subState)
			throws EngineException, RemoteException {
		checkDisposed();
		// Same state filter as getFlowChartElements with a single SubState, but built through
		// ThreadedFlowChartResult so it yields a FlowChartIterator.
		return ThreadedFlowChartResult.getByState(rmiPort,
				this.engine,
				null,
				namespace,
				superState,
				subState);
	}

	/**
	 * @see Engine#getCpuUsage()
	 */
	public float getCpuUsage()
			throws EngineException, RemoteException {
		checkDisposed();
		return this.engine.getCpuUsage();
	}

	/**
	 * @see flux.Engine#getRuns(String, java.util.Date, java.util.Date)
	 */
	public FlowChartRunIterator getRuns(String namespace,
			Date lowerBound,
			Date upperBound)
			throws EngineException, RemoteException {
		return new FlowChartRunIteratorThreaded(this.rmiPort,
				null,
				this.engine,
				namespace,
				lowerBound,
				upperBound);
	}

	/**
	 * @see Engine#getTotalPhysicalMemory()
	 */
	public long getTotalPhysicalMemory()
			throws EngineException, RemoteException {
		checkDisposed();
		return this.engine.getTotalPhysicalMemory();
	}

	/**
	 * @see Engine#getTotalVirtualMemory()
	 */
	public long getTotalVirtualMemory()
			throws EngineException, RemoteException {
		checkDisposed();
		return this.engine.getTotalVirtualMemory();
	}


	public long getUnsuccessfulRunCount(String namespace)
			throws IllegalArgumentException, EngineException, RemoteException {
		// This counting method and the statistics methods that follow forward directly, without a
		// checkDisposed call.
		return this.engine.getUnsuccessfulRunCount(namespace);
	}

	public long getUnsuccessfulRunCount(String namespace,
			Date lowerBound,
			Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		// The date bounds are not validated here; the engine receives them exactly as given.
		return this.engine.getUnsuccessfulRunCount(namespace, lowerBound, upperBound);
	}


	/**
	 * @see flux.Engine#getActionHistory(String, String)
	 */
	public ActionHistoryIterator getActionHistory(
			String namespace,
			String actionName)
			throws IllegalArgumentException, EngineException, RemoteException {
		checkDisposed();
		// Selects the iterator constructor that takes a namespace and an action name, with no date
		// range.
		return new ActionHistoryIteratorThreaded(this.rmiPort,
				null,
				this.engine,
				namespace,
				actionName);
	}

	/**
	 * @see flux.Engine#getActionHistory(String, java.util.Date, java.util.Date)
	 */
	public ActionHistoryIterator getActionHistory(
			String flowChartName,
			Date lowerBound,
			Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		checkDisposed();
		// Java picks this iterator constructor by argument types: one String plus two Dates, not
		// the two-String form above.
		return new ActionHistoryIteratorThreaded(this.rmiPort,
				null,
				this.engine,
				flowChartName,
				lowerBound,
				upperBound);
	}

	/**
	 * @see flux.Engine#getActionHistory(String, String, java.util.Date,
	 * java.util.Date)
	 */
	public ActionHistoryIterator getActionHistory(
			String namespace,
			String actionName,
			Date lowerBound,
			Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		checkDisposed();
		// Combines both filters: a namespace, an action name and a date range go to one iterator
		// constructor.
		return new ActionHistoryIteratorThreaded(this.rmiPort,
				null,
				this.engine,
				namespace,
				actionName,
				lowerBound,
				upperBound);
	}

	/**
	 * @see flux.Engine#getAuditTrailExpiration()
	 */
	public String getAuditTrailExpiration()
			throws EngineException, RemoteException {
		// Configuration getters and setters from here on forward without a disposed check.
		return this.engine.getAuditTrailExpiration();
	}

	/**
	 * @see flux.Engine#isBpmModuleEnabled()
	 */
	public boolean isBpmModuleEnabled()
			throws RemoteException {
		return this.engine.isBpmModuleEnabled();
	}

	/**
	 * @see flux.Engine#getAverageRuntime(String)
	 */
	public long getAverageRuntime(String namespace)
			throws EngineException, RemoteException {
		// The statistics methods return the engine's long value unchanged. What the value is when
		// no runs exist is decided by the engine.
		return this.engine.getAverageRuntime(namespace);
	}

	/**
	 * @see flux.Engine#getAverageRuntime(String, java.util.Date, java.util.Date)
	 */
	public long getAverageRuntime(String namespace, Date lowerBound, Date upperBound)
			throws EngineException, RemoteException {
		return this.engine.getAverageRuntime(namespace, lowerBound, upperBound);
	}

	/**
	 * @see flux.Engine#getAverageRuntimeForAction(String, String)
	 */
	public long getAverageRuntimeForAction(String namespace, String actionName)
			throws IllegalArgumentException, EngineException, RemoteException {
		// Declares IllegalArgumentException, but only the engine call can raise it, since nothing
		// else runs in this method.
		return this.engine.getAverageRuntimeForAction(namespace, actionName);
	}

	/**
	 * @see flux.Engine#getAverageRuntimeForAction(String, String,
	 * java.util.Date, java.util.Date)
	 */
	public long getAverageRuntimeForAction(
			String namespace,
			String actionName,
			Date lowerBound,
			Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		return this.engine.getAverageRuntimeForAction(namespace, actionName, lowerBound, upperBound);
	}

	/**
	 * @see flux.Engine#getAverageWaitTimeForTrigger(String, String)
	 */
	public long getAverageWaitTimeForTrigger(
			String namespace,
			String triggerName)
			throws IllegalArgumentException, EngineException, RemoteException {
		// Trigger wait-time statistics follow the same pattern as the runtime statistics: a direct
		// forward with no disposed check.
		return this.engine.getAverageWaitTimeForTrigger(namespace, triggerName);
	}

	/**
	 * @see flux.Engine#getAverageWaitTimeForTrigger(String, String,
	 * java.util.Date, java.util.Date)
	 */
	public long getAverageWaitTimeForTrigger(
			String namespace,
			String triggerName,
			Date lowerBound,
			Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		return this.engine.getAverageWaitTimeForTrigger(namespace, triggerName, lowerBound, upperBound);
	}

	/**
	 * @see flux.Engine#getLongestRuntime(String)
	 */
	public long getLongestRuntime(String namespace)
			throws IllegalArgumentException, EngineException, RemoteException {
		// Returns the engine's longest runtime as reported, with no conversion here.
		return this.engine.getLongestRuntime(namespace);
	}

	/**
	 * @see flux.Engine#getLongestRuntime(String, java.util.Date, java.util.Date)
	 */
	public long getLongestRuntime(String namespace, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		return this.engine.getLongestRuntime(namespace, lowerBound, upperBound);
	}

	/**
	 * @see flux.Engine#getLongestRuntimeForAction(String, String)
	 */
	public long getLongestRuntimeForAction(String flowChartName, String actionName)
			throws IllegalArgumentException, EngineException, RemoteException {
		return this.engine.getLongestRuntimeForAction(flowChartName, actionName);
	}

	/**
	 * @see flux.Engine#getLongestRuntimeForAction(String, String,
	 * java.util.Date, java.util.Date)
	 */
	public long getLongestRuntimeForAction(
			String flowChartName,
			String actionName,
			Date lowerBound,
			Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		return this.engine.getLongestRuntimeForAction(flowChartName, actionName, lowerBound, upperBound);
	}

	/**
	 * @see flux.Engine#getOpenRunCount(String)
	 */
	public long getOpenRunCount(String namespace)
			throws IllegalArgumentException, EngineException, RemoteException {
		// Open-run counts come straight from the engine; this method adds no filtering.
		return this.engine.getOpenRunCount(namespace);
	}

	/**
	 * @see flux.Engine#getOpenRunCount(String, java.util.Date, java.util.Date)
	 */
	public long getOpenRunCount(String namespace, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		return this.engine.getOpenRunCount(namespace, lowerBound, upperBound);
	}

	/**
	 * @see flux.Engine#getRunCount(String)
	 */
	public long getRunCount(String namespace)
			throws IllegalArgumentException, EngineException, RemoteException {
		return this.engine.getRunCount(namespace);
	}

	/**
	 * @see flux.Engine#getRunCount(String, java.util.Date, java.util.Date)
	 */
	public long getRunCount(String namespace, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		return this.engine.getRunCount(namespace, lowerBound, upperBound);
	}

	/**
	 * @see flux.Engine#clearSignal(String, String)
	 */
	public long clearSignal(String namespace, String signal)
			throws EngineException, RemoteException {
		// The signal methods return the engine's long result unchanged and do not check for
		// disposal first.
		return this.engine.clearSignal(namespace, signal);
	}

	/**
	 * @see flux.Engine#clearSignals(String)
	 */
	public long clearSignals(String namespace)
			throws EngineException, RemoteException {
		return this.engine.clearSignals(namespace);
	}

	/**
	 * @see flux.Engine#raiseSignal(String, String)
	 */
	public long raiseSignal(String namespace, String signal)
			throws EngineException, RemoteException {
		return this.engine.raiseSignal(namespace, signal);
	}

	/**
	 * @see flux.Engine#recover(String)
	 */
	public long recover(String namespace)
			throws EngineException, RemoteException {
		// Recovery is forwarded without a disposed check, so the engine itself handles a call made
		// after disposal.
		return this.engine.recover(namespace);
	}

	/**
	 * @see flux.Engine#recover(String, boolean)
	 */
	public long recover(String namespace, boolean skipOffendingAction)
			throws EngineException, RemoteException {
		// The skipOffendingAction flag is forwarded unchanged to the engine.
		return this.engine.recover(namespace, skipOffendingAction);
	}

	/**
	 * @see flux.Engine#getRepositoryAdministrator()
	 */
	public RepositoryAdministrator getRepositoryAdministrator()
			throws EngineException, RemoteException {
		// use lazy evaluation
		if (this.repositoryAdministratorRmi == null) {
			// The engine's administrator is fetched only on this first call. Later calls return
			// the cached wrapper without asking the engine again.
			this.repositoryAdministratorRmi = new RepositoryAdministratorRmi(
					this.rmiPort,
					this.engine.getRepositoryAdministrator());
		}
		// Every caller after the first receives the same wrapper instance.
		return this.repositoryAdministratorRmi;
	}

	/**
	 * @see flux.Engine#getRuntimeConfiguration()
	 */
	public RuntimeConfigurationNode getRuntimeConfiguration()
			throws EngineException, RemoteException {
		// Returns the engine's configuration node directly, with no RMI wrapper.
		return this.engine.getRuntimeConfiguration();
	}

	/**
	 * @see flux.Engine#join(String, String)
	 */
	public boolean join(String namespace, String maximumWaitTimeExpression)
			throws EngineException, RemoteException {
		// The polling delay is filled from the engine configuration's system delay, which is read
		// on every call rather than cached. This makes the call the same as the three-argument
		// join with that delay.
		return this.engine.join(
				namespace,
				maximumWaitTimeExpression,
				this.engine.getConfiguration().getSystemDelay());
	}

	/**
	 * @see flux.Engine#join(String, String, String)
	 */
	public boolean join(String namespace, String maximumWaitTimeExpression, String pollingDelayTimeExpression)
			throws EngineException, RemoteException {
		return this.engine.join(namespace, maximumWaitTimeExpression, pollingDelayTimeExpression);
	}

	/**
	 * @see flux.Engine#setRuntimeConfiguration(RuntimeConfigurationNode)
	 */
	public void setRuntimeConfiguration(RuntimeConfigurationNode runtimeConfiguration)
			throws EngineException, RemoteException {
		// The node is forwarded as given; no null check is made here.
		this.engine.setRuntimeConfiguration(runtimeConfiguration);
	}

	/**
	 * @see flux.Engine#makeJ2seSession()
	 */
	public TransactionalSession makeJ2seSession()
			throws EngineException, RemoteException {
		// Sessions are refused after disposal, just like the threaded queries.
		checkDisposed();
		// Each call builds a new ThreadedJ2seSession on the same port and engine; this class
		// neither caches nor tracks the sessions.
		return new ThreadedJ2seSession(this.rmiPort, this.engine);
	}

	/**
	 * @see Engine#getConfiguration()
	 */
	public Configuration getConfiguration()
			throws RemoteException, EngineException {
		// Forwarded without a disposed check, so configuration stays readable after disposal.
		return this.engine.getConfiguration();
	}

	/**
	 * @see flux.Engine#getLogExpiration()
	 */
	public String getLogExpiration()
			throws EngineException, RemoteException {
		return this.engine.getLogExpiration();
	}

	/**
	 * @see flux.Engine#getAgentAdministrator()
	 */
	public AgentAdministrator getAgentAdministrator()
			throws EngineException, RemoteException {
		// lazy instantiation
		if (this.agentAdministratorRmi == null) {
			// Created once from the engine's agent administrator and reused on every later call.
			this.agentAdministratorRmi = new AgentAdministratorRmi(
					this.rmiPort,
					this.engine.getAgentAdministrator());
		}
		// shutdown unexports this same instance if it was created.
		return this.agentAdministratorRmi;
	}

	/**
	 * @see flux.Engine#getBusinessProcessAdministrator()
	 */
	public BusinessProcessAdministrator getBusinessProcessAdministrator()
			throws RemoteException, EngineException {
		// lazy instantiation
		if (this.businessProcessAdministratorRmi == null) {
			// Created once from the engine's business process administrator and reused on every
			// later call.
			this.businessProcessAdministratorRmi = new BusinessProcessAdministratorRmi(
					this.rmiPort,
					this.engine.getBusinessProcessAdministrator());
		}
		return this.businessProcessAdministratorRmi;
	}

	/**
	 * @see flux.Engine#getPublisherAdministrator()
	 */
	public PublisherAdministrator getPublisherAdministrator()
			throws RemoteException, EngineException {
		// lazy instantiation
		if (this.publisherAdministratorRmi == null) {
			// Created once from the engine's publisher administrator and reused on every later
			// call.
			this.publisherAdministratorRmi = new PublisherAdministratorRmi(
					this.rmiPort,
					this.engine.getPublisherAdministrator());
		}
		return this.publisherAdministratorRmi;
	}

	/**
	 * @see flux.Engine#getMessageAdministrator()
	 */
	public MessageAdministrator getMessageAdministrator()
			throws RemoteException, EngineException {
		// lazy instantiation
		if (this.messageAdministratorRmi == null) {
			// Created once from the engine's message administrator and reused on every later call.
			this.messageAdministratorRmi = new MessageAdministratorRmi(
					this.rmiPort,
					this.engine.getMessageAdministrator());
		}
		return this.messageAdministratorRmi;
	}

	/**
	 * @see flux.Engine#getVersion()
	 */
	public Version getVersion()
			throws RemoteException, EngineException {
		return this.engine.getVersion();
	}

	/**
	 * @see flux.Engine#put(FlowChart)
	 */
	public String put(FlowChart flowChart)
			throws EngineException, RemoteException {
		// Returns the engine's String result for the stored flow chart unchanged.
		return this.engine.put(flowChart);
	}

	/**
	 * @see Engine#expedite(String)
	 */
	public long expedite(String id)
			throws EngineException, RemoteException {
		// Returns the engine's count unchanged; the same holds for interrupt, pause, resume and
		// remove below.
		return this.engine.expedite(id);
	}

	/**
	 * @see Engine#getConcurrencyLevel()
	 */
	public int getConcurrencyLevel()
			throws EngineException, RemoteException {
		return this.engine.getConcurrencyLevel();
	}

	/**
	 * @see Engine#interrupt(String)
	 */
	public long interrupt(String id)
			throws EngineException, RemoteException {
		return this.engine.interrupt(id);
	}

	/**
	 * @see Engine#isDisposed()
	 */
	public boolean isDisposed()
			throws EngineException, RemoteException {
		// This public form has no disposed check itself, so it can report that the engine is
		// disposed. checkDisposed calls the engine's method directly.
		return this.engine.isDisposed();
	}

	/**
	 * @see Engine#clear()
	 */
	public long clear()
			throws EngineException, RemoteException {
		// Bulk clear operations are forwarded without a disposed check.
		return this.engine.clear();
	}

	/**
	 * @see Engine#clearAuditTrail()
	 */
	public void clearAuditTrail()
			throws EngineException, RemoteException {
		this.engine.clearAuditTrail();
	}

	/**
	 * @see Engine#clearLogs()
	 */
	public void clearLogs()
			throws EngineException, RemoteException {
		this.engine.clearLogs();
	}

	/**
	 * @see Engine#clearRunHistory()
	 */
	public void clearRunHistory()
			throws EngineException, RemoteException {
		this.engine.clearRunHistory();
	}

	/**
	 * @see Engine#clearRunHistory(String)
	 */
	public void clearRunHistory(String namespace)
			throws EngineException, RemoteException {
		this.engine.clearRunHistory(namespace);
	}

	/**
	 * @see Engine#isRunning()
	 */
	public boolean isRunning()
			throws EngineException, RemoteException {
		return this.engine.isRunning();
	}

	/**
	 * @see Engine#ping()
	 */
	public void ping()
			throws RemoteException, EngineException {
		this.engine.ping();
	}

	/**
	 * @see Engine#setAuditTrailExpiration(String)
	 */
	public void setAuditTrailExpiration(String auditTrailExpiration)
			throws EngineException, RemoteException {
		this.engine.setAuditTrailExpiration(auditTrailExpiration);
	}

	/**
	 * @see Engine#get(String)
	 */
	public FlowChart get(String flowChartId)
			throws EngineException, RemoteException {
		// Looks up a single flow chart by id, with no threaded iterator involved.
		return this.engine.get(flowChartId);
	}

	public FlowChart getAndAllowDollarSign(String flowChartId)
   		throws EngineException, RemoteException {
		// Uses the engine's separate getAndAllowDollarSign lookup instead of get(String).
		return this.engine.getAndAllowDollarSign(flowChartId);
	}
	/**
	 * @see Engine#get(String, String)
	 */
	public FlowChart get(String flowChartName, String groupname)
			throws EngineException, RemoteException {
		// Looks up by flow chart name together with a group name, via a separate engine method
		// from the id lookup above.
		return this.engine.get(flowChartName, groupname);
	}

	/**
	 * @see Engine#pause(String)
	 */
	public long pause(String flowChartId)
			throws EngineException, RemoteException {
		return this.engine.pause(flowChartId);
	}

	/**
	 * @see Engine#resume(String)
	 */
	public long resume(String flowChartId)
			throws EngineException, RemoteException {
		return this.engine.resume(flowChartId);
	}

	/**
	 * @see Engine#setConcurrencyLevel(int)
	 */
	public void setConcurrencyLevel(int level)
			throws EngineException, RemoteException {
		// The level is forwarded without a range check, so zero or negative values reach the
		// engine unchanged.
		this.engine.setConcurrencyLevel(level);
	}

	/**
	 * @see Engine#setLogExpiration(String)
	 */
	public void setLogExpiration(String logExpiration)
			throws EngineException, RemoteException {
		this.engine.setLogExpiration(logExpiration);
	}

	/**
	 * @see Engine#start()
	 */
	public void start()
			throws EngineException, RemoteException {
		// Lifecycle calls go straight to the engine without checkDisposed.
		this.engine.start();
	}

	/**
	 * @see Engine#stop()
	 */
	public void stop()
			throws EngineException, RemoteException {
		this.engine.stop();
	}

	/**
	 * @see Engine#size()
	 */
	public long size()
			throws EngineException, RemoteException {
		return this.engine.size();
	}

	/**
	 * @see Engine#size(String)
	 */
	public long size(String namespace)
			throws EngineException, RemoteException {
		return this.engine.size(namespace);
	}

	/**
	 * @see Engine#sizeByState(String, SuperState, SubState)
	 */
	public long sizeByState(String namespace, SuperState superState, SubState subState)
			throws EngineException, RemoteException {
		// Counts by state through the engine rather than by walking the threaded getByState
		// iterator.
		return this.engine.sizeByState(namespace, superState, subState);
	}

	/**
	 * @see Engine#remove(String)
	 */
	public long remove(String flowChartId)
			throws EngineException, RemoteException {
		return this.engine.remove(flowChartId);
	}

	/**
	 * @see Engine#rename(String, String)
	 */
	public long rename(String oldNamespace, String newNamespace)
			throws EngineException, RemoteException {
		// Both namespaces are forwarded as given; the engine returns the count.
		return this.engine.rename(oldNamespace, newNamespace);
	}

	/**
	 * Disposes the engine first, then unexports each administrator wrapper a getter created.
	 * Wrappers that were never requested are still null and are skipped. If dispose throws, the
	 * method exits before any wrapper is unexported.
	 */
	protected void shutdown()
			throws EngineException, RemoteException {
		this.engine.dispose();

		// The null checks are needed because each wrapper exists only if its getter ran at least
		// once.
		if (this.repositoryAdministratorRmi != null) {
			this.repositoryAdministratorRmi.unexport();
		}
		if (this.securityAdministratorRmi != null) {
			this.securityAdministratorRmi.unexport();
		}
		if (this.messageAdministratorRmi != null) {
			this.messageAdministratorRmi.unexport();
		}
		if (this.publisherAdministratorRmi != null) {
			this.publisherAdministratorRmi.unexport();
		}
		if (this.agentAdministratorRmi != null) {
			this.agentAdministratorRmi.unexport();
		}
		if (this.businessProcessAdministratorRmi != null) {
			this.businessProcessAdministratorRmi.unexport();
		}
	}

	/**
	 * Only an EngineImpl exposes a master with a system logger. Any other InternalEngine gets a
	 * new OffLogger on each call, so the same instance is not returned twice.
	 */
	protected Logger getLogger() {
		if (this.engine instanceof EngineImpl) {
			return ((EngineImpl)this.engine).getMaster().getSystemLogger();
		}
		else {
			return new OffLogger();
		}
	}

	private final void checkDisposed() throws EngineException, RemoteException {
		// Asks the wrapped engine on every call, so a disposal made directly on the engine is seen
		// here too.
		if (this.engine.isDisposed()) {
			String message = ErrorMessages.makeDisposedError();
			// The warning goes to the client logger only when the engine is an EngineImpl. For
			// other engines, the exception alone reports the problem.
			if (this.engine instanceof EngineImpl) {
				((EngineImpl)this.engine).getMaster().getClientLogger().warning(message);
			}
			// Throwing here keeps the caller from building an iterator or session over a disposed
			// engine.
			throw new EngineException(message);
		}
	}

	public SecurityAdministrator getSecurityAdministrator()
   	throws EngineException, RemoteException {
		// Unlike the other administrator getters, a wrapper is created only when the engine
		// returns a non-null security administrator. Otherwise null is returned, and the next call
		// asks the engine again.
		if (this.securityAdministratorRmi == null        // lazy instantiation
			 && this.engine.getSecurityAdministrator() != null) {
			// The engine's getter runs a second time here, so the wrapper holds whatever that
			// second call returns.
			this.securityAdministratorRmi = new SecurityAdministratorRmi(
					this.rmiPort,
					this.engine.getSecurityAdministrator());
		}
		return this.securityAdministratorRmi;
	}

	public void setClusterName(String clusterName)
				throws EngineException, RemoteException {
		// Cluster settings and lifecycle calls are forwarded without a disposed check.
		this.engine.setClusterName(clusterName);
	}

	public void startCluster() throws EngineException, RemoteException {
		this.engine.startCluster();
	}

	public void stopCluster() throws EngineException, RemoteException {
		this.engine.stopCluster();
	}

	public void login(String username, String password)
		throws EngineException, RemoteException{
		// The credentials go straight to the engine; this class keeps no copy of them.
		this.engine.login(username, password);

	}

	public void logout()  throws EngineException, RemoteException {

		this.engine.logout();
	}

	public Set getAllEnginesInThecluster() throws EngineException, RemoteException {
		// Returns the engine's Set directly.
		return this.engine.getAllEnginesInThecluster();
	}

	public String getClusterName() throws EngineException, RemoteException {
		return this.engine.getClusterName();
	}

	/**
	 * @see Engine#getClusterId()
	 */
	public String getClusterId() throws EngineException, RemoteException {
		return this.engine.getClusterId();
	}

	/**
	 * @see Engine#getConfigurationWithOutLogIn()
	 */
	public Configuration getConfigurationWithOutLogIn() throws RemoteException{
		// The method declares only RemoteException, so it cannot pass a checked EngineException on
		// to the caller.
		return this.engine.getConfigurationWithOutLogIn();
	}

	public long getInstanceId() throws RemoteException {
		return this.engine.getInstanceId();
	}

	public String getActionHistoryDetails(String namespace, long fkRunHistoryPk) throws EngineException, RemoteException {
		// The run-history key is forwarded as a long, with no range check.
		return this.engine.getActionHistoryDetails(namespace, fkRunHistoryPk);
	}

	public SerializableReport writeReport(String namespace, Date lowerBound, Date upperBound)
    throws EngineException, RemoteException {
		// Returns the engine's SerializableReport as is; the date bounds are not validated here.
		return this.engine.writeReport(namespace, lowerBound, upperBound);
	}

	/**
	 * @see Engine#getMetricReport(String, java.util.Date, java.util.Date, int)
	 */
	public MetricReport getMetricReport(String namespace, Date lowerBound, Date upperBound, int limit)
	throws EngineException, RemoteException {
		// The limit is forwarded unchanged to the engine, with no range check here.
		return this.engine.getMetricReport(namespace, lowerBound, upperBound, limit);
	}

	public long getSeal(String flowChartId)
		throws EngineException, RemoteException {
		// Reads the flow chart's seal value from the engine without a disposed check.
		return this.engine.getSeal(flowChartId);
	}

	public boolean verifyFlowChartXml(String xml) throws EngineException, RemoteException {
		// The XML string is validated by the engine; this method only forwards it.
		return this.engine.verifyFlowChartXml(xml);
	}

	public RepositoryAdministratorImpl getRepositoryAdministratorImpl()	throws EngineException, RemoteException {
		return null;
	}

	public Document getActionsCatalog() throws RemoteException, EngineException {
		// Returns the engine's DOM Document directly.
		return this.engine.getActionsCatalog();
	}


  public CatalogNode getActionCatalog(String name) throws RemoteException, EngineException {
	   // Looks up one catalog entry by name, unlike getActionsCatalog, which returns the whole
	   // catalog as a Document.
	   return this.engine.getActionCatalog(name);
	}

	/**
	 * Returns a BeanInfo Document for a flowChart in the engine.
	 * @param displayName The display name of the flowChart
	 * @return An org.w3c.dom.Document describing the flowChart's bean info
	 * @throws EngineException
	 * @throws RemoteException
	 */
	public Document getFlowChartBeanInfo(String displayName)
			throws EngineException, RemoteException {
		// The display name is forwarded unchanged, and the engine's Document is returned as is.
		return this.engine.getFlowChartBeanInfo(displayName);
	}

	public Document getBeanInfo(String displayName)
			throws EngineException, RemoteException {
		return this.engine.getBeanInfo(displayName);
	}

	public Document getActionBeanInfoByDisplayName(String displayName)
			throws EngineException, RemoteException {
		// Bean info lookups come in two forms: this one by display name, the next by catalog node.
		return this.engine.getActionBeanInfoByDisplayName(displayName);
	}

	public Document getActionBeanInfoByCatalog(String catalogNode)
			throws EngineException, RemoteException {
		return this.engine.getActionBeanInfoByCatalog(catalogNode);
	}

	public ImageIcon getBeanIcon(String displayName, String catalogNode, int size) throws
			EngineException, RemoteException {
		// The icon size is forwarded unchanged; this method does not check it.
		return this.engine.getBeanIcon(displayName, catalogNode, size);
	}

  /**
   * Returns the actions xml for a node in the action catalog
   * @param catalogNode the node to get the xml for
   * @return the actions xml for a node in the action catalog
   */
  public String getActionXml(String catalogNode) throws EngineException, RemoteException {
    // Returns the engine's XML string for the catalog node unchanged.
    return this.engine.getActionXml(catalogNode);
  }

	public long putFlowChart(
			String flowChartXml,
			boolean isBusinessProcess,
			boolean replace)
			throws EngineException, RemoteException, ChangedFlowChartException {
		// Also declares ChangedFlowChartException, so that exception from the engine propagates to
		// the remote caller alongside EngineException.
		return this.engine.putFlowChart(flowChartXml, isBusinessProcess, replace);
	}

	public void putFlowChartInRepository(String flowChartXml, String description, RepositoryElementType type, boolean overwrite)
			throws EngineException, RemoteException {
		// The overwrite flag and the element type go straight to the engine.
		this.engine.putFlowChartInRepository(flowChartXml, description, type, overwrite);
	}

	public String getFlowChart(String namespace) throws EngineException, RemoteException {
		return this.engine.getFlowChart(namespace);
	}

	public String getRealTimeMonitorActionUpdateXml(
			String flowChartName,
			String groupName,
			boolean firstUpdate,
			Long lastRefreshTimeReceived)
			throws EngineException, RemoteException {
		// The boxed lastRefreshTimeReceived is forwarded as is, so a null reaches the engine
		// unchanged.
		return this.engine.getRealTimeMonitorActionUpdateXml(
				flowChartName,
				groupName,
				firstUpdate,
				lastRefreshTimeReceived);
	}

	public FlowChartInfo getFlowChartInfo(
			String flowChartName) throws RemoteException, EngineException {
		// Returns the engine's FlowChartInfo for the given name.
		return this.engine.getFlowChartInfo(flowChartName);
	}

	public int exportFlowChartFromRepositoryToEngine(String flowChartNamespace) throws RemoteException, EngineException {
		// Returns the engine's int result unchanged.
		return this.engine.exportFlowChartFromRepositoryToEngine(flowChartNamespace);
	}

	public byte[] getFlowChartXmlFromRepository(String flowChartName) throws IOException, EngineException {
		// Declares IOException and EngineException but not RemoteException; the engine's byte
		// array is returned as is.
		return this.engine.getFlowChartXmlFromRepository(flowChartName);
	}

	public void rescheduleFlowChartFromRepository(
			String flowChart,
			String action,
			String timeExpression,
			String startDate,
			String endDate,
			boolean isOneShot) throws RemoteException, EngineException {
		// The schedule's dates are Strings here, so any parsing of startDate and endDate happens
		// in the engine.
		this.engine.rescheduleFlowChartFromRepository(
				flowChart,
				action,
				timeExpression,
				startDate,
				endDate,
				isOneShot);
	}

	/**
	 * Builds its own engine from the configuration. The superclass is set up with the whole
	 * configuration first, then the engine is made, bound and told about this server.
	 */
	public EngineRmiServer(Configuration config)
			throws EngineException, RemoteException {
		super(config);
		// The engine must exist before the later steps, since setRmiServer is called on it.
		this.engine = EngineImpl.makeEngine(config);
		// attemptToBind gets the same configuration the engine was built from. Registration with
		// the engine follows, as the last step of the constructor.
		attemptToBind(config);
		((EngineImpl) this.engine).setRmiServer(this);
	}

	/**
	 * Wraps an engine created elsewhere. Neither attemptToBind nor setRmiServer is called here.
	 */
	public EngineRmiServer(Configuration config, InternalEngine engine)
			throws RemoteException {
		// Only the registry port is taken from the configuration, and it goes to a different
		// superclass constructor than the one-argument form uses.
		super(config.getRegistryPort());
		// Every later call forwards to this supplied engine, and shutdown disposes it.
		this.engine = engine;
		}
}
