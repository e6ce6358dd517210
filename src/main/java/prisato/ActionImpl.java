/*
 * Abstract base for actions placed in a flow chart. It holds the action's outgoing and incoming
 * flows, the signals it monitors, its timeout expression, pre- and post-scripts, runtime data map
 * and several flags; the timeout interval, join expression and run-boundary flags live in the
 * variable manager instead of fields. Flows are created only through the private addFlow, which
 * records each flow on this action's out-set and on the target's in-set. The timeout signal is
 * named after the action, so renaming rewrites that signal and the matching timeout flow. Copying
 * a whole chart is two-phase: preClone on every action, then postClone with a map from each
 * original action to its copy.
 */
package prisato;

import flux.Action;
import flux.AllowableBusinessInterval;
import flux.Condition;
import flux.EngineException;
import flux.Factory;
import flux.Flow;
import flux.FlowChart;
import flux.FlowContext;
import flux.VariableManager;
import flux.file.FileActionException;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.core.FlowEvaluator;
import prisato.core.joining.ConditionParser;
import prisato.logging.off.OffLogger;
import prisato.runtimedatamap.DataMapHelper;
import prisato.time_expression.IntegerPool;
import prisato.util.ObjectCloner;
import prisato.util.ScriptValidatorUtil;
import prisato.xml.five_zero_converter.ElementNames;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ActionImpl extends ActionFlowChartImpl {

    /**
     * Reserved variable-manager keys; because these values sit in the variable manager, clone and
     * preClone carry them over by cloning the manager, not by copying fields.
     */
    public final static String TIMEOUT_BI = "__TIMEOUT_BI";
    public final static String JOIN_EXP = "__JOIN_EXP";
    public final static String START_OF_RUN = "__START_OF_RUN";
    public final static String END_OF_RUN = "__END_OF_RUN";

    /**
     * Flows whose target is this action; filled by the source action's addFlow through addInFlow.
     */
    private Set inFlows = new HashSet();

    /**
     * Flows leaving this action; getFlows hands out a copy, getOutFlows the live set.
     */
    private Set outFlows = new HashSet();

    /**
     * Mapping rules applied by doDataMapping; setRuntimeDataMap verifies a map before storing it.
     */
    private Map runtimeDataMap = new HashMap();

    private boolean joinPoint;

    private boolean startAction;

    private boolean isTransactionBreak;

    private boolean skippable;

    private boolean markedForSkip;

    /**
     * Transient, so it is null after default deserialization until readObject recreates it.
     */
    private transient List listeners = new LinkedList();

    /**
     * Monitored signal names; while a timeout expression is set, this also holds the name built by
     * makeTimeoutSignal, e.g. "timeout(Poll)" for an action named Poll.
     */
    private Set signals = new HashSet();

    private String timeoutExpression;

    private String note;

    private String preScriptLanguage;

    private String postScriptLanguage;

    private String preScript;

    private String postScript;

    /**
     * XML fragment built by audit(FlowContext, String), or null after an empty message.
     */
    private String auditTrailDetails;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Owning chart; null after the no-argument constructor, in which case verifyName and doSetName
     * do nothing.
     */
    protected FlowChartImpl fc = null;

    /**
     * Runs in the constructor before setName, so the chart's action count does not yet include
     * this action; the first action created in an empty chart becomes its start action.
     */
    private final void checkForStartAction() {
        if (fc.getActions().size() == 0) {
            this.setStartAction(true);
        }
    }

    void setFlowChart(FlowChartImpl fc) {
        if (fc == null) {
            throw new IllegalArgumentException(
                    ErrorMessages.makeNullError("flowchart"));
        }
        this.fc = fc;
    }

    /**
     * Produces a detached copy: a fresh empty chart, a cloned variable manager, deep copies of the
     * data map and signal set, and no flows. The signal copy passes through setSignalsToMonitor
     * and so is checked by SignalUtil.
     */
    public Object clone() throws CloneNotSupportedException {
        // make actionImpl, and set it up as a shallow clone
        ActionImpl cloned = (ActionImpl) makeShallowClone();

        // A new empty chart keeps the copy from being attached to the source action's chart.
        cloned.setFlowChart(new FlowChartImpl());

        // clone objects in fields that can be cloned
        VariableManagerImpl clonedVm = (VariableManagerImpl)((VariableManagerImpl) this
            .getVariableManager()).clone();
        cloned.setVariableManager(clonedVm);

        // clone objects in fields that have to be cloned deeply.
        Map clonedRuntimeDataMap = (Map) ObjectCloner
                .cloneDeeply(this.runtimeDataMap);
        cloned.setRuntimeDataMap(clonedRuntimeDataMap);
        Set clonedSignalsToMonitorSet = (Set) ObjectCloner
                .cloneDeeply(this.signals);
        cloned.setSignalsToMonitor(clonedSignalsToMonitorSet);

        // the clone starts without any flows
        cloned.inFlows = new HashSet();
        cloned.outFlows = new HashSet();
        return cloned;
    }

    /**
     * First phase of copying a chart. Like clone, it gives the copy its own chart, variable
     * manager and deep-copied data map, but outFlows is left as makeShallowClone returned it so
     * postClone can rebuild it from the original flows.
     */
    public ActionFlowChartImpl preClone() throws CloneNotSupportedException {
        // make actionImpl, and set it up as a shallow clone
        ActionImpl actionImpl = (ActionImpl) makeShallowClone();
        actionImpl.setFlowChart(new FlowChartImpl());

        VariableManagerImpl vim = (VariableManagerImpl) this
                .getVariableManager();
        VariableManager cloned = (VariableManager) vim.clone();
        actionImpl.setVariableManager(cloned);

        Map clonedRuntimeDataMap = (Map) ObjectCloner
                .cloneDeeply(this.runtimeDataMap);
        actionImpl.setRuntimeDataMap(clonedRuntimeDataMap);
        // A plain set copy, without the SignalUtil check used by setSignalsToMonitor.
        actionImpl.signals = new HashSet(this.signals);
        // In-flows are cleared rather than copied.
        actionImpl.inFlows = new HashSet();
        return actionImpl;
    }

    /**
     * Second phase: must run after every action has been preCloned, so beforeAndAfter maps each
     * original action to its copy and each flow's endpoints can be looked up.
     */
    public void postClone(Map beforeAndAfter) throws CloneNotSupportedException {
        outFlows = cloneFlows(beforeAndAfter, outFlows);
    }

    /**
     * Builds a new set in which each flow is replaced by a copy whose source and target are the
     * mapped actions. The copies are not added to the targets' inFlows here.
     */
    public Set cloneFlows(Map beforeAndAfter, Set flows)
            throws CloneNotSupportedException {
        HashSet clonedFlows = new HashSet();
        Iterator flowsIterator = flows.iterator();
        while (flowsIterator.hasNext()) {
            FlowImpl flow = (FlowImpl) flowsIterator.next();
            Action sourceAction = (Action) beforeAndAfter.get(flow
                    .getSourceAction());
            Action afterAction = (Action) beforeAndAfter.get(flow
                    .getTargetAction());
            FlowImpl afterFlow = flow.cloneWithSourceAndTarget(sourceAction,
                    afterAction);
            clonedFlows.add(afterFlow);
        }
        return clonedFlows;
    }

    public AllowableBusinessInterval getTimeoutBusinessInterval() {
        return (AllowableBusinessInterval) this.getVariableManager().get(
                TIMEOUT_BI);
    }

    public String getTimeoutExpression() {
        return this.timeoutExpression;
    }

    public String getJoinExpression() {
        return (String) this.getVariableManager().get(JOIN_EXP);
    }

    public boolean isJoinPoint() {
        return this.joinPoint;
    }

    public boolean isStartAction() {
        return this.startAction;
    }

    /**
     * A missing key reads as false, so an action that never called setEndOfRun is not an end of
     * run.
     */
    public boolean isEndOfRun() {
        Boolean endOfRun = (Boolean) this.getVariableManager().get(END_OF_RUN);
        return (endOfRun == null) ? false : endOfRun.booleanValue();
    }

    public boolean isStartOfRun() {
        Boolean startOfRun = (Boolean) this.getVariableManager().get(
                START_OF_RUN);
        return (startOfRun == null) ? false : startOfRun.booleanValue();
    }

    public boolean isTransactionBreak() {
        return this.isTransactionBreak;
    }

    /**
     * Trims the expression, rejects a blank one, and parses it only for its syntax, so a parse
     * error propagates before anything is stored; a valid expression also makes the action a join
     * point. For example "  x  " is stored as "x".
     */
    public void setJoinExpression(String expression) {
        if (expression != null) {
            expression = expression.trim();
            if (expression.equals("")) {
                throw new IllegalArgumentException(ErrorMessages
                        .makeJoinExpressionCannotBeEmpty());
            }
            // the result is thrown away; this only checks the syntax
            ConditionParser.parse(expression, new ArrayList());

            this.setJoinPoint(true);
        }
        // A null expression is stored as null and leaves joinPoint as it was.
        this.getVariableManager().put(JOIN_EXP, expression);
    }

    public void setJoinPoint(boolean enabled) {
        this.joinPoint = enabled;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setSkippable(boolean enabled) {
        this.skippable = enabled;
    }

    public boolean isMarkedForSkip() {
        return markedForSkip;
    }

    public void setMarkedForSkip(boolean markedForSkip) {
        this.markedForSkip = markedForSkip;
    }

    public void setTimeoutBusinessInterval(
            AllowableBusinessInterval businessInterval) {
        this.getVariableManager().put(TIMEOUT_BI, businessInterval);
    }

    /**
     * An empty string is rejected, null removes the timeout signal, and any other value is first
     * validated by applying it. If validation throws, the signal set and the stored expression
     * stay unchanged because both updates come after it.
     */
    public void setTimeoutExpression(String timeoutExpression)
            throws EngineException {
        if ("".equals(timeoutExpression)) {
            throw new IllegalArgumentException(ErrorMessages
                    .makeTimeExpressionCannotBeEmpty());
        } else if (timeoutExpression == null) {
            this.signals.remove(makeTimeoutSignal());
        } else {
            //verify syntax
            Factory.makeInstance().makeEngineHelper().applyTimeExpression(
                    timeoutExpression, this.getTimeoutBusinessInterval(), null);
            this.signals.add(makeTimeoutSignal());
        }
        this.timeoutExpression = timeoutExpression;
    }

    private final String makeTimeoutSignal() {
        String name = this.getName();
        return makeTimeoutSignal(name);
    }

    /**
     * Builds the signal name from an action name, e.g. "Poll" gives "timeout(Poll)".
     */
    public static String makeTimeoutSignal(String name) {
        return new StringBuffer().append("timeout(").append(name).append(")")
                .toString();
    }

    public void setTransactionBreak(boolean enabled) {
        this.isTransactionBreak = enabled;
    }

    public void setSignalsToMonitor(Set signals) {
        this.signals = SignalUtil.verifySignalSet(signals);
    }

    public void setEndOfRun(boolean enabled) {
        this.getVariableManager().put(END_OF_RUN, new Boolean(enabled));
    }

    public void setStartOfRun(boolean enabled) {
        this.getVariableManager().put(START_OF_RUN, new Boolean(enabled));
    }

    /**
     * Fires a "startAction" event on every call, even when the value does not change.
     */
    public void setStartAction(boolean enabled) {
        boolean oldValue = this.startAction;
        this.startAction = enabled;

        firePropertyChangedEvent("startAction", new Boolean(oldValue),
                new Boolean(this.startAction));
    }

    public Map getRuntimeDataMap() {
        return runtimeDataMap;
    }

    /**
     * Verification happens before assignment, so a rejected map leaves the previous one in place.
     */
    public void setRuntimeDataMap(Map runtimeDataMap) {
        DataMapHelper.verifyMap(runtimeDataMap, this, this);
        this.runtimeDataMap = runtimeDataMap;
    }

    /**
     * Adds a flow whose condition is always true.
     */
    public Flow addFlow(Action action) {
        return addFlow(action, new ConditionImpl(ConditionImpl.TRUE));
    }

    public Flow addFlow(Action action, String condition) {
        return addFlow(action, new ConditionImpl(condition));
    }

    /**
     * Adds another flow on each call; only error conditions are limited to one per action, by
     * addFlow.
     */
    public Flow setElseFlow(Action action) {
        return addFlow(action, new ConditionImpl(ConditionImpl.ELSE));
    }

    /**
     * Rejected by addFlow if any existing out-flow's condition reports isError; the same applies
     * to the two rollback variants below.
     */
    public Flow setErrorFlow(Action action) {
        return addFlow(action, new ConditionImpl(ConditionImpl.ERROR));
    }

    public Flow setErrorFlowWithRollback(Action action) {
        return addFlow(action, new ConditionImpl(
                ConditionImpl.ERROR_WTH_ROLLBACK));
    }

    public Flow setErrorFlowWithoutRollback(Action action) {
        return addFlow(action, new ConditionImpl(
                ConditionImpl.ERROR_WTHOUT_ROLLBACK));
    }

    /**
     * Wraps the signal in single quotes unless it already starts with one, then builds a
     * condition: "done" becomes "signal = 'done'", while "'done'" is used as is. A quote
     * elsewhere, as in "a'b", still gets wrapped.
     */
    public Flow addSignalFlow(Action action, String signal) {
        StringUtil.verifyString(signal, "signal");
        if(signal.indexOf("'") != 0){
            signal = new StringBuffer().append("'").append(signal).append("'").toString();
        }
        return addFlow(action, new StringBuffer("signal = ").append(signal)
                .toString());
    }

    /**
     * Collects the signals this action monitors and those its flows test, as reported by a
     * FlowEvaluator that logs to an OffLogger. Keys are lower-cased, so "Done" and "done" share
     * one entry, and every value is 1.
     */
    public Map countSignals() {
        Map map = new HashMap();
        countSignals(this.signals, map);

        FlowEvaluator flowEvaluator = new FlowEvaluator(this, new OffLogger());
        Set signalsForFlows = flowEvaluator.getSignalsForFlows();
        countSignals(signalsForFlows, map);
        return map;
    }

    private final void countSignals(Set signals, Map map) {
        Iterator it = signals.iterator();
        while (it.hasNext()) {
            String s = (String) it.next();
            Object toPut = s.toLowerCase();
            Object count = IntegerPool.findInteger(1);
            map.put(toPut, count);
        }
    }

    /**
     * Adds a flow taken on this action's timeout signal and lists that signal among the ones the
     * flow clears.
     */
    public Flow setTimeoutFlow(Action action) {
        Flow flow = addFlow(action, makeTimeoutFlowCondition());
        Set set = new HashSet();
        set.add(makeTimeoutSignal());
        flow.setSignalsToClear(set);
        return flow;
    }

    private final String makeTimeoutFlowCondition() {
        return new StringBuffer().append("signal = '")
                .append(makeTimeoutSignal()).append("'").toString();
    }

    /**
     * Returns a shallow copy, so callers cannot change which flows the action has. The cast relies
     * on outFlows being a HashSet, which holds for the initial set and for sets built by
     * cloneFlows.
     */
    public Set getFlows() {
        return (Set) ((HashSet) outFlows).clone();
    }

    public Set getSignalsToMonitor() {
        return new HashSet(this.signals);
    }

    /**
     * Unlinks the flow from the target's in-set and from this action's out-set; the method returns
     * false in every case, whether or not a flow was removed.
     */
    public boolean removeFlow(Flow flow) {
        if (this.outFlows.contains(flow)) {
            ((ActionImpl) flow.getTargetAction()).removeInFlow(flow);
            this.outFlows.remove(flow);
        }
        return false;
    }

    /**
     * Runs the subclass's verify first, then checks whichever scripts are set.
     */
    public void verifyOnClient() throws EngineException, FileActionException {
        this.verify();
        this.verifyScripts();
    }

    private final void verifyScripts() throws EngineException {
        if (this.preScript != null) {
            this.verifyScript(this.preScriptLanguage, preScript, "prescript");
        }
        if (this.postScript != null) {
            this
                    .verifyScript(this.postScriptLanguage, postScript,
                            "postscript");
        }
    }

    private final void verifyScript(String language, String script, String name)
            throws EngineException {
        ScriptValidatorUtil.verify(language, script, name);
    }

    /**
     * Enforces case-insensitive unique names within the chart, skipping this action itself: "Load"
     * clashes with an existing "load". No check is made without a chart.
     */
    protected void verifyName(String name) {
        if (this.fc != null) {
            Iterator it = this.fc.getActions().iterator();
            while (it.hasNext()) {
                ActionImpl current = (ActionImpl) it.next();
                if (current.getName().equalsIgnoreCase(name) && current != this) {
                    throw new IllegalArgumentException(ErrorMessages
                            .makeDuplicateNameError(name));
                }
            }
        }
    }

    /**
     * The action is taken out of the chart under its old name before the name changes and added
     * back afterwards. Without a chart, the name is not changed at all.
     */
    protected void doSetName(String name) {
        if (this.fc != null) {
            if (this.name != null) {
                this.fc.removeActionForRename(this);
            }
            this.name = name;
            this.fc.addAction(this);
        }
    }

    /**
     * Still runs checkName but skips the chart, so no duplicate check, no chart registration, no
     * timeout-signal rename and no event.
     */
    public void setNameWithoutErrorCheck(String name) {
        checkName(name);
        this.name = name;
    }

    public abstract Set getHiddenVariableNames();

    /**
     * Shared by every flow-adding method. The target must be an ActionImpl, because the new flow
     * is also recorded in its in-set.
     */
    private final Flow addFlow(Action destAction, Condition condition) {
        // only one error flow is allowed per action
        if (condition.isError()) {
            Iterator it = this.outFlows.iterator();
            Flow flow;
            while (it.hasNext()) {
                flow = (Flow) it.next();
                if (flow.getCondition().isError()) {
                    throw new IllegalArgumentException(ErrorMessages
                            .makeMultipleErrorFlowsError());
                }
            }
        }

        FlowImpl flow = new FlowImpl(this, destAction, condition);
        this.outFlows.add(flow);
        ((ActionImpl) destAction).addInFlow(flow);
        return flow;

    }

    /**
     * Returns the live set, unlike getFlows.
     */
    public Set getInFlows() {
        return inFlows;
    }

    public Set getOutFlows() {
        return outFlows;
    }

    public void addOutFlow(Flow flow) {
        this.outFlows.add(flow);
    }

    public void addInFlow(Flow flow) {
        this.inFlows.add(flow);
    }

    public void clearInFlow() {
        this.inFlows.clear();
    }

    public boolean removeInFlow(Flow flow) {
        if (inFlows.contains(flow)) {
            return inFlows.remove(flow);
        }
        return false;
    }

    /**
     * Applies this action's own data map, whichever actions are passed as source and target.
     */
    public void doDataMapping(Action sourceAction, Action targetAction,
            FlowContext sourceContext, FlowContext targetContext,
            FlowChart flowChart, RuntimeConfigurationNode runtimeConfigNode,
            Logger log) throws EngineException {

        DataMapHelper.doDataMapping(this.getRuntimeDataMap(), sourceAction,
                targetAction, sourceContext, targetContext, flowChart,
                runtimeConfigNode, log);
    }

    public String toString() {
        return this.getName();
    }

    /**
     * Null listeners are rejected so that firePropertyChangedEvent never calls a null listener.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("listener"));
        }
        this.getListeners().add(listener);
    }

    /**
     * Listeners are transient, so after deserialization the list starts empty; listeners
     * registered before serialization are not restored.
     */
    private final void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        this.listeners = new LinkedList();
    }

    private final List getListeners() {
        return listeners;
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.getListeners().remove(listener);
    }

    /**
     * The old timeout signal and the timeout flow are located before super.setName because both
     * are derived from the current name. Renaming A to B replaces "timeout(A)" with "timeout(B)"
     * in the signal set, sets the flow's condition to "signal = 'timeout(B)'" and swaps the signal
     * it clears.
     */
    public void setName(String name) {
        String oldName = this.getName();
        boolean removedOld = signals.remove(makeTimeoutSignal());
        Flow timeoutFlow = findTimeoutFlow();

        super.setName(name);
        if (removedOld) {
            signals.add(makeTimeoutSignal());
        }
        if (timeoutFlow != null) {
            timeoutFlow.setCondition(makeTimeoutFlowCondition());
            Set set = timeoutFlow.getSignalsToClear();
            set.remove(makeTimeoutSignal(oldName));
            set.add(makeTimeoutSignal());
            timeoutFlow.setSignalsToClear(set);
        }

        firePropertyChangedEvent("name", oldName, name);
    }

    /**
     * This method returns null if the calculation fails.
     */
    public Timestamp calculateTimeout() {
        // Also null when no timeout expression is set; otherwise the time is computed from the
        // expression and the timeout business interval.
        Timestamp timeout = null;
        if (this.timeoutExpression != null) {
            try {
                timeout = new Timestamp(Factory
                        .makeInstance().makeEngineHelper().applyTimeExpression(
                                this.timeoutExpression,
                                this.getTimeoutBusinessInterval(), null)
                        .getTime());
            } catch (EngineException e) {
                // the timeout stays null
            }
        }
        return timeout;
    }

    /**
     * Keeps the part after the last period and upper-cases it: "a.b.FooVariable" gives
     * "FOOVARIABLE". With no usable period, e.g. ".Foo" or "Foo.", the whole string is
     * upper-cased.
     */
    protected static String getActionVariableBaseName(String variableClassName) {
        int indexOfPeriod = variableClassName.lastIndexOf(".");
        if (indexOfPeriod > 0 && indexOfPeriod + 1 < variableClassName.length()) {
            variableClassName = variableClassName.substring(indexOfPeriod + 1);
        }
        return variableClassName.toUpperCase();
    }

    /**
     * Matches out-flow conditions case-insensitively against "signal = 'timeout(name)'" and
     * returns the first match, or null.
     */
    private final Flow findTimeoutFlow() {
        Flow timeoutFlow = null;
        String timeoutFlowCondition = makeTimeoutFlowCondition();
        Iterator it = this.outFlows.iterator();
        while (it.hasNext()) {
            Flow flow = (Flow) it.next();
            if (flow.getCondition().getExpression().equalsIgnoreCase(
                    timeoutFlowCondition)) {
                timeoutFlow = flow;
                break;
            }
        }
        return timeoutFlow;
    }

    /**
     * A timeout flow, or a monitored timeout signal, requires a timeout expression; when an
     * expression is present it is applied once to confirm it is valid.
     */
    public void verifyTimeout() throws EngineException {
        Flow timeoutFlow = findTimeoutFlow();

        if (timeoutFlow != null && this.timeoutExpression == null) {
            throw new EngineException(ErrorMessages
                    .makeActionMustHaveTimoutExpressionIfItHasATimeoutFlow(this
                            .getName()));
        }
        if (this.signals.contains(makeTimeoutSignal())
                && this.timeoutExpression == null) {
            throw new EngineException(ErrorMessages
                    .makeActionMustHaveTimoutExpressionIfItHasATimeoutFlow(this
                            .getName()));
        }

        if (this.timeoutExpression != null) {
            //this is to validate the string
            Factory.makeInstance().makeEngineHelper().applyTimeExpression(
                    this.timeoutExpression, this.getTimeoutBusinessInterval(),
                    null);
        }
    }

    /**
     * Listeners are called synchronously in registration order on the caller's thread; a listener
     * that adds or removes listeners during the call would break the iteration.
     */
    private final void firePropertyChangedEvent(String propertyName,
            Object oldValue, Object newValue) {
        // create the event
        PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName,
                oldValue, newValue);
        //fire the event to all property change listeners
        Iterator it = this.getListeners().iterator();
        while (it.hasNext()) {
            PropertyChangeListener listener = (PropertyChangeListener) it.next();
            listener.propertyChange(event);
        }
    }

    public String getPostscript() {
        return this.postScript;
    }

    public String getPrescript() {
        return this.preScript;
    }

    public void setPrescript(String prescript) {
        this.preScript = prescript;
    }

    public void setPostscript(String postscript) {
        this.postScript = postscript;
    }

    public String getPostscriptLanguage() {
        return postScriptLanguage;
    }

    public String getPrescriptLanguage() {
        return preScriptLanguage;
    }

    public void setPostscriptLanguage(String postscriptLanguage) {
        this.postScriptLanguage = postscriptLanguage;
    }

    public void setPrescriptLanguage(String prescriptLanguage) {
        this.preScriptLanguage = prescriptLanguage;
    }

    /**
     * Skips values that are null or print as empty. For name "host" and value 8080 it appends
     * <property><name><![CDATA[host]]></name><value><![CDATA[8080]]></value></property>.
     */
    protected void addNameValuePair(StringBuffer sb, String name, Object value) {
        if (value != null && !value.toString().equals("")) {
            sb.append("<property>");
            sb.append("<name>").append("<![CDATA[").append(name).append(
                    "]]>").append("</name>");
            sb.append("<value>").append("<![CDATA[").append(value).append(
                    "]]>").append("</value>");
            sb.append("</property>");
        }
    }

    /**
     * The null literal below resolves to the String overload, which clears the audit details.
     */
    protected void audit(FlowContext flowContext, Object message) {
        if (message != null) {
            audit(flowContext, message.toString());
        } else {
            audit(flowContext, null);
        }
    }

    /**
     * Only a FlowContextImpl updates the details; any other context leaves them unchanged. The
     * message is wrapped in an event-message-entry whose description reads Exiting, then the
     * context's action name, then this action's quoted name.
     */
    protected void audit(FlowContext flowContext, String message) {
        if (flowContext instanceof FlowContextImpl) {
            if (StringUtil.isNullOrEmpty(message)) {
                auditTrailDetails = null;
            } else {
                auditTrailDetails = new StringBuffer().append(
                        ElementNames.open("event-message-entry")).append(
                        ElementNames.open("event-description")).append(
                        "Exiting ").append(flowContext.getActionName()).append(
                        " \"").append(this.getName())
                        .append("\"").append(
                                ElementNames.close("event-description")).append(
                                ElementNames.open("message-detail")).append(
                                ElementNames.open("detail")).append(message)
                        .append(ElementNames.close("detail")).append(
                                ElementNames.close("message-detail")).append(
                                ElementNames.close("event-message-entry"))
                        .toString();
            }
        }
    }

    public String getAuditTrailDetails() {
        return auditTrailDetails;
    }

    /**
     * Combines the same scalar fields that equals compares, using 1231 and 1237 for booleans as
     * Boolean.hashCode does; flows and chart are left out. Requires a non-null name.
     */
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + this.name.hashCode();
        result = PRIME * result + (this.auditTrailDetails == null ? 0 : this.auditTrailDetails.hashCode());
        result = PRIME * result + (this.isTransactionBreak ? 1231 : 1237);
        result = PRIME * result + (this.joinPoint ? 1231 : 1237);
        result = PRIME * result + (this.markedForSkip ? 1231 : 1237);
        result = PRIME * result + (this.note == null ? 0 : this.note.hashCode());
        result = PRIME * result + (this.postScript == null ? 0 : this.postScript.hashCode());
        result = PRIME * result + (this.postScriptLanguage == null ? 0 : this.postScriptLanguage.hashCode());
        result = PRIME * result + (this.preScript == null ? 0 : this.preScript.hashCode());
        result = PRIME * result + (this.preScriptLanguage == null ? 0 : this.preScriptLanguage.hashCode());
        result = PRIME * result + (this.runtimeDataMap == null ? 0 : this.runtimeDataMap.hashCode());
        result = PRIME * result + (this.signals == null ? 0 : this.signals.hashCode());
        result = PRIME * result + (this.skippable ? 1231 : 1237);
        result = PRIME * result + (this.startAction ? 1231 : 1237);
        result = PRIME * result + (this.timeoutExpression == null ? 0 : this.timeoutExpression.hashCode());
        return result;
    }

    /**
     * Names are compared case-insensitively, and chart names too when both actions have a chart;
     * after that, every other field is compared, including the chart and both flow sets.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ActionImpl other = (ActionImpl) obj;
        
        if (!this.name.equalsIgnoreCase(other.getName())) {
        	return false;
        }
        
        if(this.fc != null && other.fc != null && !this.fc.getName().equalsIgnoreCase(other.fc.getName())){
        	return false;
        }


        if (this.auditTrailDetails == null) {
            if (other.auditTrailDetails != null) {
                return false;
            }
        } else if (!this.auditTrailDetails.equals(other.auditTrailDetails)) {
            return false;
        }
        if (this.fc == null) {
            if (other.fc != null) {
                return false;
            }

        } else if (!this.fc.equals(other.fc)) {
            return false;
        }
        if (this.inFlows == null) {
            if (other.inFlows != null) {
                return false;
            }
        } else if (!this.inFlows.equals(other.inFlows)) {
            return false;
        }
        if (this.isTransactionBreak != other.isTransactionBreak) {
            return false;
        }
        if (this.joinPoint != other.joinPoint) {
            return false;
        }
        if (this.markedForSkip != other.markedForSkip) {
            return false;
        }
        if (this.note == null) {
            if (other.note != null) {
                return false;
            }
        } else if (!this.note.equals(other.note)) {
            return false;
        }
        if (this.outFlows == null) {
            if (other.outFlows != null) {
                return false;
            }
        } else if (!this.outFlows.equals(other.outFlows)) {
            return false;
        }
        if (this.postScript == null) {
            if (other.postScript != null) {
                return false;
            }
        } else if (!this.postScript.equals(other.postScript)) {
            return false;
        }
        if (this.postScriptLanguage == null) {
            if (other.postScriptLanguage != null) {
                return false;
            }
        } else if (!this.postScriptLanguage.equals(other.postScriptLanguage)) {
            return false;
        }
        if (this.preScript == null) {
            if (other.preScript != null) {
                return false;
            }
        } else if (!this.preScript.equals(other.preScript)) {
            return false;
        }
        if (this.preScriptLanguage == null) {
            if (other.preScriptLanguage != null) {
                return false;
            }
        } else if (!this.preScriptLanguage.equals(other.preScriptLanguage)) {
            return false;
        }
        if (this.runtimeDataMap == null) {
            if (other.runtimeDataMap != null) {
                return false;
            }
        } else if (!this.runtimeDataMap.equals(other.runtimeDataMap)) {
            return false;
        }
        if (this.signals == null) {
            if (other.signals != null) {
                return false;
            }
        } else if (!this.signals.equals(other.signals)) {
            return false;
        }
        if (this.skippable != other.skippable) {
            return false;
        }
        if (this.startAction != other.startAction) {
            return false;
        }
        if (this.timeoutExpression == null) {
            if (other.timeoutExpression != null) {
                return false;
            }
        } else if (!this.timeoutExpression.equals(other.timeoutExpression)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null here.
     */
    public Class getResultInfo() {
        return null;
    }

    public abstract Object execute(FlowContext flowContext) throws Exception;

    public abstract void verify() throws EngineException, FileActionException;

    /**
     * Leaves fc null, so verifyName and doSetName do nothing until setFlowChart is called.
     */
    public ActionImpl() {

    }

    /**
     * Order matters: the chart must be set before checkForStartAction reads it, and the
     * start-action check must run before setName adds this action to the chart.
     */
    public ActionImpl(FlowChartImpl fc, String name) {
        this.setFlowChart(fc);
        this.checkForStartAction();
        this.setName(name);
    }
}
