/*
 * Holds a snapshot of one flow context's status: name, id, priority and effective priority, super
 * and sub state as strings, and the error result of a failure. The state getters turn the stored
 * strings into SuperState and SubState objects through getInstance on each call.
 */
package prisato;

import flux.ErrorResult;
import flux.FlowContextStatus;
import flux.SubState;
import flux.SuperState;

public class FlowContextStatusImpl
        implements FlowContextStatus, Cloneable {

    public String getName() {
        return this.name;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Converts the stored string each time, so a value set through setState shows up in the next
     * call.
     */
    public SubState getSubState() {
        return SubState.getInstance(this.state);
    }

    public SuperState getSuperState() {
        return SuperState.getInstance(this.superState);
    }

    public int getPriority() {
        return this.priority;
    }

    public int getEffectivePriority() {
        return this.effectivePriority;
    }

    public void setName(String n) {
        this.name = n;
    }

    public void setState(String status) {
        this.state = status;
    }

    public void setId(long l) {
        this.id = l;
    }

    public void setSuperState(String ss) {
        this.superState = ss;
    }

    public void setError_Result(ErrorResult sol) {
        this.error_Result = sol;
    }

    public void setPriority(int p) {
        this.priority = p;
    }

    public void setEffectivePriority(int p) {
        this.effectivePriority = p;
    }


    /**
     * Shallow copy: the clone shares the same ErrorResult object.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public ErrorResult getFailureErrorResult () {
        return this.error_Result;
    }

    /**
     * The super state comes before the state in the argument list, while the fields are assigned
     * in a different order.
     */
    public FlowContextStatusImpl(String name, int priority, int ep, String superState,
            String state, long id,
            ErrorResult failedErrorResult) {
        this.name = name;
        this.priority = priority;
        this.effectivePriority = ep;
        this.state = state;
        this.id = id;
        this.superState = superState;
        // May be null when the run did not fail; getFailureErrorResult returns it unchanged.
        this.error_Result = failedErrorResult;
    }

    private String name;
    private String state;
    private long id;
    private String superState;
    private ErrorResult error_Result;
    private int priority;
    private int effectivePriority;
}
