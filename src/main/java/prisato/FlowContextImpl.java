/*
 * Holds the variable state of one flow chart run and gives actions access to it and to engine
 * services. Variables live in a VariableCache: the typed put overloads box their values, get, put
 * and remove delegate to the cache, and fixed keys hold the last result, the status message and
 * the expedited flag. Database connections come from the master's pool and are wrapped in an
 * ExternalUseConnectionWrapper limited to the store's table names when security is on and a check
 * is asked for. Signals come from the executor set by setFlowEvaluator, and message removal is
 * queued on the command list instead of being done at once. Audit messages can be wrapped in
 * detail tags, are compacted when they parse as XML, and are sent with the chart and action names.
 */
package prisato;

import flux.Engine;
import flux.EngineException;
import flux.ErrorResult;
import flux.FlowChart;
import flux.FlowContext;
import flux.VariableManager;
import flux.logging.Logger;
import flux.messaging.MessageState;

import prisato.core.FlowChartExecutor;
import prisato.core.RemoveMessageCommand;
import prisato.database.ConnectionPool;
import prisato.database.ExternalUseConnectionWrapper;
import prisato.logging.Loggers;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.messaging.MessageImpl;
import prisato.store.sql.VariableCacheListener;
import prisato.store.sql.persist.MessageTriggerStrategy;
import prisato.store.sql.persist.VariableFinder;
import prisato.util.XmlUtil;
import prisato.util.substitution.SubstitutionManager;
import prisato.variables.messaging.Message_Trigger;
import prisato.xml.five_zero_converter.ElementNames;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FlowContextImpl
implements FlowContext, Cloneable {
    public Master getMaster() {
        return this.master;
    }

    public String getUsername() {
        return this.username;
    }

    public void setActionDisplayName(String s) {
        this.actionDisplayName = s;
    }

    public void setActionName(String s) {
        this.actionName = s;
    }

    public void setCommandQueue(List list) {
        this.commandQueue = list;
    }

    public void setUsername(String s) {
        this.username = s;
    }

    /**
     * super.clone copies fields shallowly, so the cache and flow chart are cloned here to keep the
     * copy's variables and chart apart from this context's; master, executor and command queue
     * stay shared.
     */
    public Object clone() throws CloneNotSupportedException {
        FlowContextImpl theClone = (FlowContextImpl)super.clone();
        theClone.flowContextCache = (VariableCache)this.flowContextCache.clone();
        theClone.flowChart = (FlowChartImpl)this.flowChart.clone();
        return theClone;
    }

    public void clear() {
        this.flowContextCache.clear();
    }

    public void configureForSecurity(boolean b) {this.securityEnabled = b;}

    public Engine getEngine() {
        return this.master.getEngine();
    }

    public ErrorResult getErrorResult() {
        return (ErrorResult)this.get("ERROR_RESULT");
    }

    public Object get(String s) {
        return this.flowContextCache.getVariable(s);
    }

    public FlowChartExecutor getFlowChartExecutor() {
        return this.executor;
    }

    public long getFlowChartId() {
        return this.flowChart.getId();
    }

    public VariableManager getFlowChartVariableManager() {
        return this.flowChart.getVariableManager();
    }

    public long getId() {
        return this.pk;
    }

    public Object getLastResult() {
        return this.flowContextCache.getVariable("RESULT");
    }

    /**
     * Without a flow chart the master's default logger is used; otherwise the logger is looked up
     * by chart name together with a fresh internal connection, which may be null.
     */
    public Logger getLogger() {
        if (this.getFlowChart() == null) {
            return this.master.getFlowChartLogger();
        }
        return this.master.getFlowChartLogger(this.getFlowChart().getName(),
                                              getDatabaseConnectionInternally());
    }

    public MessageImpl getMessage(long msgPk) throws SQLException {
        return this.master.getStore().getMessagingStore().getMessage(
                   getDatabaseConnection(false), msgPk, MessageState.ALL);
    }

    /**
     * The wrapper is used only when both needCheck and securityEnabled are true; every other
     * combination returns the unwrapped connection.
     */
    public Connection getDatabaseConnection(boolean needCheck) {
        if (needCheck) {
            if (this.securityEnabled) {
                return new ExternalUseConnectionWrapper(getDatabaseConnectionInternally(),
                                                        this.master.getStore().getTableValidator().getTableNames());
            }
        }
        return getDatabaseConnectionInternally();
    }

    /**
     * Looks up the user pk stored for the action and loads the Message_Trigger for it; returns
     * null when no pk is found.
     */
    public Message_Trigger getMessageTriggerVariable(long actionPk) throws SQLException {
        Message_Trigger retVal = null;
        VariableFinder vFinder = new VariableFinder(this.master.getStore());
        Long userPk = vFinder.getUserPk(getDatabaseConnection(false),
                                        actionPk, null);
        if (userPk != null) {
            MessageTriggerStrategy mts = new MessageTriggerStrategy(
                this.master.getStore().getTableValidator());
            retVal = (Message_Trigger)mts.find(
                getDatabaseConnection(false), this.master.getStore(),
                userPk, null, null);
        }
        return retVal;
    }

    public Set getNames() {
        return this.flowContextCache.getNames();
    }

    public SortedSet getRaisedSignals() throws EngineException {
        return this.executor.calculateSignals();
    }

    /**
     * Refused outright when security is on; otherwise getDatabaseConnection() cannot wrap, so the
     * pool is handed a plain connection to unwrap.
     */
    public Connection getRawDatabaseConnection() {
        if (this.securityEnabled) {
            throw new IllegalStateException(ErrorMessages.makeRuntimeSecurityViolation());
        }
        return ConnectionPool.getRawConnection(getDatabaseConnection());
    }

    public Connection getDatabaseConnection() {
        return this.getDatabaseConnection(true);
    }

    public String getStatus() throws EngineException {

         return (String)this.get("STATUS_MESSAGE_FOR_FLUX_INTERNAL_USE_ONLY");
    }//end getStatus

    public VariableCache getVariableCache() {
        return this.flowContextCache;
    }

    public synchronized void interruptFlowChart() {
        this.flowChartInterrupted = true;
    }

    /**
     * A missing value or a value of any type other than Boolean counts as not expedited.
     */
    public boolean isExpedited() {
        Object var = this.flowContextCache.getVariable(
            "is_expedited_key_for_internal_flux_use_only");
        if(var == null) {
	    return false;
	}
	else if(var instanceof java.lang.Boolean) {
	    return ((Boolean)var).booleanValue();
        } else {
            return false;
	}
    }

    public synchronized boolean isInterrupted() {
        return this.flowChartInterrupted;
    }

    /**
     * A timeout is a signal named after the current action, so actionName must be set for the
     * check to find it.
     */
    public boolean isTimedOut() throws EngineException {
        return this.isSignalRaised(ActionImpl.makeTimeoutSignal(
            this.actionName));
    }

    public boolean isSignalRaised(String msg) throws EngineException {
        Set sigs = this.executor.calculateSignals();
        return sigs.contains(msg);
    }
    

    public boolean isTransient(String key) {
	return this.flowContextCache.isTransient(key);
    }

    public void put(String s, long cc) {
        this.put(s, new Long(cc));
    }

    public void put(String s, short cc) {
    	this.put(s, new Short(cc));
    }

    public void put(String s, int cc) {
        this.put(s, new Integer(cc));
    }

    public void put(String s, float cc) {
        this.put(s, new Float(cc));
    }

    public void put(String s, double cc) {
        this.put(s, new Double(cc));
    }

    public void put(String s, char cc) {
    	this.put(s, new Character(cc));
    }

    public void put(String s, byte cc) {
    	this.put(s, new Byte(cc));
    }

    public void put(String s, boolean cc) {
    	this.put(s, new Boolean(cc));
    }

    /**
     * Every key is cast to String, so a map with a key of any other type throws ClassCastException
     * partway through, leaving earlier entries already stored.
     */
    public void putAll(Map map) {
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object value = map.get(key);

            this.put(key, value);
        }
    }//end putAll

    /**
     * Only queues the removal as a command; setCommandQueue must have been called first, or the
     * add fails on a null list.
     */
    public void removeMessageForTrigger(Number msgPriority, 
					Number currentMessagePk) 
    throws SQLException {
        this.commandQueue.add(
            new RemoveMessageCommand(this.master.getStore().getMessagingStore(), 
				     msgPriority, 
				     currentMessagePk));
    }

    public void returnTransient() {
        this.returnTransient(true);
    }

    public void returnTransient(boolean b) {this.retTransient = b;}

    public void sendToAuditTrail(String msg) {
        this.sendToAuditTrail(msg, false);
    }

    /**
     * Tagging depends only on s: a null or empty s goes out untagged through the one-argument
     * form, anything else is wrapped in detail elements.
     */
    public void sendToAuditTrail(String s, String msgFromUser) {
        if(StringUtil.isNullOrEmpty(s)) {
            this.sendToAuditTrail(s);
        }
        else {
            this.sendToAuditTrail(s, true);
        }
    }//end sendToAuditTrail

    /**
     * When tagMe is true, s is wrapped in detail elements before the XML clean-up below, so the
     * wrapped text is what gets parsed.
     */
    public void sendToAuditTrail(String s, boolean tagMe) {
	if(tagMe) {
	    s = new StringBuffer()
		.append(ElementNames.open("detail"))
		.append(s)
		.append(ElementNames.close("detail"))
		.toString();
	}
	
        // hack to clean up data before sending to audit trail
        if (s != null && s.trim().startsWith("<")) {
            // Any parse or serialise failure is swallowed and s is sent as it was before this
            // block.
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // With DOCTYPE declarations disallowed, input that has one fails to parse and is
                // left untouched.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder db = dbf.newDocumentBuilder();
                org.w3c.dom.Document doc =
                    db.parse(new InputSource(new StringReader(s)));
                dbf.setIgnoringElementContentWhitespace(true);
                s = XmlUtil.convertXMLDocumentToString(doc);
                // Removes whitespace between tags, so "<a>\n  <b/></a>" becomes "<a><b/></a>".
                s = s.replaceAll(">\\s+<", "><");
            }
            catch (Exception ex) {
            }//end try/catch
        }//end if

        AuditTrailUtils.auditExecutingAction(
            this.getAuditTrailLogger(), this.flowChart.getNameWithGroup(),
            this.getActionName(),
            this.getActionDisplayName(), s, this);
    }

    public String getActionDisplayName() {
        if (this.actionDisplayName == null) {
            return "";
        }
        return this.actionDisplayName;
    }

    public String getActionName() {
        return this.actionName;
    }

    public Loggers getAuditTrailLogger() {
        if (this.getFlowChart() == null) {
            return this.master.getAuditTrailLogger();
        }
        return this.master.getAuditTrailLogger(this.
                                               getFlowChart().getName(), getDatabaseConnectionInternally());
    }//end getAuditTrailLogger

    /**
     * Connections come from the master's pool via getConnection with the flow chart logger and
     * true; an SQLException is dropped and null is returned.
     */
    private final java.sql.Connection getDatabaseConnectionInternally() {
        this.master.getTransactionManager().getActiveTransaction();
        try {
           return this.master.getConnectionPool().getConnection(this.master.getFlowChartLogger(), true);
        }
        catch (SQLException ex) {
        }
        return null;
    }//end getDatabaseConnectionInternally

    public FlowChart getFlowChart() {
        return this.flowChart;
    }//end getFlowChart

    public void setExpedited(boolean val) {
        this.flowContextCache.putVariable(
            "is_expedited_key_for_internal_flux_use_only", new Boolean(val));
    }//end setExpedited

    public void setFlowEvaluator(FlowChartExecutor fe) {
        this.executor = fe;
    }

    /**
     * A null result removes RESULT; after returnTransient, the next non-null result is stored as
     * transient and the flag is cleared, so returnTransient(); setResult(a); setResult(b) stores a
     * as transient and b normally.
     */
    public void setResult(Object result) {
        if (result == null) {
            if(this.contains("RESULT")) {
	        this.remove("RESULT");
	    }
	}
	else if(this.retTransient) {
	    this.putTransient("RESULT", result);
	    this.retTransient = false;
	}
	else {
            this.put("RESULT", result);
	}
    }

    public boolean contains(String key) {
	return this.flowContextCache.contains(key);
    }

    public void putTransient(String key, Object value) {
	this.flowContextCache.putTransientVariable(key, value);
    }

    public void remove(String key) {
        this.flowContextCache.removeVariable(key);
    }

    public void setStatus(String s) {
        this.put("STATUS_MESSAGE_FOR_FLUX_INTERNAL_USE_ONLY", s);
    }

    public String substitute(String inputString) throws EngineException {
        SubstitutionManager sm = new SubstitutionManager(this.master.getEngine(),
            this.flowChart,
            this.flowChart.getAction(this.actionName), this);

        return sm.substitute(inputString);
    }//end substitute

    public void put(String key, Object value) {
    	this.flowContextCache.putVariable(key, value);
    }

    public int size() {
	return this.flowContextCache.size();
    }

    public boolean willReturnTransient() {return this.retTransient;}

    /**
     * Uses a cache supplied by the caller and registers a VariableCacheListener for it on the
     * transaction active at construction time.
     */
    public FlowContextImpl(Master master, VariableCache flowContextCache,
                            FlowChartImpl flowChart, long flowContextId) {
	this.flowChart = flowChart;
	this.master = master;
    this.pk = flowContextId;
    this.flowContextCache = flowContextCache;
    this.master.getTransactionManager().getActiveTransaction()
            .addListener(new VariableCacheListener(this.flowContextCache, flowContextId,
                        "Flow context"));
    }

    /**
     * Loads the cache for flowContextId from the store over the given connection, then registers
     * the same kind of listener as the other constructor.
     */
    public FlowContextImpl(Master master, Connection connection,
			   FlowChartImpl flowChart, long flowContextId)
    throws SQLException {
        this.flowChart = flowChart;
	this.master = master;
        this.pk = flowContextId;
        this.flowContextCache = this.master.getStore().loadVariableCache(connection,
            flowContextId, this.master.getFlowChartLogger());
        master.getTransactionManager().getActiveTransaction()
       .addListener(new VariableCacheListener(flowContextCache, flowContextId,
                                              "Flow context"));
    }

    /**
     * Set only by configureForSecurity; it decides whether connections are wrapped and whether raw
     * connections are refused.
     */
    protected boolean    securityEnabled;
    protected FlowChartImpl flowChart;
    /**
     * Read and written only in synchronized methods, so the interrupt request is seen across
     * threads.
     */
    protected boolean         flowChartInterrupted = false;
    protected Master        master;
    protected long            pk;
    protected VariableCache flowContextCache;
    private FlowChartExecutor executor;

    /**
     * Receives commands queued by removeMessageForTrigger; this class only adds to it.
     */
    private List       commandQueue;
    private String           actionName;
    private String           actionDisplayName;
    private String             username;

    /**
     * Keys used in the cache for the last result, the trigger value and the status message.
     */
    public static final String PREVIOUS_RESULT = "RESULT";
    public static final String TRIGGER = "TRIGGER_VALUE";
    public static final String STATUS_MESSAGE = "STATUS_MESSAGE_FOR_FLUX_INTERNAL_USE_ONLY";

    /**
     * One-shot flag: set by returnTransient and cleared by the next non-null setResult.
     */
    private boolean        retTransient = false;
}//end FlowContextImpl
