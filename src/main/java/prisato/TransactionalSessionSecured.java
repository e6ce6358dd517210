/*
 * Decorates a TransactionalSession so that each overridden call reaches the wrapped session only
 * while the engine is logged in as one stored subject. Every method follows the same order: it
 * calls remoteLogin on the engine, runs the delegate call inside a try, and calls logout in the
 * finally block. The login therefore ends whether the delegate returns or throws. Results that are
 * flow-chart, element, forecast, run or action-history iterators are wrapped in the matching
 * Secured iterator class, which is given the same engine and subject. All other results, including
 * connections, flow charts, lists, audit-trail iterators and log iterators, are returned as the
 * delegate produced them, after logout has already run.
 */
package prisato;

import flux.ActionHistoryIterator;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowChartElementIterator;
import flux.FlowChartIterator;
import flux.FlowChartRunIterator;
import flux.ForecastIterator;
import flux.SubState;
import flux.SuperState;
import flux.TransactionalSession;
import flux.audittrail.AuditTrailIterator;
import flux.logging.Level;
import flux.logging.LogIterator;

import prisato.security.WrappedSubject;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Holds no state beyond the three fields the constructor sets. Nothing else assigns them, so one
 * instance acts for the same subject, engine and wrapped session for its whole life.
 */
public class TransactionalSessionSecured implements TransactionalSession {

	/**
	 * Wrapped session that does the real work, and each method forwards its arguments to it
	 * unchanged. A null here is not caught at construction, so it surfaces as a
	 * NullPointerException inside the try, after login, and logout still runs.
	 */
	private TransactionalSession delegatee;
	/**
	 * Engine used to log in before and log out after each forwarded call, and also handed to every
	 * Secured iterator wrapper. If it is null, the call fails at remoteLogin, before the delegate
	 * is reached.
	 */
	private EngineImpl engine;
	/**
	 * Subject passed to remoteLogin on every call and to each iterator wrapper, so the wrapped
	 * results receive the same subject as the call that produced them.
	 */
	private WrappedSubject wrappedSubject;
	
	
	/**
     * <p>Commits the wrapped session while logged in as the wrapped subject.</p>
	 */
	@Override
	public void commit() throws EngineException, RemoteException {
		// remoteLogin sits before the try, so if it throws, neither commit nor logout runs. Only a
		// successful login is paired with a logout.
		engine.remoteLogin(wrappedSubject); try {delegatee.commit();} finally {engine.logout();}		
	}

	/**
     * <p>Rolls back the wrapped session while logged in as the wrapped subject.</p>
	 */
	@Override
	public void rollback() throws EngineException, RemoteException {
		// If rollback fails, the finally block still logs out before the exception propagates to
		// the caller.
		engine.remoteLogin(wrappedSubject); try {delegatee.rollback();} finally {engine.logout();}		
	}

	/**
     * <p>Gets a JDBC Connection.</p>
     * 
     * @return a JDBC Connection
     * @see Connection
	 */
	@Override
	public Connection getDatabaseConnection() throws EngineException, RemoteException {
		// The finally block runs after the return value is computed, so the caller gets the
		// connection only once logout has completed. Any later use of it happens outside this
		// login.
		engine.remoteLogin(wrappedSubject); try {return delegatee.getDatabaseConnection();} finally {engine.logout();}	
	}

	/**
	 * This overload also filters by engine name, beyond namespace and super- and sub-state. The
	 * other getFlowChartElements overloads below use the same wrapping.
	 */
	@Override
	public FlowChartElementIterator getFlowChartElements(String namespace, SuperState superState, SubState subState,
			String engineName) throws EngineException, RemoteException {
		// The delegate's iterator is produced while logged in, then wrapped together with the
		// engine and subject, because the caller walks it only after this method has logged out.
		engine.remoteLogin(wrappedSubject); try {return new FlowChartElementIteratorSecured(engine, wrappedSubject, delegatee.getFlowChartElements(namespace, superState, subState, engineName));} finally {engine.logout();}
	}

	@Override
	public Connection getRawDatabaseConnection() throws EngineException, RemoteException {
		// Unlike the iterator methods, this returns the raw connection unwrapped, so nothing here
		// restores the login when the caller later uses it.
		engine.remoteLogin(wrappedSubject); try {return delegatee.getRawDatabaseConnection();} finally {engine.logout();}	
	}

	@Override
	public long size(String namespace) throws EngineException, RemoteException {
		// The count comes straight from the delegate, and the login spans only its computation. An
		// exception from the delegate passes through to the caller after logout.
		engine.remoteLogin(wrappedSubject); try {return delegatee.size(namespace);} finally {engine.logout();}	
	}

	@Override
	public long size() throws EngineException, RemoteException {
		// This no-argument overload forwards to the delegate's size(), not to size(namespace).
		engine.remoteLogin(wrappedSubject); try {return delegatee.size();} finally {engine.logout();}	
	}

	@Override
	public long remove(String namespace) throws EngineException, RemoteException {
		// remove, clear, interrupt, resume, rename and pause all use this same login and logout
		// bracket. The long result is the delegate's, passed through unchanged.
		engine.remoteLogin(wrappedSubject); try {return delegatee.remove(namespace);} finally {engine.logout();}	
	}

	@Override
	public long clear() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.clear();} finally {engine.logout();}	
	}

	@Override
	public long interrupt(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.interrupt(namespace);} finally {engine.logout();}	
	}

	@Override
	public long resume(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.resume(namespace);} finally {engine.logout();}	
	}

	@Override
	public long rename(String namespace, String newName) throws EngineException, RemoteException {
		// Both the old namespace and newName are forwarded in the order the caller gave them, and
		// nothing here checks that they differ.
		engine.remoteLogin(wrappedSubject); try {return delegatee.rename(namespace, newName);} finally {engine.logout();}	
	}

	@Override
	public long pause(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.pause(namespace);} finally {engine.logout();}	
	}

	@Override
	public void clearAuditTrail() throws EngineException, RemoteException {
		// Nothing is returned, so the only outcomes the caller sees are normal completion or an
		// EngineException or RemoteException from the delegate, raised after logout.
		engine.remoteLogin(wrappedSubject); try {delegatee.clearAuditTrail();} finally {engine.logout();}	
	}

	@Override
	public void clearLogs() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {delegatee.clearLogs();} finally {engine.logout();}	
	}

	@Override
	public void clearRunHistory() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {delegatee.clearRunHistory();} finally {engine.logout();}	
	}

	@Override
	public void clearRunHistory(String namespace) throws EngineException, RemoteException {
		// This namespace-scoped overload forwards to the delegate's clearRunHistory(String), not
		// to the no-argument form above.
		engine.remoteLogin(wrappedSubject); try {delegatee.clearRunHistory(namespace);} finally {engine.logout();}	
	}

	@Override
	public long clearSignal(String namespace, String signal) throws EngineException, RemoteException {
		// The namespace and signal are passed through as given. The long result is whatever the
		// delegate reports, with no adjustment here.
		engine.remoteLogin(wrappedSubject); try {return delegatee.clearSignal(namespace,signal);} finally {engine.logout();}	
	}

	@Override
	public long clearSignals(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.clearSignals(namespace);} finally {engine.logout();}	
	}

	@Override
	public long expedite(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.expedite(namespace);} finally {engine.logout();}	
	}

	@Override
	public long raiseSignal(String namespace, String signal) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.raiseSignal(namespace, signal);} finally {engine.logout();}	
	}

	@Override
	public long recover(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.recover(namespace);} finally {engine.logout();}	
	}

	@Override
	public long recover(String namespace, boolean skipOffendingAction) throws EngineException, RemoteException {
		// The skipOffendingAction flag is forwarded as it is, and this class adds no logic for
		// choosing between the two recover overloads.
		engine.remoteLogin(wrappedSubject); try {return delegatee.recover(namespace, skipOffendingAction);} finally {engine.logout();}	
	}

	@Override
	public long sizeByState(String namespace, SuperState superState, SubState subState) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.sizeByState(namespace, superState, subState);} finally {engine.logout();}	
	}

	@Override
	public FlowChartIterator get() throws EngineException, RemoteException {
		// get() with no arguments returns an iterator, so its result is wrapped in
		// FlowChartIteratorSecured. get(String) and get(String, String) further down return a
		// single FlowChart and are not wrapped.
		engine.remoteLogin(wrappedSubject); try {return new FlowChartIteratorSecured(engine, wrappedSubject, delegatee.get());} finally {engine.logout();}
	}

	@Override
	public ForecastIterator forecast(String namespace, Date lowerDateBound, Date upperDateBound) throws EngineException, RemoteException {
		// The date bounds are forwarded without any check on order or null here. Any validation
		// happens in the delegate or the engine.
		engine.remoteLogin(wrappedSubject); try {return new ForecastIteratorSecured(engine, wrappedSubject, delegatee.forecast(namespace,lowerDateBound,upperDateBound));} finally {engine.logout();}
	}

	@Override
	public FlowChartIterator getByState(String namespace, SuperState superState, SubState subState) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return new FlowChartIteratorSecured(engine, wrappedSubject, delegatee.getByState(namespace, superState, subState));} finally {engine.logout();}
	}

	@Override
	public float getCpuUsage() throws EngineException, RemoteException {
		// Engine-wide figures such as CPU usage and the memory totals take no namespace, yet they
		// still go through the login and logout bracket.
		engine.remoteLogin(wrappedSubject); try {return delegatee.getCpuUsage();} finally {engine.logout();}
	}

	@Override
	public ActionHistoryIterator getActionHistory(String namespace, String actionName) throws IllegalArgumentException, EngineException, RemoteException {
		// Action-history results are wrapped in ActionHistoryIteratorSecured. Nothing here checks
		// the arguments, so any IllegalArgumentException arises in the engine or the delegate and
		// reaches the caller after logout.
		engine.remoteLogin(wrappedSubject); try {return new ActionHistoryIteratorSecured(engine, wrappedSubject, delegatee.getActionHistory(namespace, actionName));} finally {engine.logout();}
	}

	@Override
	public ActionHistoryIterator getActionHistory(String namespace, Date lowerDateBound, Date upperDateBound) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return new ActionHistoryIteratorSecured(engine, wrappedSubject, delegatee.getActionHistory(namespace, lowerDateBound, upperDateBound));} finally {engine.logout();}
	}

	@Override
	public ActionHistoryIterator getActionHistory(String namespace, String actionName, Date lowerDateBound, Date upperDateBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return new ActionHistoryIteratorSecured(engine, wrappedSubject, delegatee.getActionHistory(namespace, actionName, lowerDateBound, upperDateBound));} finally {engine.logout();}
	}

	@Override
	public long getAverageRuntimeForAction(String namespace, String actionName) throws IllegalArgumentException, EngineException, RemoteException {
		// Statistics such as average runtime come back as the delegate's long value. This wrapper
		// does no unit conversion or rounding.
		engine.remoteLogin(wrappedSubject); try {return delegatee.getAverageRuntimeForAction(namespace,actionName);} finally {engine.logout();}
	}

	@Override
	public long getAverageRuntimeForAction(String namespace, String actionName, Date lowerDateBound, Date upperDateBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getAverageRuntimeForAction(namespace,actionName,lowerDateBound,upperDateBound);} finally {engine.logout();}
	}

	@Override
	public long getAverageWaitTimeForTrigger(String namespace, String triggerName) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getAverageWaitTimeForTrigger(namespace,triggerName);} finally {engine.logout();}
	}

	@Override
	public long getAverageWaitTimeForTrigger(String namespace, String triggerName, Date lowerDateBound, Date upperDateBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getAverageWaitTimeForTrigger(namespace,triggerName,lowerDateBound,upperDateBound);} finally {engine.logout();}
	}

	@Override
	public long getLongestRuntime(String namespace) throws IllegalArgumentException, EngineException, RemoteException {
		// The longest-runtime overloads differ only in the optional date window. Each one forwards
		// to the delegate overload with the same parameter list.
		engine.remoteLogin(wrappedSubject); try {return delegatee.getLongestRuntime(namespace);} finally {engine.logout();}
	}

	@Override
	public long getLongestRuntime(String namespace, Date lowerDateBound, Date upperDateBound) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getLongestRuntime(namespace,lowerDateBound,upperDateBound);} finally {engine.logout();}
	}

	@Override
	public long getLongestRuntimeForAction(String namespace, String actionName) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getLongestRuntimeForAction(namespace,actionName);} finally {engine.logout();}
	}

	@Override
	public long getLongestRuntimeForAction(String namespace, String actionName, Date lowerDateBound, Date upperDateBound)
			throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getLongestRuntimeForAction(namespace,actionName,lowerDateBound,upperDateBound);} finally {engine.logout();}
	}

	@Override
	public long getOpenRunCount(String namespace) throws IllegalArgumentException, EngineException, RemoteException {
		// Open, total and unsuccessful run counts all pass the delegate's value through. Their
		// dated overloads forward lowerDateBound and upperDateBound in that order.
		engine.remoteLogin(wrappedSubject); try {return delegatee.getOpenRunCount(namespace);} finally {engine.logout();}
	}

	@Override
	public long getOpenRunCount(String namespace, Date lowerDateBound, Date upperDateBound) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getOpenRunCount(namespace,lowerDateBound,upperDateBound);} finally {engine.logout();}
	}

	@Override
	public long getRunCount(String namespace) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getRunCount(namespace);} finally {engine.logout();}		
	}

	@Override
	public long getRunCount(String namespace, Date lowerDateBound, Date upperDateBound) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getRunCount(namespace,lowerDateBound,upperDateBound);} finally {engine.logout();}		
	}

	@Override
	public long getAverageRuntime(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getAverageRuntime(namespace);} finally {engine.logout();}		
	}

	@Override
	public long getAverageRuntime(String namespace, Date lowerDateBound, Date upperDateBound) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getAverageRuntime(namespace,lowerDateBound,upperDateBound);} finally {engine.logout();}		
	}

	@Override
	public FlowChartRunIterator getRuns(String namespace, Date lowerDateBound, Date upperDateBound) throws EngineException, RemoteException {
		// Run history comes back as a FlowChartRunIteratorSecured, built from the delegate's
		// iterator plus this instance's engine and subject.
		engine.remoteLogin(wrappedSubject); try {return new FlowChartRunIteratorSecured(engine, wrappedSubject, delegatee.getRuns(namespace,lowerDateBound,upperDateBound));} finally {engine.logout();}
	}

	@Override
	public long getTotalPhysicalMemory() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getTotalPhysicalMemory();} finally {engine.logout();}	
	}

	@Override
	public long getTotalVirtualMemory() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getTotalVirtualMemory();} finally {engine.logout();}
	}

	@Override
	public long getUnsuccessfulRunCount(String namespace) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getUnsuccessfulRunCount(namespace);} finally {engine.logout();}
	}

	@Override
	public long getUnsuccessfulRunCount(String namespace, Date lowerDateBound, Date upperDateBound) throws IllegalArgumentException, EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getUnsuccessfulRunCount(namespace,lowerDateBound,upperDateBound);} finally {engine.logout();}
	}

	@Override
	public FlowChartIterator getFlowCharts(String namespace) throws EngineException, RemoteException {
		// getFlowCharts is wrapped like get() and getByState, so the three iterator-returning
		// flow-chart lookups give the caller the same Secured type.
		engine.remoteLogin(wrappedSubject); try {return new FlowChartIteratorSecured(engine, wrappedSubject, delegatee.getFlowCharts(namespace));} finally {engine.logout();}		
	}

	@Override
	public long getFreePhysicalMemory() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getFreePhysicalMemory();} finally {engine.logout();}
	}

	@Override
	public long getFreeVirtualMemory() throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.getFreeVirtualMemory();} finally {engine.logout();}
	}

	@Override
	public List getLocallyFiringFlowCharts() throws EngineException, RemoteException {
		// The raw List is returned straight from the delegate, unlike the iterator results, so its
		// elements are read after logout without any wrapper.
		engine.remoteLogin(wrappedSubject); try {return delegatee.getLocallyFiringFlowCharts();} finally {engine.logout();}
	}

	@Override
	public FlowChartElementIterator getFlowChartElements(String namespace, SuperState superState, SubState subState) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return new FlowChartElementIteratorSecured(engine, wrappedSubject, delegatee.getFlowChartElements(namespace, superState, subState));} finally {engine.logout();}
	}

	@Override
	public FlowChartElementIterator getFlowChartElements(String namespace, SuperState superState, Set subStates, String engineName)
			throws IllegalArgumentException, EngineException, RemoteException {
		// subStates is a raw Set passed through unchanged. This overload declares
		// IllegalArgumentException, which reaches the caller only after logout has run.
		engine.remoteLogin(wrappedSubject); try {return new FlowChartElementIteratorSecured(engine, wrappedSubject, delegatee.getFlowChartElements(namespace, superState, subStates, engineName));} finally {engine.logout();}
	}

	@Override
	public FlowChartElementIterator getFlowChartElements(String namespace) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return new FlowChartElementIteratorSecured(engine, wrappedSubject, delegatee.getFlowChartElements(namespace));} finally {engine.logout();}
	}

	@Override
	public AuditTrailIterator scanAuditTrail(String namespace, Date lowerDateBound, Date upperDateBound, Set entryTypes, String entrySource)
			throws EngineException, RemoteException {
		// Audit-trail iterators are not wrapped, unlike the flow-chart and history iterators
		// above, so iteration over them happens after logout with no Secured layer.
		engine.remoteLogin(wrappedSubject); try {return delegatee.scanAuditTrail(namespace,lowerDateBound,upperDateBound,entryTypes,entrySource);} finally {engine.logout();}
	}

	@Override
	public AuditTrailIterator scanAuditTrailByGroup(String namespace, Date lowerDateBound, Date upperDateBound, Set entryTypes, String entrySource,
			String group) throws EngineException, RemoteException {
		// The ByGroup and ByUser variants add one trailing filter argument and otherwise forward
		// the same five arguments in the same order.
		engine.remoteLogin(wrappedSubject); try {return delegatee.scanAuditTrailByGroup(namespace,lowerDateBound,upperDateBound,entryTypes,entrySource,group);} finally {engine.logout();}
	}

	@Override
	public AuditTrailIterator scanAuditTrailByUser(String namespace, Date lowerDateBound, Date upperDateBound, Set entryTypes, String entrySource,
			String user) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.scanAuditTrailByUser(namespace,lowerDateBound,upperDateBound,entryTypes,entrySource,user);} finally {engine.logout();}
	}

	@Override
	public LogIterator scanLogs(String namespace, Date lowerDateBound, Date upperDateBound, Level level, String source, String threadName, String message)
			throws EngineException, RemoteException {
		// Log scans likewise return the delegate's LogIterator directly. All seven filter
		// arguments are forwarded in their declared order.
		engine.remoteLogin(wrappedSubject); try {return delegatee.scanLogs(namespace,lowerDateBound,upperDateBound,level,source,threadName,message);} finally {engine.logout();}
	}

	@Override
	public LogIterator scanLogsByGroup(String namespace, Date lowerDateBound, Date upperDateBound, Level level, String source, String threadName, String message, String group) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.scanLogsByGroup(namespace,lowerDateBound,upperDateBound,level,source,threadName,message,group);} finally {engine.logout();}
	}

	@Override
	public LogIterator scanLogsByUser(String namespace, Date lowerDateBound, Date upperDateBound, Level level, String source, String threadName, String message, String user) throws EngineException, RemoteException {
		engine.remoteLogin(wrappedSubject); try {return delegatee.scanLogsByUser(namespace,lowerDateBound,upperDateBound,level,source,threadName,message,user);} finally {engine.logout();}
	}

	@Override
	public String put(FlowChart flowChart) throws EngineException, RemoteException {
		// The FlowChart reference is handed to the delegate as it is, and the String it returns is
		// passed back unchanged.
		engine.remoteLogin(wrappedSubject); try {return delegatee.put(flowChart);} finally {engine.logout();}
	}

	@Override
	public FlowChart get(String namespace, String name) throws EngineException, RemoteException {
		// This returns a single FlowChart rather than an iterator, so the delegate's object goes
		// back to the caller without a Secured wrapper.
		engine.remoteLogin(wrappedSubject); try {return delegatee.get(namespace,name);} finally {engine.logout();}
	}

	@Override
	public FlowChart get(String name) throws EngineException, RemoteException {
		// This single-name lookup forwards to the delegate's get(String), not to get(String,
		// String).
		engine.remoteLogin(wrappedSubject); try {return delegatee.get(name);} finally {engine.logout();}		
	}
	
	/**
	 * Wraps a session so that every call runs logged in as the given subject.
	 */
	public TransactionalSessionSecured(EngineImpl engine, WrappedSubject subject, TransactionalSession delegatee) {
		// The assignments have no checks, so null arguments are accepted here and fail only when a
		// method first uses them.
		this.delegatee=delegatee;
		this.engine = engine;
		wrappedSubject = subject;
	}
}
