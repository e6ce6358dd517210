/*
 * Exposes a TransactionalSession over RMI by wrapping a session made from an Engine and sending
 * each operation through the inherited thread object. Most methods build a small handler that
 * captures the wrapped session and the call's arguments. They pass it to thread.handleRequest,
 * handleRequestForLong or handleRequestForInt, then cast or return the result. Handler doit
 * methods box primitive results into Long or Float because doit returns Object. Iterator-returning
 * methods instead build threaded iterator or result objects from the RMI port, the thread and the
 * wrapped session. Commit and rollback finish by interrupting the thread and creating an
 * RmiUnexporter for this object.
 */
package prisato.rmi;

import flux.ActionHistoryIterator;
import flux.Engine;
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

import prisato.ActionHistoryIteratorThreaded;
import prisato.ErrorMessages;
import prisato.FlowChartRunIteratorThreaded;
import prisato.ForecastIteratorThreaded;
import prisato.audittrail.AuditTrailIteratorByUserThreaded;
import prisato.audittrail.AuditTrailIteratorThreaded;
import prisato.logging.LogIteratorByUserThreaded;
import prisato.logging.LogIteratorThreaded;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/** Remote session that runs every call on the wrapped session through its message thread. */
public class ThreadedJ2seSession extends AbstractRemoteThreaded
    implements TransactionalSession {
    
    // we wrap an existing J2seSession
    private TransactionalSession session;

    /**
     * Order matters here: the commit handler goes to the thread first, and the thread is
     * interrupted only after handleRequest returns. Then an RmiUnexporter is created for this
     * object. The null second argument matches Commit.doit, which returns null. If the commit
     * throws an EngineException or RemoteException, the interrupt and the unexport are both
     * skipped, so the wrapper stays as it was.
     */
    public void commit() throws EngineException, RemoteException {
	thread.handleRequest(new Commit(session), null);
	thread.interrupt();
	new RmiUnexporter(this);
    }

    /**
     * Follows the same order as commit: the rollback runs through the thread, then the thread is
     * interrupted and this object is handed to an RmiUnexporter. A failing rollback propagates its
     * exception before either of the last two steps runs.
     */
    public void rollback() throws EngineException, RemoteException {
	thread.handleRequest(new Rollback(session), null);
	thread.interrupt();
	new RmiUnexporter(this);
    }

    public String put(FlowChart flowChart) throws EngineException,
            RemoteException {
        // The result is cast to String, which is what Put.doit returns from the wrapped session's
        // put. The Class object for java.lang.String is looked up once with classForName and kept
        // in the static stringClass field. Every later call reuses the cached value instead of
        // looking it up again.
        return (String) thread.handleRequest(new Put(session, flowChart),
				    stringClass != null ?
				       stringClass : 
				       (stringClass =
					classForName("java.lang.String")));
    }

    public long clear() throws EngineException, RemoteException {
	// Clear.doit boxes the wrapped session's long result into a Long, because doit must return
	// Object.
	return thread.handleRequestForLong(new Clear(session));
    }

    public void clearAuditTrail() throws EngineException, RemoteException {
	// ClearAuditTrail.doit returns null, so no result type is passed and the call's value is
	// ignored.
	MessageThread.Handler handler = new ClearAuditTrail(session);
	thread.handleRequest(handler, null);
    }

    public void clearLogs() throws EngineException, RemoteException {
	MessageThread.Handler handler = new ClearLogs(session);
	thread.handleRequest(handler, null);
    }

    /**
     * Uses the one-argument ClearRunHistory constructor, which leaves isUsingNamespace false, so
     * the handler calls the no-argument clearRunHistory.
     */
    public void clearRunHistory() throws EngineException, RemoteException {
	MessageThread.Handler handler = new ClearRunHistory(session);
	thread.handleRequest(handler, null);
    }

    public void clearRunHistory(String namespace)
	throws EngineException, RemoteException {
	// The two-argument constructor sets isUsingNamespace, so the handler calls the namespace
	// overload even when namespace is null.
	MessageThread.Handler handler = new ClearRunHistory(session, namespace);
	thread.handleRequest(handler, null);
    }

    public long pause(String flowChartId) throws EngineException,
	    RemoteException {
	return thread.handleRequestForLong(new Pause(session, flowChartId));
    }

    public ForecastIterator forecast(String namespace,
				     Date lower,
				     Date higher) 
	throws RemoteException, EngineException {
	// No handler is submitted here. The threaded forecast iterator is constructed directly and
	// receives the port, the thread and the wrapped session along with the namespace and date
	// range.
	return new ForecastIteratorThreaded(rmiPort, thread, session, namespace, lower, higher);
    }

    public FlowChartElementIterator getFlowChartElements(String namespace)
        throws EngineException, RemoteException {
	// Delegates to a static factory on ThreadedFlowChartElementResult, which gets the port, the
	// wrapped session and the thread, in that order.
	return ThreadedFlowChartElementResult.getFlowCharts(rmiPort, session, thread, namespace);
    }

    public FlowChartElementIterator getFlowChartElements(String namespace,
        SuperState superState, SubState subState)
        throws EngineException, RemoteException {
	return ThreadedFlowChartElementResult.getByState(rmiPort,
							 session,
							 thread,
							 namespace,
							 superState,
							 subState);
    }

    public FlowChartElementIterator getFlowChartElements(String namespace,
        SuperState superState, Set subStates, String engineName)
        throws IllegalArgumentException, EngineException, RemoteException {
	// Unlike the single-substate overloads, this one passes a Set of substates and an engine name
	// to getByStates. It also declares IllegalArgumentException for rejected arguments.
	return ThreadedFlowChartElementResult.getByStates(rmiPort,
							  session,
							  thread,
							  namespace,
							  superState,
							  subStates,
							  engineName);
    }

    public AuditTrailIterator scanAuditTrail(String namespace,
					     Date lower,
					     Date higher,
					     Set sel,
					     String msg)
	throws EngineException, RemoteException {
	return new AuditTrailIteratorThreaded(rmiPort, thread, session,
					      namespace, lower, higher,
					      sel, msg);
    }

    public AuditTrailIterator scanAuditTrailByGroup(String namespace,
						    Date lower,
						    Date higher,
						    Set sel,
						    String msg,
						    String group)
	throws EngineException, RemoteException {
	// Group queries reuse AuditTrailIteratorThreaded with an extra trailing group argument. The
	// by-user variant below uses a separate class instead.
	return new AuditTrailIteratorThreaded(rmiPort, thread, session,
					      namespace, lower, higher,
					      sel, msg, group);
    }

    public AuditTrailIterator scanAuditTrailByUser(String namespace,
						   Date lower,
						   Date higher,
						   Set sel,
						   String msg,
						   String user)
	throws EngineException, RemoteException {
	return new AuditTrailIteratorByUserThreaded(rmiPort, thread, session,
						    namespace, lower, higher,
						    sel, msg, user);
    }

    public LogIterator scanLogs(String namespace, Date lower,
				Date higher, Level level,
				String logger, String msg,
				String engineName)
	throws EngineException, RemoteException {
	// The log iterator takes the level, logger, message and engine-name filters in the same order
	// as the method's parameters.
	return new LogIteratorThreaded(rmiPort, thread, session,
				       namespace, lower, higher,
				       level, logger, msg, engineName);
    }

    public LogIterator scanLogsByGroup(String namespace, Date lower,
				       Date higher, Level level,
				       String logger, String msg,
				       String engineName, String group)
	throws EngineException, RemoteException {
	// Like the audit trail, group filtering reuses LogIteratorThreaded with an extra group
	// argument, while user filtering uses LogIteratorByUserThreaded.
	return new LogIteratorThreaded(rmiPort, thread, session,
				       namespace, lower, higher,
				       level, logger, msg, engineName, group);
    }

    public LogIterator scanLogsByUser(String namespace, Date lower,
				      Date higher, Level level,
				      String logger, String msg,
				      String engineName, String user)
	throws EngineException, RemoteException {
	return new LogIteratorByUserThreaded(rmiPort, thread, session,
					     namespace, lower, higher,
					     level, logger, msg, engineName, user);
    }

    public FlowChartIterator get() throws EngineException, RemoteException {
	// Lists all flow charts through ThreadedFlowChartResult rather than a handler; the namespace
	// overload below uses the same factory class.
	return ThreadedFlowChartResult.get(rmiPort, session, thread);
    }

    public FlowChartIterator getFlowCharts(String namespace) throws EngineException,
								    RemoteException {
	return ThreadedFlowChartResult.getFlowCharts(rmiPort, session, thread,
				     namespace);
    }

    public long getFreePhysicalMemory() throws EngineException,
	    RemoteException {
	return thread.handleRequestForLong(new FreePhysicalMemory(session));
    }

    public long getFreeVirtualMemory() throws EngineException, RemoteException {
	return thread.handleRequestForLong(new FreeVirtualMemory(session));
    }

    public List getLocallyFiringFlowCharts() throws EngineException,
	    RemoteException {
	// The handler's List is returned unchanged after the cast. The Class object for java.util.List
	// is cached in listClass on first use, in the same way stringClass is handled for put.
	return (List) thread.handleRequest(new GetLocallyFiringFlowCharts(session),
				  listClass != null ?
				  listClass : (listClass =
					       classForName("java.util.List")));
    }

    public FlowChart get(String flowChartId) throws EngineException,
        RemoteException {
	// Both get overloads build their handler and then share getFlowChart for submission and the
	// FlowChart cast.
	return getFlowChart(new GetWithId(session, flowChartId));
    }

    public FlowChart get(String flowChartName, String groupname) throws EngineException,
        RemoteException {
	return getFlowChart(new GetWithIdAndGroup(session, flowChartName, groupname));
    }

    public FlowChartIterator getByState(String namespace, SuperState superState,
        SubState subState) throws EngineException, RemoteException {
	return ThreadedFlowChartResult.getByState(rmiPort, session, thread,
				  namespace, superState, subState);
    }

    public float getCpuUsage() throws EngineException, RemoteException {
	// CpuUsage.doit boxes the float into a Float, and floatClass caches the Class object for
	// java.lang.Float on first use.
	Float retVal =
	    (Float) thread.handleRequest(new CpuUsage(session),
					 floatClass != null ?
					 floatClass :
					 (floatClass = classForName("java.lang.Float")));
	// A null result here would otherwise fail with a NullPointerException when unboxed. Instead it
	// is reported as an EngineException carrying the should-not-occur message.
	if (retVal == null) {
	    throw new EngineException(ErrorMessages.makeShouldNotOccurError());
	} else {
	    return retVal.floatValue();
	}
    }

    public ActionHistoryIterator getActionHistory(String namespace, String name)
        throws IllegalArgumentException, EngineException, RemoteException {
	// The three getActionHistory overloads differ only in the constructor they choose: name only,
	// flow chart name with dates, or namespace and name with dates.
	return new ActionHistoryIteratorThreaded(rmiPort, thread, session,
						 namespace, name);
    }

    public ActionHistoryIterator getActionHistory(String flowChartName,
						  Date lower, Date higher)
	throws IllegalArgumentException, EngineException, RemoteException {
	return new ActionHistoryIteratorThreaded(rmiPort, thread, session,
						 flowChartName, lower, higher);
    }

    public ActionHistoryIterator getActionHistory(String namespace,
						  String name,
						  Date lower, Date higher)
        throws IllegalArgumentException, EngineException, RemoteException {
	return new ActionHistoryIteratorThreaded(rmiPort, thread, session,
						 namespace, name,
						 lower, higher);
    }

    public long getAverageRuntimeForAction(String namespace,
					   String actionName)
        throws IllegalArgumentException, EngineException, RemoteException {
	// The three-argument handler constructor leaves isBounded false, so doit dispatches to
	// unbounded(). That calls the wrapped getAverageRuntimeForAction without dates.
	return thread.handleRequestForLong(new AverageRuntimeForAction(session,
								       namespace,
								       actionName));
    }

    public long getAverageRuntimeForAction(String namespace,
					   String actionName,
					   Date lowerBound, Date higherBound)
        throws IllegalArgumentException, EngineException, RemoteException {
	// The five-argument constructor sets isBounded, so doit calls bounded() and forwards both
	// dates. It does this even if either date is null.
	return thread.handleRequestForLong(new AverageRuntimeForAction(session,
								namespace,
								actionName,
								lowerBound,
								higherBound));
    }

    public long getAverageWaitTimeForTrigger(String namespace,
					     String triggerName)
        throws IllegalArgumentException, EngineException, RemoteException {
	return thread.handleRequestForLong(new AverageWaitTimeForTrigger(session,
								       namespace,
								       triggerName));
    }

    public long getAverageWaitTimeForTrigger(String namespace,
					     String triggerName,
					     Date lowerBound, Date higherBound)
        throws IllegalArgumentException, EngineException, RemoteException {
	return thread.handleRequestForLong(new AverageWaitTimeForTrigger(session,
								namespace,
								triggerName,
								lowerBound,
								higherBound));
    }

    public long getLongestRuntime(String namespace)
        throws IllegalArgumentException, EngineException, RemoteException {
	return thread.handleRequestForLong(new LongestRuntime(session, namespace));
    }

    public long getLongestRuntime(String namespace, Date lower, Date higher)
        throws IllegalArgumentException, EngineException, RemoteException {
	return thread.handleRequestForLong(new LongestRuntime(session, namespace, lower, higher));
    }

    public long getLongestRuntimeForAction(String flowChartName, String actionName)
        throws IllegalArgumentException, EngineException, RemoteException {
	// flowChartName fills the handler's namespace field, and that field becomes the first argument
	// of the wrapped getLongestRuntimeForAction call.
	return thread.handleRequestForLong(new LongestRuntimeForAction(session, flowChartName, actionName));
    }

    public long getLongestRuntimeForAction(String flowChartName, String actionName, Date lower, Date higher)
        throws IllegalArgumentException, EngineException, RemoteException {
	return thread.handleRequestForLong(new LongestRuntimeForAction(session,
								       flowChartName,
								       actionName,
								       lower,
								       higher));
    }

    public long getOpenRunCount(String namespace)
        throws IllegalArgumentException, EngineException, RemoteException {
	// The two OpenRunCount constructors select between the unbounded and the date-bounded query.
	// For example, new OpenRunCount(session, "ns") leads to getOpenRunCount("ns").
	return thread.handleRequestForLong(new OpenRunCount(session, namespace));
    }

    public long getOpenRunCount(String namespace, Date lower, Date higher)
        throws IllegalArgumentException, EngineException, RemoteException {
	return thread.handleRequestForLong(new OpenRunCount(session, namespace, lower, higher));
    }

    public long getRunCount(String namespace)
        throws IllegalArgumentException, EngineException, RemoteException {
	return thread.handleRequestForLong(new RunCount(session, namespace));
    }

    public long getRunCount(String namespace, Date lower, Date higher)
        throws IllegalArgumentException, EngineException, RemoteException {
	return thread.handleRequestForLong(new RunCount(session, namespace, lower, higher));
    }

    public FlowChartElementIterator getFlowChartElements(String namespace,
        SuperState superState, SubState subState, String engineName)
        throws EngineException, RemoteException {
	return ThreadedFlowChartElementResult.getByState(rmiPort,
							 session,
							 thread,
							 namespace,
							 superState,
							 subState,
							 engineName);
    }

    public long getAverageRuntime(String namespace)
        throws EngineException, RemoteException {
	return thread.handleRequestForLong(new AverageRuntime(session, namespace));
    }

    public long getAverageRuntime(String namespace, Date lower, Date higher)
        throws EngineException, RemoteException {
	return thread.handleRequestForLong(new AverageRuntime(session, namespace, lower, higher));
    }

    public FlowChartRunIterator getRuns(String namespace,
					Date lower,
					Date higher) throws EngineException,
							    RemoteException {
	return new FlowChartRunIteratorThreaded(rmiPort, thread, session, namespace, lower, higher);
    }

    public long getTotalPhysicalMemory() throws EngineException,
	    RemoteException {
	return thread.handleRequestForLong(new TotalPhysicalMemory(session));
    }

    public long getTotalVirtualMemory() throws EngineException, RemoteException {
	return thread.handleRequestForLong(new TotalVirtualMemory(session));
    }

    public long getUnsuccessfulRunCount(String namespace)
        throws IllegalArgumentException, EngineException, RemoteException {
	return thread.handleRequestForLong(new UnsuccessfulRunCount(session, namespace));
    }

    public long getUnsuccessfulRunCount(String namespace, Date lower, Date higher)
        throws IllegalArgumentException, EngineException, RemoteException {
	return thread.handleRequestForLong(new UnsuccessfulRunCount(session, namespace, lower, higher));
    }

    public long clearSignal(String namespace, String signal)
        throws EngineException, RemoteException {
	// ClearSignal.doit boxes the long that the wrapped clearSignal returns, and that value is
	// returned here.
	return thread.handleRequestForLong(new ClearSignal(session, namespace, signal));
    }

    public long clearSignals(String namespace)
        throws EngineException, RemoteException {
	return thread.handleRequestForLong(new ClearSignals(session, namespace));
    }

    public long expedite(String namespace) throws EngineException,
            RemoteException {
	return thread.handleRequestForLong(new Expedite(session, namespace));
    }

    public long interrupt(String namespace) throws EngineException,
            RemoteException {
	return thread.handleRequestForLong(new Interrupt(session, namespace));
    }

    public long raiseSignal(String namespace, String signal)
	throws EngineException, RemoteException {
	return thread.handleRequestForLong(new RaiseSignal(session, namespace, signal));
    }

    public long recover(String namespace) throws EngineException,
        RemoteException {
	return thread.handleRequestForInt(new Recover(session, namespace));
    }

    public long recover(String namespace, boolean skipOffendingAction)
	throws EngineException, RemoteException {
      	// The skip flag is stored in the handler and passed unchanged to the wrapped two-argument
      	// recover.
      	return thread.handleRequestForInt(new RecoverWithSkip(session,
							      namespace,
							      skipOffendingAction));
    }

    public long remove(String flowChartId) throws EngineException,
            RemoteException {
	return thread.handleRequestForLong(new Remove(session, flowChartId));
    }

    public long rename(String oldNamespace, String newNamespace)
        throws EngineException, RemoteException {
	// Both namespaces are captured in the handler in the order given and forwarded as
	// oldNamespace, newNamespace.
	return thread.handleRequestForLong(new Rename(session,
						      oldNamespace,
						      newNamespace));
    }

    public long resume(String flowChartId) throws EngineException,
            RemoteException {
	return thread.handleRequestForLong(new Resume(session, flowChartId));
    }

    public long size() throws EngineException, RemoteException {
	MessageThread.Handler handler = new Size(session);
	// Size takes no arguments and calls the wrapped session's no-argument size. The namespace
	// overload below uses SizeForNamespace instead.
	return thread.handleRequestForLong(handler);
    }

    public long size(String namespace)
        throws EngineException, RemoteException {
	return thread.handleRequestForLong(new SizeForNamespace(session, namespace));
    }

    public long sizeByState(String namespace, SuperState superState,
        SubState subState) throws EngineException, RemoteException {
	// All three filters are stored in SizeBySuperSubState and passed unchanged to the wrapped
	// sizeByState.
	return thread.handleRequestForLong(new SizeBySuperSubState(session,
								   namespace,
								   superState,
								   subState));
    }

    /**
     * Shared by both get overloads. It submits the given handler and casts the result to
     * FlowChart, caching the Class object for flux.FlowChart in flowChartClass on first use. Any
     * handler passed here must return a FlowChart or null from doit, or the cast fails.
     */
    private final FlowChart getFlowChart(MessageThread.Handler handler)
	throws EngineException, RemoteException {
	return (FlowChart) thread.handleRequest(handler,
				   flowChartClass != null ?
				   flowChartClass :
	                           (flowChartClass =
				    classForName("flux.FlowChart")));
    }

    /**
     * Wraps the wrapped session's clear so it can run as a handler. The long count comes back as a
     * Long.
     */
    private static class Clear extends AbstractSessionHandler {
	public Object doit() throws EngineException, RemoteException {
	    long l = getSession().clear();
	    return new Long(l);
	}

	public Clear(TransactionalSession session) {
	    super(session);
	}
    }

    private static class ClearAuditTrail extends AbstractSessionHandler {
	public Object doit() throws EngineException, RemoteException {
	    getSession().clearAuditTrail();
	    return null;
	}

	public ClearAuditTrail(TransactionalSession session) {
	    super(session);
	}
    }

    /**
     * Serves both clearRunHistory overloads. isUsingNamespace, not a null check on namespace,
     * decides which wrapped method runs.
     */
    private static class ClearRunHistory extends AbstractSessionHandler {
	private String namespace;
	/**
	 * Defaults to false, so only the two-argument constructor switches the handler to the
	 * namespace-scoped call.
	 */
	private boolean isUsingNamespace = false;

	public Object doit() throws EngineException, RemoteException {
	    if (isUsingNamespace) {
		getSession().clearRunHistory(namespace);
	    } else {
		getSession().clearRunHistory();
	    }
	    return null;
	}

	public ClearRunHistory(TransactionalSession session) {
	    super(session);
	}

	public ClearRunHistory(TransactionalSession session, String namespace) {
	    super(session);
	    this.isUsingNamespace = true;
	    this.namespace = namespace;
	}
    }

    private static class ClearLogs extends AbstractSessionHandler {
	public Object doit() throws EngineException, RemoteException {
	    getSession().clearLogs();
	    return null;
	}

	public ClearLogs(TransactionalSession session) {
	    super(session);
	}
    }

    /**
     * Holds the namespace and signal name until doit runs, then forwards both to the wrapped
     * clearSignal.
     */
    private static class ClearSignal extends AbstractSessionHandler {
	private String namespace;
	private String signal;

	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().clearSignal(namespace, signal));
	}

	public ClearSignal(TransactionalSession session,
		           String namespace,
		           String signal) {
	    super(session);
	    this.namespace = namespace;
	    this.signal = signal;
	}
    }

    /**
     * Base for statistics handlers that query a namespace with or without a date range. Subclasses
     * supply bounded() and unbounded(), and doit picks one. For example, new RunCount(s, "ns")
     * calls getRunCount("ns"), while new RunCount(s, "ns", d1, d2) calls getRunCount("ns", d1,
     * d2).
     */
    private static abstract class PossiblyBoundedNamespaceResult extends AbstractSessionHandler {
	protected String namespace;
	protected Date lowerBound;
	protected Date upperBound;
	/**
	 * Set only by the four-argument constructor. The dates themselves are never checked, so a
	 * bounded handler built with null dates still calls bounded().
	 */
	private boolean isBounded = false;
	protected abstract Object bounded()
	    throws EngineException, RemoteException;
	protected abstract Object unbounded()
	    throws EngineException, RemoteException;

	/**
	 * Dispatches solely on isBounded, as fixed at construction. A handler never changes from one
	 * form to the other after it is built.
	 */
	public Object doit() throws EngineException, RemoteException {
	    if (isBounded) {
		return bounded();
	    } else {
		return unbounded();
	    }
	}

	/**
	 * Leaves lowerBound and upperBound null and isBounded false; only unbounded() reads the
	 * namespace in this case.
	 */
	protected PossiblyBoundedNamespaceResult(TransactionalSession session, String namespace) {
	    super(session);
	    this.namespace = namespace;
	}
	    
	protected PossiblyBoundedNamespaceResult(TransactionalSession session,
						 String namespace,
						 Date lowerBound, Date upperBound) {
	    super(session);
	    this.isBounded = true;
	    this.namespace = namespace;
	    this.lowerBound = lowerBound;
	    this.upperBound = upperBound;
	}
    }

    /**
     * Adds an action or trigger name to the namespace and optional range. Each subclass decides
     * whether the name refers to an action or to a trigger.
     */
    private static abstract class PossiblyBoundedNamespaceUsingActionOrTriggerNameResult extends PossiblyBoundedNamespaceResult {
	protected String actionOrTriggerName;

	protected PossiblyBoundedNamespaceUsingActionOrTriggerNameResult(TransactionalSession session,
									 String namespace,
									 String actionOrTriggerName) {
	    super(session, namespace);
	    this.actionOrTriggerName = actionOrTriggerName;
	}

	protected PossiblyBoundedNamespaceUsingActionOrTriggerNameResult(TransactionalSession session,
									 String namespace,
									 String actionOrTriggerName,
									 Date lower, Date higher) {
	    super(session, namespace, lower, higher);
	    this.actionOrTriggerName = actionOrTriggerName;
	}
    }

    /**
     * The name field is used as a trigger name here, in both the bounded and the unbounded
     * wait-time query.
     */
    private static class AverageWaitTimeForTrigger extends PossiblyBoundedNamespaceUsingActionOrTriggerNameResult {
	protected Object bounded() throws EngineException, RemoteException {
	    return new Long(getSession().getAverageWaitTimeForTrigger(namespace, actionOrTriggerName, lowerBound, upperBound));
	}

	protected Object unbounded() throws EngineException, RemoteException {
	    return new Long(getSession().getAverageWaitTimeForTrigger(namespace, actionOrTriggerName));
	}

	public AverageWaitTimeForTrigger(TransactionalSession session,
					 String namespace,
					 String actionOrTriggerName) {
	    super(session, namespace, actionOrTriggerName);
	}

	public AverageWaitTimeForTrigger(TransactionalSession session,
					 String namespace,
					 String actionOrTriggerName,
					 Date lowerBound, Date upperBound) {
	    super(session, namespace, actionOrTriggerName, lowerBound, upperBound);
	}
    }

    /**
     * The name field is used as an action name here. The bounded form passes lowerBound and
     * upperBound after it.
     */
    private static class AverageRuntimeForAction extends PossiblyBoundedNamespaceUsingActionOrTriggerNameResult {
	protected Object bounded() throws EngineException, RemoteException {
	    return new Long(getSession().getAverageRuntimeForAction(namespace, actionOrTriggerName, lowerBound, upperBound));
	}

	protected Object unbounded() throws EngineException, RemoteException {
	    return new Long(getSession().getAverageRuntimeForAction(namespace, actionOrTriggerName));
	}

	public AverageRuntimeForAction(TransactionalSession session,
				       String namespace,
				       String actionOrTriggerName) {
	    super(session, namespace, actionOrTriggerName);
	}

	public AverageRuntimeForAction(TransactionalSession session,
				       String namespace,
				       String actionOrTriggerName,
				       Date lowerBound, Date upperBound) {
	    super(session, namespace, actionOrTriggerName, lowerBound, upperBound);
	}
    }

    /**
     * Average runtime for a namespace. The date pair is forwarded only when the four-argument
     * constructor was used.
     */
    private static class AverageRuntime extends PossiblyBoundedNamespaceResult {
	protected Object bounded() throws EngineException, RemoteException {
	    return new Long(getSession().getAverageRuntime(namespace,
							   lowerBound,
							   upperBound));
	}

	protected Object unbounded() throws EngineException, RemoteException {
	    return new Long(getSession().getAverageRuntime(namespace));
	}

	public AverageRuntime(TransactionalSession session, String namespace) {
	    super(session, namespace);
	}

	public AverageRuntime(TransactionalSession session,
			      String namespace,
			      Date lowerBound,
			      Date upperBound) {
	    super(session, namespace, lowerBound, upperBound);
	}
    }

    /**
     * Same bounded and unbounded split as AverageRuntime, but it calls getLongestRuntime.
     */
    private static class LongestRuntime extends PossiblyBoundedNamespaceResult {
	protected Object bounded() throws EngineException, RemoteException {
	    return new Long(getSession().getLongestRuntime(namespace,
							   lowerBound,
							   upperBound));
	}

	protected Object unbounded() throws EngineException, RemoteException {
	    return new Long(getSession().getLongestRuntime(namespace));
	}

	public LongestRuntime(TransactionalSession session, String namespace) {
	    super(session, namespace);
	}

	public LongestRuntime(TransactionalSession session,
			      String namespace,
			      Date lowerBound,
			      Date upperBound) {
	    super(session, namespace, lowerBound, upperBound);
	}
    }

    /**
     * The namespace field carries whatever first argument the caller gave; the public method
     * passes a flow chart name into it.
     */
    private static class LongestRuntimeForAction extends PossiblyBoundedNamespaceUsingActionOrTriggerNameResult {
	protected Object bounded() throws EngineException, RemoteException {
	    return new Long(getSession().getLongestRuntimeForAction(namespace, actionOrTriggerName, lowerBound, upperBound));
	}

	protected Object unbounded() throws EngineException, RemoteException {
	    return new Long(getSession().getLongestRuntimeForAction(namespace, actionOrTriggerName));
	}

	public LongestRuntimeForAction(TransactionalSession session,
				       String namespace,
				       String actionOrTriggerName) {
	    super(session, namespace, actionOrTriggerName);
	}

	public LongestRuntimeForAction(TransactionalSession session,
				       String namespace,
				       String actionOrTriggerName,
				       Date lowerBound, Date upperBound) {
	    super(session, namespace, actionOrTriggerName, lowerBound, upperBound);
	}
    }

    /**
     * Counts open runs, either across the namespace or within the stored date range.
     */
    private static class OpenRunCount extends PossiblyBoundedNamespaceResult {
	protected Object bounded() throws EngineException, RemoteException {
	    return new Long(getSession().getOpenRunCount(namespace,
							   lowerBound,
							   upperBound));
	}

	protected Object unbounded() throws EngineException, RemoteException {
	    return new Long(getSession().getOpenRunCount(namespace));
	}

	public OpenRunCount(TransactionalSession session, String namespace) {
	    super(session, namespace);
	}

	public OpenRunCount(TransactionalSession session,
			      String namespace,
			      Date lowerBound,
			      Date upperBound) {
	    super(session, namespace, lowerBound, upperBound);
	}
    }

    /**
     * Counts runs, either for the namespace or within the stored dates, and returns the count as a
     * Long.
     */
    private static class RunCount extends PossiblyBoundedNamespaceResult {
	protected Object bounded() throws EngineException, RemoteException {
	    return new Long(getSession().getRunCount(namespace,
							   lowerBound,
							   upperBound));
	}

	protected Object unbounded() throws EngineException, RemoteException {
	    return new Long(getSession().getRunCount(namespace));
	}

	public RunCount(TransactionalSession session, String namespace) {
	    super(session, namespace);
	}

	public RunCount(TransactionalSession session,
			      String namespace,
			      Date lowerBound,
			      Date upperBound) {
	    super(session, namespace, lowerBound, upperBound);
	}
    }

    /**
     * Counts unsuccessful runs with the same two forms as RunCount.
     */
    private static class UnsuccessfulRunCount extends PossiblyBoundedNamespaceResult {
	protected Object bounded() throws EngineException, RemoteException {
	    return new Long(getSession().getUnsuccessfulRunCount(namespace,
							   lowerBound,
							   upperBound));
	}

	protected Object unbounded() throws EngineException, RemoteException {
	    return new Long(getSession().getUnsuccessfulRunCount(namespace));
	}

	public UnsuccessfulRunCount(TransactionalSession session, String namespace) {
	    super(session, namespace);
	}

	public UnsuccessfulRunCount(TransactionalSession session,
			      String namespace,
			      Date lowerBound,
			      Date upperBound) {
	    super(session, namespace, lowerBound, upperBound);
	}
    }

    /**
     * Forwards the namespace to the wrapped clearSignals and boxes the resulting long.
     */
    private static class ClearSignals extends AbstractSessionHandler {
	private String namespace;
	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().clearSignals(namespace));
	}

	public ClearSignals(TransactionalSession session,
			    String namespace) {
	    super(session);
	    this.namespace = namespace;
	}
    }

    /**
     * Forwards the namespace to the wrapped expedite. Its long result comes back to the caller as
     * a Long.
     */
    private static class Expedite extends AbstractSessionHandler {
	private String namespace;
	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().expedite(namespace));
	}

	public Expedite(TransactionalSession session, String namespace) {
	    super(session);
	    this.namespace = namespace;
	}
    }

    /**
     * Forwards the namespace to the wrapped session's interrupt. This is unrelated to the
     * interrupt of the thread object in commit and rollback.
     */
    private static class Interrupt extends AbstractSessionHandler {
	private String namespace;

	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().interrupt(namespace));
	}

	public Interrupt(TransactionalSession session, String namespace) {
	    super(session);
	    this.namespace = namespace;
	}
    }

    /**
     * Stores the namespace and signal and boxes the long that the wrapped raiseSignal returns.
     */
    private static class RaiseSignal extends AbstractSessionHandler {
	private String namespace;
	private String signal;

	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().raiseSignal(namespace, signal));
	}

	public RaiseSignal(TransactionalSession session,
			   String namespace,
			   String signal) {
	    super(session);
	    this.namespace = namespace;
	    this.signal = signal;
	}
    }

    /**
     * Returns the wrapped session's List without wrapping it. It is the only handler declared as
     * an inner class rather than a static nested one.
     */
    private class GetLocallyFiringFlowCharts extends AbstractSessionHandler {
	public Object doit() throws EngineException, RemoteException {
	    return getSession().getLocallyFiringFlowCharts();
	}

	GetLocallyFiringFlowCharts(TransactionalSession session) {
	    super(session);
	}
    }

    /**
     * Captures both the flow chart name and the group name for the two-argument get, and returns
     * the FlowChart object itself.
     */
    private static class GetWithIdAndGroup extends AbstractSessionHandler {
	private String id;
	private String groupname;

	public Object doit() throws EngineException, RemoteException {
	    return getSession().get(id, groupname);
	}

	public GetWithIdAndGroup(TransactionalSession session, String id, String groupname) {
	    super(session);
	    this.id = id;
	    this.groupname = groupname;
	}
    }

    /**
     * Looks up a single flow chart by id. Its result is cast to FlowChart by getFlowChart.
     */
    private static class GetWithId extends AbstractSessionHandler {
	private String id;

	public Object doit() throws EngineException, RemoteException {
	    return getSession().get(id);
	}

	public GetWithId(TransactionalSession session, String id) {
	    super(session);
	    this.id = id;
	}
    }

    /**
     * Boxes the long that the wrapped pause returns for the given flow chart id.
     */
    private static class Pause extends AbstractSessionHandler {
	private String id;

	public Object doit() throws EngineException, RemoteException {
	    long p = getSession().pause(id);
	    return new Long(p);
	}

	public Pause(TransactionalSession session, String id) {
	    super(session);
	    this.id = id;
	}
    }

    /**
     * Holds the FlowChart until doit runs and returns the String from the wrapped put.
     */
    private static class Put extends AbstractSessionHandler {
	private FlowChart fc;

	public Object doit() throws EngineException, RemoteException {
	    return getSession().put(fc);
	}

	public Put(TransactionalSession session, FlowChart fc) {
	    super(session);
	    this.fc = fc;
	}
    }

    /**
     * Calls the one-argument recover and boxes its result as a Long.
     */
    private static class Recover extends AbstractSessionHandler {
	private String namespace;

	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().recover(namespace));
	}

	public Recover(TransactionalSession session,
		       String namespace) {
	    super(session);
	    this.namespace = namespace;
	}
    }

    /**
     * Keeps the skip flag beside the namespace so the two-argument recover receives both.
     */
    private static class RecoverWithSkip extends AbstractSessionHandler {
	private String namespace;
	private boolean skip;

	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().recover(namespace, skip));
	}

	public RecoverWithSkip(TransactionalSession session,
			       String namespace,
			       boolean skip) {
	    super(session);
	    this.namespace = namespace;
	    this.skip = skip;
	}
    }

    /**
     * Boxes the long returned by the wrapped remove for the given id.
     */
    private static class Remove extends AbstractSessionHandler {
	private String id;
	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().remove(id));
	}

	public Remove(TransactionalSession session, String id) {
	    super(session);
	    this.id = id;
	}
    }

    /**
     * Stores the old and new namespaces in the order given and boxes the long returned by the
     * wrapped rename.
     */
    private static class Rename extends AbstractSessionHandler {
	private String oldNamespace;
	private String newNamespace;

	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().rename(oldNamespace, newNamespace));
	}

	public Rename(TransactionalSession session, String oldNamespace, String newNamespace) {
	    super(session);
	    this.oldNamespace = oldNamespace;
	    this.newNamespace = newNamespace;
	}
    }

    /**
     * Boxes the long returned by the wrapped resume for the given flow chart id.
     */
    private static class Resume extends AbstractSessionHandler {
	private String id;

	public Object doit() throws EngineException, RemoteException {
	    long resume = getSession().resume(id);
	    return new Long(resume);
	}

	public Resume(TransactionalSession session, String id) {
	    super(session);
	    this.id = id;
	}
    }

    /**
     * Calls the wrapped no-argument size and boxes its long result.
     */
    private static class Size extends AbstractSessionHandler {
	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().size());
	}

	public Size(TransactionalSession session) {
	    super(session);
	}
    }

    /**
     * The only handler that boxes into Float rather than Long, which matches the Float cast in
     * getCpuUsage.
     */
    private static class CpuUsage extends AbstractSessionHandler {
	public Object doit() throws EngineException, RemoteException {
	    return new Float(getSession().getCpuUsage());
	}

	public CpuUsage(TransactionalSession session) {
	    super(session);
	}
    }

    /**
     * Each memory handler has no arguments and boxes one long reading from the wrapped session;
     * this one reads total physical memory.
     */
    private static class TotalPhysicalMemory extends AbstractSessionHandler {
	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().getTotalPhysicalMemory());
	}

	public TotalPhysicalMemory(TransactionalSession session) {
	    super(session);
	}
    }

    /**
     * Total virtual memory, boxed as a Long.
     */
    private static class TotalVirtualMemory extends AbstractSessionHandler {
	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().getTotalVirtualMemory());
	}

	public TotalVirtualMemory(TransactionalSession session) {
	    super(session);
	}
    }

    /**
     * Free physical memory, boxed as a Long.
     */
    private static class FreePhysicalMemory extends AbstractSessionHandler {
	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().getFreePhysicalMemory());
	}

	public FreePhysicalMemory(TransactionalSession session) {
	    super(session);
	}
    }

    /**
     * Free virtual memory, boxed as a Long.
     */
    private static class FreeVirtualMemory extends AbstractSessionHandler {
	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().getFreeVirtualMemory());
	}

	public FreeVirtualMemory(TransactionalSession session) {
	    super(session);
	}
    }

    /**
     * Stores the namespace, superstate and substate, and boxes the count that the wrapped
     * sizeByState returns.
     */
    private static class SizeBySuperSubState extends AbstractSessionHandler {
	private String namespace;
	private SuperState superState;
	private SubState subState;

	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().sizeByState(namespace, superState, subState));
	}

	public SizeBySuperSubState(TransactionalSession session,
				   String namespace,
				   SuperState superState,
				   SubState subState) {
	    super(session);
	    this.namespace = namespace;
	    this.superState = superState;
	    this.subState = subState;
	}
    }

    /**
     * Boxes the long that the wrapped size(namespace) returns.
     */
    private static class SizeForNamespace extends AbstractSessionHandler {
	private String namespace;

	public Object doit() throws EngineException, RemoteException {
	    return new Long(getSession().size(namespace));
	}

	public SizeForNamespace(TransactionalSession session,
			        String namespace) {
	    super(session);
	    this.namespace = namespace;
	}
    }

    /**
     * Common base for every handler that acts on a TransactionalSession. It keeps the session
     * given at construction, exposes it through getSession, and leaves doit to subclasses. Because
     * most handlers are static nested classes, the session is passed in explicitly instead of
     * being read from the enclosing object.
     */
    private static abstract class AbstractSessionHandler implements MessageThread.Handler {
	private TransactionalSession session;

	public TransactionalSession getSession() { return session; }

	public abstract Object doit() throws EngineException,
					     RemoteException;

	public AbstractSessionHandler(TransactionalSession session) {
	    this.session = session;
	}
    }


    /**
     * Always throws, so callers of this wrapper never receive a JDBC Connection. The
     * raw-connection method below behaves the same way.
     */
    public Connection getDatabaseConnection() throws EngineException,
        RemoteException {
	throw new EngineException(ErrorMessages.makeNoConnectionForRmi());
    }

    public Connection getRawDatabaseConnection() throws EngineException,
        RemoteException {
	throw new EngineException(ErrorMessages.makeNoConnectionForRmi());
    }

    /**
     * Runs the wrapped commit and returns null, which is why commit passes no result class to
     * handleRequest.
     */
    private static class Commit extends AbstractSessionHandler {
	public Object doit() throws EngineException, RemoteException {
	    getSession().commit();
	    return null;
	}

	public Commit(TransactionalSession session) {
	    super(session);
	}
    }

    /**
     * Runs the wrapped rollback and returns null, as Commit does.
     */
    private static class Rollback extends AbstractSessionHandler {
	public Object doit() throws EngineException, RemoteException {
	    getSession().rollback();
	    return null;
	}

	public Rollback(TransactionalSession session) {
	    super(session);
	}
    }

    /**
     * Implements the handler interface directly rather than extending AbstractSessionHandler,
     * because no session exists yet when it runs. Its doit makes the session from the engine, and
     * the constructor stores that result.
     */
    private static class Init implements MessageThread.Handler {
	private Engine engine;

	public Object doit() throws EngineException, RemoteException {
	    return engine.makeJ2seSession();
	}

	public Init(Engine engine) {
	    this.engine = engine;
	}
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, an Error, so the lazy
     * caching expressions need no try block or throws clause.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    /**
     * Static caches for the Class objects used as expected result types. Each starts null, is
     * filled by classForName on first use, and is then shared by every instance.
     */
    private static Class transactionalSessionClass;
    private static Class stringClass;
    private static Class listClass;
    private static Class floatClass;
    private static Class flowChartClass;

    /**
     * The session field must be set here before any other method runs, because every handler and
     * iterator is built from it. transactionalSessionClass is looked up on the first construction
     * and reused by later instances.
     */
    public ThreadedJ2seSession(int rmiPort, Engine engine)
                throws RemoteException, EngineException {
        super(rmiPort, null);
	// init runs the Init handler, which calls engine.makeJ2seSession(), and the result is cast to
	// TransactionalSession before being stored.
	this.session =
	    (TransactionalSession) init(new Init(engine),
				        transactionalSessionClass !=
					null ? transactionalSessionClass :
				        (transactionalSessionClass =
					 classForName("flux.TransactionalSession")));
    }
}
