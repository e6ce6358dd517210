/*
 * Holds the scheduling data for one flow chart chosen to run: database keys, seal, state, trigger
 * and expedite flags, the resume point, and timing and priority figures. Both public constructors
 * go through a private one that fills the shared fields. One of them attaches a suspended flow
 * context object; the other attaches a suspended context key plus execution time and priority
 * values. The state, flow context key, flags, resume context, flow chart, last priority and
 * variables-loaded flag can change after construction; the rest are final.
 */
package prisato.core;

import flux.FlowChart;
import flux.FlowContext;

public class Assigned {

    private final long initialActionPk;
    private final long flowChartPk;
    private long flowContextPk;
    private final long readyPk;
    private final long seal;
    private final String superState;
    private String state;
    private boolean executeTrigger;
    private boolean expedite;
    /**
     * Never null after construction, because it defaults to the initial action key when the caller
     * passes null.
     */
    private final Number resumeActionPk;
    private FlowContext resumeFlowContext;
    private final String flowChartName;
    /**
     * Only the constructor that takes timing values sets this, and there is no setter. It is null
     * when the object is built with a flow context object.
     */
    private Number resumeFlowContextPk;
    private long executionTime;
    /**
     * Chooser copies this when it starts a run and passes it back into the store's next candidate
     * search.
     */
    private int lastPriority;
    // Timer fields
    private long startTime = -1;
    private long averageRunTime = -1;
    private long averageWaitTime = -1;
    private int priority;
    private int effectivePriority;
    private boolean variablesLoaded;
    private FlowChart flowChart;

    public String getSuperState() {
        return superState;
    }

    public void setState(String s) {
        state = s;
    }

    public long getInitialActionPk() {
        return initialActionPk;
    }
    
    public String getFlowChartName() {
        return flowChartName;
    }

    public long getFlowChartPk() {
        return flowChartPk;
    }

    public boolean isExecuteTrigger() {
        return executeTrigger;
    }

    public long getFlowContextPk() {
        return flowContextPk;
    }

    public long getReadyPk() {
        return readyPk;
    }

    public long getSeal() {
        return seal;
    }

    public String getState() {
        return state;
    }

    public FlowChart getFlowChart() {
        return flowChart;
    }

    public void setFlowChart(FlowChart flowChart) {
        this.flowChart = flowChart;
    }

    public boolean isExpedite() {
        return expedite;
    }

    public void setExpedite(boolean expedite) {
        this.expedite = expedite;
    }

    public void setExecuteTrigger(boolean executeTrigger) {
        this.executeTrigger = executeTrigger;
    }

    public void setFlowContextPk(long contextPk) {
        this.flowContextPk = contextPk;
    }

    public Number getResumeActionPk() {
        return resumeActionPk;
    }

    public FlowContext getResumeFlowContext() {
        return resumeFlowContext;
    }

    public Number getResumeFlowContextPk() {
        return resumeFlowContextPk;
    }

    public void setResumeFlowContext(FlowContext resumeFlowContext) {
        this.resumeFlowContext = resumeFlowContext;
    }

    public long getExecutionTime() {
        return executionTime;
    }

    public int getLastPriority() {
        return lastPriority;
    }

    public void setLastPriority(int lastPriority) {
        this.lastPriority = lastPriority;
    }

    public boolean isVariablesLoaded() {
        return variablesLoaded;
    }

    public void setVariablesLoaded(boolean variablesLoaded) {
        this.variablesLoaded = variablesLoaded;
    }

    // Timer Methods
    public long getStartTime() {
        return startTime;
    }

    public long getAverageRunTime() {
        return averageRunTime;
    }

    public long getAverageWaitTime() {
        return averageWaitTime;
    }

    public int getPriority() {
        return priority;
    }

    public int getEffectivePriority() {
        return effectivePriority;
    }

    /**
     * Builds an entry that resumes from an in-memory flow context. The resume context key,
     * execution time and both priorities keep their defaults (null and 0), and the timer fields
     * stay at -1.
     */
    public Assigned(long initialActionPk, long flowChartPk,
            String flowChartName, long flowContextPk, long readyPk, long seal,
            String superState, String state, boolean executeTrigger,
            boolean expedite, Number resumeActionPk,
            FlowContext suspendedFlowContext) {
        this(initialActionPk, flowChartPk, flowChartName, flowContextPk,
                readyPk, seal, superState, state, executeTrigger, expedite,
                resumeActionPk);
        this.resumeFlowContext = suspendedFlowContext;
    }

    /**
     * Builds an entry from stored values. Execution time and both priority values come from the
     * arguments, while the timer fields are set to -1.
     */
    public Assigned(long initialActionPk, long flowChartPk,
            String flowChartName, long flowContextPk, long readyPk, long seal,
            String superState, String state, boolean executeTrigger,
            boolean expedite, Number resumeActionPk, Number suspendedFlowContextPk,
            long executionTime, long startTime, long averageRunTime, long averageWaitTime,
            int effectivePriority, int priority) {
        this(initialActionPk, flowChartPk, flowChartName, flowContextPk,
                readyPk, seal, superState, state, executeTrigger, expedite,
                resumeActionPk);
        this.resumeFlowContextPk = suspendedFlowContextPk;
        this.executionTime = executionTime;
        this.startTime = -1;
        this.averageRunTime = -1;
        this.averageWaitTime = -1;
        this.effectivePriority = effectivePriority;
        this.priority = priority;
    }

    /**
     * Sets every final field, so the public constructors only add their extra fields after this
     * call.
     */
    private Assigned(long initialActionPk, long flowChartPk,
            String flowChartName, long flowContextPk, long readyPk, long seal,
            String superState, String state, boolean executeTrigger,
            boolean expedite, Number resumeActionPk) {
        
        this.initialActionPk = initialActionPk;
        this.flowChartPk = flowChartPk;
        this.flowContextPk = flowContextPk;

        this.readyPk = readyPk;
        this.seal = seal;
        this.superState = superState;
        this.state = state;
        this.executeTrigger = executeTrigger;
        this.expedite = expedite;
        // Example: initialActionPk 42 with a null resumeActionPk yields a resume key of Long 42,
        // so resumption starts at the initial action.
        if (resumeActionPk == null) {
            this.resumeActionPk = new Long(initialActionPk);
        }
        else {
            this.resumeActionPk = resumeActionPk;
        }
        this.flowChartName = flowChartName;
    }
}
