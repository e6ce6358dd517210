/*
 * Presents the engine interface while running nearly all calls under one stored subject's
 * identity. A typical method logs the subject in on the engine held for authentication and
 * forwards the call, with the same arguments, to the delegate. It then logs out in a finally
 * block, so the session ends whether the delegate returns or throws. Administrators, the
 * transactional session and the flow chart, forecast, action history, run and element iterators
 * that the delegate returns are wrapped in matching secured types built from the same engine and
 * subject, so later calls on them log in the same way. A few methods skip the login step: login,
 * logout, getConfigurationWithOutLogIn, getInstanceId, isBpmModuleEnabled and isSecured.
 */
package prisato;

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
import flux.messaging.MessageAdministrator;
import flux.messaging.PublisherAdministrator;
import flux.repository.RepositoryAdministrator;
import flux.repository.RepositoryElementType;
import flux.runtimeconfiguration.RuntimeConfigurationNode;
import flux.security.SecurityAdministrator;

import prisato.agent.AgentAdministratorSecured;
import prisato.audittrail.FlowChartInfo;
import prisato.bpm.BusinessProcessAdministratorSecured;
import prisato.businessprocessmanagement.BPTJoinResult;
import prisato.messaging.MessageAdministratorSecured;
import prisato.messaging.PublisherAdministratorSecured;
import prisato.repository.RepositoryAdministratorSecured;
import prisato.security.SecurityAdministratorSecured;
import prisato.security.WrappedSubject;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;

import org.w3c.dom.Document;

/**
 * Wraps an engine so that each call runs logged in as the wrapped subject.
 */
public class EngineSecured implements InternalEngine {

	/**
	 * Receives every forwarded call and does the actual engine work; this class only adds the
	 * login and logout around it.
	 */
	private InternalEngine delegatee;
	/**
	 * Used to log the subject in and out around calls, and once to serve getAndAllowDollarSign
	 * directly. It is also handed to each secured wrapper created here, so those wrappers log in
	 * on the same engine.
	 */
	private EngineImpl engine;
	/**
	 * Identity given to remoteLogin before each guarded call and to each secured wrapper. It is
	 * set once in the constructor and never reassigned, so all calls through one instance act as
	 * the same subject.
	 */
	private WrappedSubject wrappedSubject;

	/**
	 * remoteLogin sits before the try, so if the login itself throws, the finally block is never
	 * entered and logout is not called. Once inside the try, logout runs whether start returns
	 * normally or throws, and the delegate's exception then propagates unchanged.
	 */
	public void start() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.start();
		} finally {
			engine.logout();
		}
	}

	/**
	 * Fills in the third argument of the three-argument join with the system delay from the
	 * delegate's configuration.
	 */
	public boolean join(String namespace, String agent) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			// Both getConfiguration and the three-argument join are called on the delegate
			// directly rather than through this object. The pair therefore runs inside the single
			// login made above, instead of triggering a second remoteLogin and an early logout
			// from a nested call.
			return delegatee.join(namespace, agent, delegatee.getConfiguration().getSystemDelay());
		} finally {
			engine.logout();
		}
	}
	
	/**
	 * flowExecutor passes through unchanged. The two-argument overload above reaches this same
	 * delegate method with the system delay in that slot.
	 */
	public boolean join(String namespace, String agent, String flowExecutor) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.join(namespace, agent, flowExecutor);
		} finally {
			engine.logout();
		}
	}

	/**
	 * The logout in finally goes to the engine field, not to the delegate, so it is still issued
	 * after the delegate has been told to stop.
	 */
	public void stop() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.stop();
		} finally {
			engine.logout();
		}
	}

	/**
	 * Even read-only queries such as the version go through the full login and logout, so an
	 * exception from remoteLogin reaches the caller before the delegate is asked.
	 */
	public Version getVersion() throws RemoteException, EngineException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getVersion();
		} finally {
			engine.logout();
		}
	}

	/**
	 * The configuration object comes back exactly as the delegate returned it.
	 * getConfigurationWithOutLogIn further down gives the same kind of read without the login
	 * step.
	 */
	public Configuration getConfiguration() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getConfiguration();
		} finally {
			engine.logout();
		}
	}

	/**
	 * dispose runs under the subject's login like start and stop; logout on the engine field
	 * follows it in the finally block.
	 */
	public void dispose() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.dispose();
		} finally {
			engine.logout();
		}
	}

	/**
	 * The administrator is obtained during the login but used after logout. Wrapping it with the
	 * same engine and subject lets each of its own methods log in again when it is called later.
	 */
	public AgentAdministrator getAgentAdministrator() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new AgentAdministratorSecured(engine, wrappedSubject, delegatee.getAgentAdministrator());
		} finally {
			engine.logout();
		}
	}

	/**
	 * The expiration is a String and is returned untouched; setAuditTrailExpiration below takes
	 * the same form.
	 */
	public String getAuditTrailExpiration() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getAuditTrailExpiration();
		} finally {
			engine.logout();
		}
	}

	/**
	 * Follows the same wrapping pattern as the agent administrator: the raw business process
	 * administrator is never handed to the caller.
	 */
	public BusinessProcessAdministrator getBusinessProcessAdministrator() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new BusinessProcessAdministratorSecured(engine, wrappedSubject, delegatee
					.getBusinessProcessAdministrator());
		} finally {
			engine.logout();
		}
	}

	/**
	 * Getter paired with setConcurrencyLevel below; the int passes through in both directions
	 * without range checks here.
	 */
	public int getConcurrencyLevel() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getConcurrencyLevel();
		} finally {
			engine.logout();
		}
	}

	/**
	 * Returns the delegate's String unchanged; setLogExpiration below is its counterpart.
	 */
	public String getLogExpiration() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getLogExpiration();
		} finally {
			engine.logout();
		}
	}

	/**
	 * Wrapped in a secured administrator so that message operations made later also run under the
	 * subject.
	 */
	public MessageAdministrator getMessageAdministrator() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new MessageAdministratorSecured(engine, wrappedSubject, delegatee.getMessageAdministrator());
		} finally {
			engine.logout();
		}
	}

	/**
	 * Same wrapping as the message administrator, built from the same engine and subject.
	 */
	public PublisherAdministrator getPublisherAdministrator() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new PublisherAdministratorSecured(engine, wrappedSubject, delegatee.getPublisherAdministrator());
		} finally {
			engine.logout();
		}
	}

	/**
	 * Repository operations made through the returned object run under the subject because of this
	 * wrapper.
	 */
	public RepositoryAdministrator getRepositoryAdministrator() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new RepositoryAdministratorSecured(engine, wrappedSubject, delegatee.getRepositoryAdministrator());
		} finally {
			engine.logout();
		}
	}

	/**
	 * The runtime configuration node is returned as the delegate built it; setRuntimeConfiguration
	 * takes a node of the same type.
	 */
	public RuntimeConfigurationNode getRuntimeConfiguration() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getRuntimeConfiguration();
		} finally {
			engine.logout();
		}
	}

	/**
	 * flowChartId goes to the delegate as given, and its long result comes back unchanged.
	 */
	public long getSeal(String flowChartId) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getSeal(flowChartId);
		} finally {
			engine.logout();
		}
	}

	public SecurityAdministrator getSecurityAdministrator() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			// The delegate is asked twice, once for the null test and once for the object to wrap.
			// When it yields null the caller gets null rather than a wrapper around null, so a
			// null result stays detectable by callers.
			return delegatee.getSecurityAdministrator() != null ? new SecurityAdministratorSecured(engine, wrappedSubject, delegatee
					.getSecurityAdministrator()) : null;
		} finally {
			engine.logout();
		}
	}

	/**
	 * Answered by the delegate with no login or logout, so no session for the subject is opened.
	 */
	public boolean isBpmModuleEnabled() throws RemoteException {
		return delegatee.isBpmModuleEnabled();
	}

	/**
	 * The permission level is read from the delegate while the subject is logged in.
	 */
	public int getUserPermissionLevel() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getUserPermissionLevel();
		} finally {
			engine.logout();
		}
	}

	/**
	 * The join result is returned as the delegate produced it.
	 */
	public BPTJoinResult putWithJoin(FlowChart flowChart) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.putWithJoin(flowChart);
		} finally {
			engine.logout();
		}
	}

	/**
	 * Unlike isBpmModuleEnabled, this state query logs in first, so it can fail if remoteLogin
	 * throws.
	 */
	public boolean isDisposed() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.isDisposed();
		} finally {
			engine.logout();
		}
	}

	/**
	 * Logs in like isDisposed before asking the delegate.
	 */
	public boolean isRunning() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.isRunning();
		} finally {
			engine.logout();
		}
	}

	/**
	 * Goes through the same login round trip, so a ping that returns without an exception means
	 * both the login and the delegate call succeeded.
	 */
	public void ping() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.ping();
		} finally {
			engine.logout();
		}
	}

	/**
	 * The expiration String is forwarded without parsing or validation here.
	 */
	public void setAuditTrailExpiration(String persistence) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.setAuditTrailExpiration(persistence);
		} finally {
			engine.logout();
		}
	}

	/**
	 * The int is forwarded unchanged; any range checks are left to the delegate.
	 */
	public void setConcurrencyLevel(int scope) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.setConcurrencyLevel(scope);
		} finally {
			engine.logout();
		}
	}

	/**
	 * Forwarded as given, mirroring setAuditTrailExpiration.
	 */
	public void setLogExpiration(String persistence) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.setLogExpiration(persistence);
		} finally {
			engine.logout();
		}
	}

	/**
	 * The node is passed to the delegate as given.
	 */
	public void setRuntimeConfiguration(RuntimeConfigurationNode xml) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.setRuntimeConfiguration(xml);
		} finally {
			engine.logout();
		}
	}

	/**
	 * Returns the constant true with no login and no call to the delegate, so this wrapper reports
	 * itself secured whatever the delegate would answer.
	 */
	public boolean isSecured() throws RemoteException {
		return true;
	}

	/**
	 * The delegate's session is handed out only inside a secured wrapper carrying the same engine
	 * and subject, so work done through it later logs in again.
	 */
	public TransactionalSession makeJ2seSession() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new TransactionalSessionSecured(engine, wrappedSubject, delegatee.makeJ2seSession());
		} finally {
			engine.logout();
		}
	}

	/**
	 * The namespace overload and the no-argument overload below each map to the matching delegate
	 * overload.
	 */
	public long size(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.size(namespace);
		} finally {
			engine.logout();
		}
	}

	public long size() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.size();
		} finally {
			engine.logout();
		}
	}

	/**
	 * Returns the delegate's long result unchanged.
	 */
	public long remove(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.remove(namespace);
		} finally {
			engine.logout();
		}

	}

	/**
	 * Returns the delegate's long result, like the namespace-scoped remove above.
	 */
	public long clear() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.clear();
		} finally {
			engine.logout();
		}
	}

	/**
	 * The namespace is forwarded as given and the delegate's long result is returned.
	 */
	public long interrupt(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.interrupt(namespace);
		} finally {
			engine.logout();
		}
	}

	public long resume(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.resume(namespace);
		} finally {
			engine.logout();
		}
	}

	/**
	 * The new namespace is the first argument and the old one the second, and they reach the
	 * delegate in that same order.
	 */
	public long rename(String namespaceNew, String namespaceOld) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.rename(namespaceNew, namespaceOld);
		} finally {
			engine.logout();
		}
	}

	/**
	 * pause, interrupt, resume and expedite share one shape: namespace in, the delegate's long
	 * result out.
	 */
	public long pause(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.pause(namespace);
		} finally {
			engine.logout();
		}
	}

	/**
	 * Takes no arguments and returns nothing; any failure shows up only as an exception, after
	 * logout has run.
	 */
	public void clearAuditTrail() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.clearAuditTrail();
		} finally {
			engine.logout();
		}
	}

	public void clearLogs() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.clearLogs();
		} finally {
			engine.logout();
		}
	}

	/**
	 * The no-argument form calls the delegate's no-argument clearRunHistory, not the namespace
	 * form with a filler value.
	 */
	public void clearRunHistory() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.clearRunHistory();
		} finally {
			engine.logout();
		}
	}

	/**
	 * The namespace-scoped variant, forwarded to the delegate's matching overload.
	 */
	public void clearRunHistory(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.clearRunHistory(namespace);
		} finally {
			engine.logout();
		}
	}

	/**
	 * Clears one named signal; clearSignals below takes only the namespace.
	 */
	public long clearSignal(String namespace, String signalName) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.clearSignal(namespace, signalName);
		} finally {
			engine.logout();
		}
	}

	public long clearSignals(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.clearSignals(namespace);
		} finally {
			engine.logout();
		}
	}

	public long expedite(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.expedite(namespace);
		} finally {
			engine.logout();
		}
	}

	/**
	 * namespace and signalName are forwarded in the order given.
	 */
	public long raiseSignal(String namespace, String signalName) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.raiseSignal(namespace, signalName);
		} finally {
			engine.logout();
		}
	}

	/**
	 * Calls the delegate's one-argument recover rather than the two-argument form, so any default
	 * for skipOffendingAction is left to the delegate.
	 */
	public long recover(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.recover(namespace);
		} finally {
			engine.logout();
		}
	}

	/**
	 * skipOffendingAction is passed through unchanged.
	 */
	public long recover(String namespace, boolean skipOffendingAction) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.recover(namespace, skipOffendingAction);
		} finally {
			engine.logout();
		}
	}

	/**
	 * The super state and sub state are forwarded as given, so a null for either reaches the
	 * delegate as null.
	 */
	public long sizeByState(String namespace, SuperState superState, SubState subState) throws EngineException,
			RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.sizeByState(namespace, superState, subState);
		} finally {
			engine.logout();
		}
	}

	/**
	 * The iterator is wrapped so that stepping through it later runs under the subject.
	 */
	public FlowChartIterator get() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new FlowChartIteratorSecured(engine, wrappedSubject, delegatee.get());
		} finally {
			engine.logout();
		}
	}

	/**
	 * The two dates are forwarded without checking their order, and the resulting iterator is
	 * wrapped.
	 */
	public ForecastIterator forecast(String namespace, Date dateSince, Date dateUntil) throws EngineException,
			RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new ForecastIteratorSecured(engine, wrappedSubject, delegatee.forecast(namespace, dateSince, dateUntil));
		} finally {
			engine.logout();
		}
	}

	public FlowChartIterator getByState(String namespace, SuperState superstate, SubState substate)
			throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new FlowChartIteratorSecured(engine, wrappedSubject, delegatee.getByState(namespace, superstate,
					substate));
		} finally {
			engine.logout();
		}
	}

	/**
	 * The float value comes straight from the delegate.
	 */
	public float getCpuUsage() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getCpuUsage();
		} finally {
			engine.logout();
		}
	}

	/**
	 * Each of the three action history overloads maps to the delegate overload with the same
	 * parameters, and each result is wrapped in the same secured iterator type.
	 */
	public ActionHistoryIterator getActionHistory(String namespace, String actionName) throws IllegalArgumentException,
			EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new ActionHistoryIteratorSecured(engine, wrappedSubject, delegatee.getActionHistory(namespace, actionName));
		} finally {
			engine.logout();
		}
	}

	/**
	 * This overload takes a flow chart name and a date range, with no action name.
	 */
	public ActionHistoryIterator getActionHistory(String flowChartName, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new ActionHistoryIteratorSecured(engine, wrappedSubject, delegatee.getActionHistory(flowChartName,
					lowerBound, upperBound));
		} finally {
			engine.logout();
		}
	}

	public ActionHistoryIterator getActionHistory(String namespace, String actionName, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new ActionHistoryIteratorSecured(engine, wrappedSubject, delegatee.getActionHistory(namespace,
					actionName, lowerBound, upperBound));
		} finally {
			engine.logout();
		}
	}

	/**
	 * Each statistic below has a form without bounds and a form with lowerBound and upperBound.
	 * Each calls the matching delegate overload, so no default bounds are filled in here.
	 */
	public long getAverageRuntime(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getAverageRuntime(namespace);
		} finally {
			engine.logout();
		}
	}

	public long getAverageRuntime(String namespace, Date lowerBound, Date upperBound) throws EngineException,
			RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getAverageRuntime(namespace, lowerBound, upperBound);
		} finally {
			engine.logout();
		}
	}

	public long getAverageRuntimeForAction(String namespace, String actionName) throws IllegalArgumentException,
			EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getAverageRuntimeForAction(namespace, actionName);
		} finally {
			engine.logout();
		}
	}

	public long getAverageRuntimeForAction(String namespace, String actionName, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getAverageRuntimeForAction(namespace, actionName, lowerBound, upperBound);
		} finally {
			engine.logout();
		}
	}

	public long getAverageWaitTimeForTrigger(String namespace, String triggerName) throws IllegalArgumentException,
			EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getAverageWaitTimeForTrigger(namespace, triggerName);
		} finally {
			engine.logout();
		}
	}

	public long getAverageWaitTimeForTrigger(String namespace, String triggerName, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getAverageWaitTimeForTrigger(namespace, triggerName, lowerBound, upperBound);
		} finally {
			engine.logout();
		}
	}

	public long getLongestRuntime(String namespace) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getLongestRuntime(namespace);
		} finally {
			engine.logout();
		}
	}

	public long getLongestRuntime(String namespace, Date lowerBound, Date upperBound) throws IllegalArgumentException,
			EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getLongestRuntime(namespace, lowerBound, upperBound);
		} finally {
			engine.logout();
		}
	}

	public long getLongestRuntimeForAction(String flowChartName, String actionName) throws IllegalArgumentException,
			EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getLongestRuntimeForAction(flowChartName, actionName);
		} finally {
			engine.logout();
		}
	}

	public long getLongestRuntimeForAction(String flowChartName, String actionName, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getLongestRuntimeForAction(flowChartName, actionName, lowerBound, upperBound);
		} finally {
			engine.logout();
		}
	}

	public long getOpenRunCount(String namespace) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getOpenRunCount(namespace);
		} finally {
			engine.logout();
		}
	}

	public long getOpenRunCount(String namespace, Date lowerBound, Date upperBound) throws IllegalArgumentException,
			EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getOpenRunCount(namespace, lowerBound, upperBound);
		} finally {
			engine.logout();
		}
	}

	public long getRunCount(String namespace) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getRunCount(namespace);
		} finally {
			engine.logout();
		}
	}

	public long getRunCount(String namespace, Date lowerBound, Date upperBound) throws IllegalArgumentException,
			EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getRunCount(namespace, lowerBound, upperBound);
		} finally {
			engine.logout();
		}
	}

	/**
	 * The run iterator is wrapped with the same engine and subject as the other iterators.
	 */
	public FlowChartRunIterator getRuns(String namespace, Date lowerBound, Date upperBound) throws EngineException,
			RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new FlowChartRunIteratorSecured(engine, wrappedSubject, delegatee.getRuns(namespace, lowerBound,
					upperBound));
		} finally {
			engine.logout();
		}
	}

	/**
	 * Memory figures come from the delegate as long values, and the login applies to these queries
	 * too.
	 */
	public long getTotalPhysicalMemory() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getTotalPhysicalMemory();
		} finally {
			engine.logout();
		}
	}

	public long getTotalVirtualMemory() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getTotalVirtualMemory();
		} finally {
			engine.logout();
		}
	}

	public long getUnsuccessfulRunCount(String namespace) throws IllegalArgumentException, EngineException,
			RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getUnsuccessfulRunCount(namespace);
		} finally {
			engine.logout();
		}

	}

	public long getUnsuccessfulRunCount(String namespace, Date lowerBound, Date upperBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getUnsuccessfulRunCount(namespace, lowerBound, upperBound);
		} finally {
			engine.logout();
		}
	}

	/**
	 * Wrapped the same way as the iterator returned by get().
	 */
	public FlowChartIterator getFlowCharts(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new FlowChartIteratorSecured(engine, wrappedSubject, delegatee.getFlowCharts(namespace));
		} finally {
			engine.logout();
		}
	}

	public long getFreePhysicalMemory() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getFreePhysicalMemory();
		} finally {
			engine.logout();
		}
	}

	public long getFreeVirtualMemory() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getFreeVirtualMemory();
		} finally {
			engine.logout();
		}
	}

	/**
	 * The list is returned as the delegate built it.
	 */
	public List getLocallyFiringFlowCharts() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getLocallyFiringFlowCharts();
		} finally {
			engine.logout();
		}
	}

	/**
	 * The engineName overload maps to the delegate's four-argument form; the three-argument form
	 * below omits it.
	 */
	public FlowChartElementIterator getFlowChartElements(String namespace, SuperState superState, SubState subState,
			String engineName) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new FlowChartElementIteratorSecured(engine, wrappedSubject, delegatee.getFlowChartElements(
					namespace, superState, subState, engineName));
		} finally {
			engine.logout();
		}
	}

	public FlowChartElementIterator getFlowChartElements(String namespace, SuperState superState, SubState subState)

			throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new FlowChartElementIteratorSecured(engine, wrappedSubject, delegatee.getFlowChartElements(
					namespace, superState, subState));
		} finally {
			engine.logout();
		}
	}

	/**
	 * Takes a Set of sub states instead of a single one; the overload near the end of the class
	 * adds a limit.
	 */
	public FlowChartElementIterator getFlowChartElements(String namespace, SuperState superState, Set subStates,
			String engineName) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new FlowChartElementIteratorSecured(engine, wrappedSubject, delegatee.getFlowChartElements(
					namespace, superState, subStates, engineName));
		} finally {
			engine.logout();
		}
	}

	/**
	 * The namespace-only form of the element query, wrapped like the others.
	 */
	public FlowChartElementIterator getFlowChartElements(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return new FlowChartElementIteratorSecured(engine, wrappedSubject, delegatee.getFlowChartElements(namespace));
		} finally {
			engine.logout();
		}
	}

	/**
	 * All five filters are forwarded in order; the group and user variants below add one more
	 * filter after logName.
	 */
	public AuditTrailIterator scanAuditTrail(String startsWith, Date after, Date before, Set auditSet, String logName)
			throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.scanAuditTrail(startsWith, after, before, auditSet, logName);
		} finally {
			engine.logout();
		}
	}

	public AuditTrailIterator scanAuditTrailByGroup(String startsWith, Date after, Date before, Set auditSet,
			String logName, String group) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.scanAuditTrailByGroup(startsWith, after, before, auditSet, logName, group);
		} finally {
			engine.logout();
		}

	}

	public AuditTrailIterator scanAuditTrailByUser(String startsWith, Date after, Date before, Set auditSet,
			String logName, String user) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.scanAuditTrailByUser(startsWith, after, before, auditSet, logName, user);
		} finally {
			engine.logout();
		}

	}

	/**
	 * scanLogsByGroup and scanLogsByUser take the same arguments plus group or user, placed just
	 * before userPattern.
	 */
	public LogIterator scanLogs(String startsWith, Date after, Date before, Level level, String logName,
			String className, String userPattern) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.scanLogs(startsWith, after, before, level, logName, className, userPattern);
		} finally {
			engine.logout();
		}

	}

	public LogIterator scanLogsByGroup(String startsWith, Date after, Date before, Level level, String logName,
			String className, String group, String userPattern) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.scanLogsByGroup(startsWith, after, before, level, logName, className, group, userPattern);
		} finally {
			engine.logout();
		}

	}

	public LogIterator scanLogsByUser(String startsWith, Date after, Date before, Level level, String logName,
			String className, String user, String userPattern) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.scanLogsByUser(startsWith, after, before, level, logName, className, user, userPattern);
		} finally {
			engine.logout();
		}

	}

	/**
	 * Returns the delegate's String result unchanged.
	 */
	public String put(FlowChart flowChart) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.put(flowChart);
		} finally {
			engine.logout();
		}
	}

	/**
	 * The user argument is forwarded alongside the namespace; the overload below passes the
	 * namespace alone.
	 */
	public FlowChart get(String namespace, String user) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.get(namespace, user);
		} finally {
			engine.logout();
		}
	}

	public FlowChart get(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.get(namespace);
		} finally {
			engine.logout();
		}
	}

	/**
	 * Goes to the EngineImpl held in the engine field rather than to delegatee, while still inside
	 * the login made on that same engine.
	 */
	public FlowChart getAndAllowDollarSign(String string) throws EngineException, IllegalArgumentException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return engine.getAndAllowDollarSign(string);
		} finally {
			engine.logout();
		}
	}

	/**
	 * The cluster name is forwarded as given; getClusterName below reads it back through the
	 * delegate.
	 */
	public void setClusterName(String clusterName) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.setClusterName(clusterName);
		} finally {
			engine.logout();
		}
	}

	/**
	 * startCluster and stopCluster both run under the subject's login.
	 */
	public void startCluster() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.startCluster();
		} finally {
			engine.logout();
		}
	}

	public void stopCluster() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.stopCluster();
		} finally {
			engine.logout();
		}
	}

	/**
	 * Passes the credentials straight to the delegate without remoteLogin and without a following
	 * logout.
	 */
	public void login(String username, String password) throws EngineException, RemoteException {
		delegatee.login(username, password);
	}

	/**
	 * Calls logout on the delegate, a separate call from the engine.logout used in the finally
	 * blocks.
	 */
	public void logout() throws EngineException, RemoteException {
		delegatee.logout();
	}

	/**
	 * The set is returned as the delegate built it.
	 */
	public Set getAllEnginesInThecluster() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getAllEnginesInThecluster();
		} finally {
			engine.logout();
		}
	}

	public String getClusterName() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getClusterName();
		} finally {
			engine.logout();
		}
	}

	public String getClusterId() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getClusterId();
		} finally {
			engine.logout();
		}
	}

	/**
	 * Stores the three references without checks. A null argument shows up only when a method
	 * first dereferences it.
	 */
	public EngineSecured(EngineImpl engineImpl, WrappedSubject wrappedSubject, InternalEngine delegatee) {
		this.delegatee = delegatee;
		this.engine = engineImpl;
		this.wrappedSubject = wrappedSubject;
	}

	/**
	 * Skips both login and logout, giving a configuration read that does not go through the
	 * subject's session; compare getConfiguration.
	 */
	public Configuration getConfigurationWithOutLogIn() throws RemoteException {
		return delegatee.getConfigurationWithOutLogIn();
	}

	/**
	 * Read directly from the delegate with no login.
	 */
	public long getInstanceId() throws RemoteException {
		return delegatee.getInstanceId();
	}

	/**
	 * fkRunHistoryPk is forwarded as the long given, together with the namespace.
	 */
	public String getActionHistoryDetails(String namespace, long fkRunHistoryPk) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getActionHistoryDetails(namespace, fkRunHistoryPk);
		} finally {
			engine.logout();
		}
	}

	/**
	 * Adds an int limit to the Set-based element query and forwards it unchanged; the result is
	 * wrapped like the other element iterators.
	 */
	public FlowChartElementIterator getFlowChartElements(String namespace, SuperState superState, Set subStates, String engineName, int limit) throws IllegalArgumentException, EngineException, RemoteException {
        engine.remoteLogin(wrappedSubject);
        try {
            return new FlowChartElementIteratorSecured(engine, wrappedSubject, delegatee.getFlowChartElements(namespace, superState, subStates, engineName, limit));
        } finally {
            engine.logout();
        }
    }

	/**
	 * The XML string goes to the delegate unparsed, and its boolean answer is returned.
	 */
	public boolean verifyFlowChartXml(String xml) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.verifyFlowChartXml(xml);
		} finally {
			engine.logout();
		}
	}

	/**
	 * The report comes back as the delegate produced it; the date bounds are not checked here.
	 */
	public SerializableReport writeReport(String namespace, Date lowerBound, Date upperBound) throws EngineException, RemoteException {
        engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.writeReport(namespace, lowerBound, upperBound);
		} finally {
			engine.logout();
		}
	}

	/**
	 * limit and both bounds reach the delegate unchanged.
	 */
	public MetricReport getMetricReport(String namespace, Date lowerBound, Date upperBound, int limit) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
        try {
            return delegatee.getMetricReport(namespace, lowerBound, upperBound, limit);
        } finally {
            engine.logout();
        }
	}
    /**
     * The DOM Document is returned as the delegate built it.
     */
    public Document getActionsCatalog() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getActionsCatalog();
		} finally {
			engine.logout();
		}
	}

	/**
	 * Looks up a single catalog entry by name through the delegate.
	 */
	public CatalogNode getActionCatalog(String name) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getActionCatalog(name);
		} finally {
			engine.logout();
		}
	}

	/**
	 * The displayName lookups below differ only in which delegate method they reach.
	 */
	public Document getFlowChartBeanInfo(String displayName) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getFlowChartBeanInfo(displayName);
		} finally {
			engine.logout();
		}
	}
	
	public Document getBeanInfo(String displayName) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getBeanInfo(displayName);
		} finally {
			engine.logout();
		}
	}

	public Document getActionBeanInfoByDisplayName(String displayName) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getActionBeanInfoByDisplayName(displayName);
		} finally {
			engine.logout();
		}
	}

	public Document getActionBeanInfoByCatalog(String catalogNode) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getActionBeanInfoByCatalog(catalogNode);
		} finally {
			engine.logout();
		}
	}

	/**
	 * size is forwarded as the int given, with no range check here.
	 */
	public ImageIcon getBeanIcon(String displayName, String catalogNode, int size) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getBeanIcon(displayName, catalogNode, size);
		} finally {
			engine.logout();
		}
	}

	/**
	 * catalogNode is passed through and the delegate's XML string is returned.
	 */
	public String getActionXml(String catalogNode) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getActionXml(catalogNode);
		} finally {
			engine.logout();
		}
	}

	/**
	 * ChangedFlowChartException, like the other exceptions, leaves the try only after the finally
	 * block has logged out.
	 */
	public long putFlowChart(String flowChartXml, boolean isBusinessProcess, boolean replace) throws EngineException, RemoteException, ChangedFlowChartException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.putFlowChart(flowChartXml, isBusinessProcess, replace);
		} finally {
			engine.logout();
		}
	}

	/**
	 * The four arguments, including the overwrite flag, reach the delegate in the order given.
	 */
	public void putFlowChartInRepository(String flowChartXml, String description, RepositoryElementType type, boolean overwrite) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			delegatee.putFlowChartInRepository(flowChartXml, description, type, overwrite);
		} finally {
			engine.logout();
		}
	}
	
	/**
	 * Returns the delegate's String for the namespace.
	 */
	public String getFlowChart(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getFlowChart(namespace);
		} finally {
			engine.logout();
		}
	}
	
	/**
     * Gets what has changed in the real time monitor since the last refresh time received.
	 */
	public String getRealTimeMonitorActionUpdateXml(String flowChartName, String groupName, boolean firstUpdate, Long lastRefreshTimeReceived) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject);
		try {
			// lastRefreshTimeReceived is a boxed Long, so a null value reaches the delegate
			// unchanged alongside firstUpdate.
			return delegatee.getRealTimeMonitorActionUpdateXml(flowChartName, groupName, firstUpdate, lastRefreshTimeReceived);
		} finally {
			engine.logout();
		}
	}

	
	/**
	 * The info object is returned as the delegate built it.
	 */
	public FlowChartInfo getFlowChartInfo(String flowChartName) throws RemoteException, EngineException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getFlowChartInfo(flowChartName);
		} finally {
			engine.logout();
		}
	}

	/**
	 * Returns the delegate's int result for the namespace.
	 */
	public int exportFlowChartFromRepositoryToEngine(String flowChartNamespace) throws RemoteException, EngineException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.exportFlowChartFromRepositoryToEngine(flowChartNamespace);
		} finally {
			engine.logout();
		}
	}
	
	/**
	 * Declares IOException rather than RemoteException. RemoteException is a subclass of
	 * IOException, so remote failures are still covered by this clause.
	 */
	public byte[] getFlowChartXmlFromRepository(String flowChartName) throws IOException, EngineException {
		engine.remoteLogin(wrappedSubject);
		try {
			return delegatee.getFlowChartXmlFromRepository(flowChartName);
		} finally {
			engine.logout();
		}
	}

    /**
     * The dates and time expression are Strings passed through unparsed, so any format checks
     * happen in the delegate.
     */
    public void rescheduleFlowChartFromRepository(String flowChart, String action, String timeExpression, String startDate, String endDate, boolean isOneShot) throws RemoteException, EngineException {
        engine.remoteLogin(wrappedSubject);
        try {
            delegatee.rescheduleFlowChartFromRepository(flowChart, action, timeExpression, startDate, endDate, isOneShot);
        } finally {
            engine.logout();
        }
    }

}
