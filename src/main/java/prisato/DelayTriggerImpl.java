/*
 * Fires a flow a set number of times, each after a delay given by a time expression, and stops
 * once the count runs out or an optional expiration time passes. All state lives in a
 * Delay_Trigger object kept in the variable manager under DELAY_TRIGGER and written back after
 * each change. execute is polled: it throws NotTriggeredException while waiting and returns a true
 * result when firing. On expiry it returns a false result, which leads to the else flow set by
 * setExpirationFlow. getNextPollingDate tells the poller when to call again.
 */
package prisato;

import flux.Action;
import flux.DelayTrigger;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.Flow;
import flux.FlowContext;
import flux.dev.NotTriggeredException;

import prisato.variables.Delay_Trigger;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class DelayTriggerImpl extends TriggerImpl implements DelayTrigger {

    public static final String VARIABLE_NAME = "DELAY_TRIGGER";
    /**
     * Sentinel for schedule_trigger_date meaning the trigger has just fired and the next date must
     * still be computed; -1 in the same field means no date has been set yet.
     */
    public static final int CALCULATE_AND_WAIT = -2;
    
    public void expire() {
        Delay_Trigger variable = getVariable();
        expireVariable(variable);
    }

    /**
     * Trace with a count of 2. The first call sets the date from now plus the delay and throws
     * until then, and the call at that date decrements to 1, stores CALCULATE_AND_WAIT and returns
     * true. The next call only computes the following date and throws, and the call at that date
     * fires, leaving 0. The call after sees 0, resets the variable and returns false.
     */
    public Object execute(FlowContext flowContext) throws Exception {
        long current = System.currentTimeMillis();
        init(current);
        Delay_Trigger variable = getVariable();
        if (isExpired(variable, current)) {
            expireVariable(variable);
            return makeResult(false);
        }
        readyToFire(variable, current);
        if (variable.schedule_trigger_date == CALCULATE_AND_WAIT) {
            variable.schedule_trigger_date = calculateNextScheduledDate(variable, current);
            setVariable(variable);
            // Computing the next date and firing happen in separate calls, so after a fire the
            // next call that isn't expired only schedules and never fires.
            throw new NotTriggeredException();
        }
        decrementCount(variable);
        variable.schedule_trigger_date = CALCULATE_AND_WAIT;
        setVariable(variable);
        return makeResult(true);
    }

    private final void expireVariable(Delay_Trigger variable) {
        variable.reset();
        setVariable(variable);
    }

    private final void readyToFire(
        Delay_Trigger variable,
        long current)
        throws NotTriggeredException
    {
        if (variable.schedule_trigger_date == CALCULATE_AND_WAIT) {
            return;
        }
        if (current < variable.schedule_trigger_date) {
            throw new NotTriggeredException();
        }
    }

    /**
     * Expired when no firings remain, or when an expiration is set (not -1) and the current time
     * has reached it.
     */
    private final boolean isExpired(Delay_Trigger variable, long current) {
        return variable.remaining_count == 0
            || (variable.expiration_date != -1
                && current >= variable.expiration_date);
    }

    
    private final long calculateNextScheduledDate(
        Delay_Trigger variable,
        long current)
        throws EngineException
    {
        long newDate = Factory.makeInstance()
            .makeEngineHelper()
            .applyTimeExpression(variable.delay_timexp, null, null).getTime();
        // A date not after the current time would let the trigger fire on every poll, so it is
        // rejected with EngineException.
        if (newDate <= current) {
            throw new EngineException(
                ErrorMessages.makeTimeExpressionDoesNotEnsureProgress(
                    variable.delay_timexp));
        }
        return newDate;
    }

    /**
     * Only positive counts are decremented, so a negative count is left as it is and never reaches
     * the 0 that isExpired tests.
     */
    private final void decrementCount(Delay_Trigger variable) {
        if (variable.remaining_count > 0) {
            variable.remaining_count--;
        }
    }

    /**
     * Returns a true result at once, without checking the schedule or changing the count or dates.
     */
    public Object expedite(FlowContext flowContext)
        throws Exception, NotTriggeredException
    {
        return makeResult(true);
    }

    private final DelayTriggerResult makeResult(boolean result) {
        DelayTriggerResult res = new DelayTriggerResult();
        res.result = result;
        return res;
    }

    public Flow addFlow(Action action) {
        // This default flow is taken only when the result's result field is true; the false result
        // on expiry goes to the else flow instead.
        return addFlow(action, "RESULT.result");
    }

    /**
     * With no firings left, returns now so the expiry path runs at once. Otherwise returns the
     * earlier of the scheduled and expiration dates. A sentinel of -1 or -2 becomes a date at the
     * epoch, so the poller calls again right away.
     */
    public Date getNextPollingDate() {
        Delay_Trigger variable = getVariable();
        if (variable.remaining_count == 0) {
            return new Date();
        }
        Date d = new Date(variable.schedule_trigger_date);
        Date expirationDate = getExpirationDate();
        if (expirationDate != null && expirationDate.before(d)) {
            return expirationDate;
        } else {
            return d;
        }
    }

    public void init(long now) throws EngineException {
        Delay_Trigger variable = getVariable();
        String expireTimeExpression = variable.expire_timexp;
        EngineHelper helper =
            Factory.makeInstance().makeEngineHelper();
        // The expiration date is computed only while it is unset (negative) and an expression is
        // present, so it is fixed at the first call until the variable is reset.
        if (expireTimeExpression != null
            && !expireTimeExpression.equals("") 
            && variable.expiration_date < 0)
        {
            variable.expiration_date =
                helper.applyTimeExpression(
                    expireTimeExpression,
                    null,
                    null).getTime();
        }
        // The first delay is measured from now, the time execute passes in.
        if (variable.schedule_trigger_date == -1) {
            variable.schedule_trigger_date =
                helper.applyTimeExpression(
                    new Date(now),
                    variable.delay_timexp,
                    null,
                    null).getTime();
        }
        setVariable(variable);
    }

    public void verify() {
    }

    public long getCount() {
        Delay_Trigger variable = getVariable();
        return variable.total_count;
    }

    public String getDelayTimeExpression() {
        Delay_Trigger variable = getVariable();
        return variable.delay_timexp;
    }

    public java.util.Date getExpirationDate() {
        Delay_Trigger variable = getVariable();
        long time = variable.expiration_date;
        if (time >= 0) {
            return new java.util.Date(time);
        }
        return null;
    }

    public String getExpirationTimeExpression() {
        Delay_Trigger variable = getVariable();
        return variable.expire_timexp;
    }

    public long getRemainingCount() {
        Delay_Trigger variable = getVariable();
        return variable.remaining_count;
    }

	public Date getScheduledTriggerDate() {
		long scheduledTriggerDate = getVariable().schedule_trigger_date;
        if (scheduledTriggerDate == -1) {
			return null;
		}
		return new Date(scheduledTriggerDate);
	}

	/**
	 * Sets both the total and the remaining count, so calling it mid-run restarts the count.
	 */
	public void setCount(long count) {
        Delay_Trigger variable = getVariable();
        variable.total_count = count;
        variable.remaining_count = count;
        setVariable(variable);
    }

    public void setDelayTimeExpression(String timeExpression) throws EngineException {
        validateTimeExpression(timeExpression);
        Delay_Trigger variable = getVariable();
        variable.delay_timexp = timeExpression;
        setVariable(variable);
    }

    public void setExpirationFlow(Action action) {
        setElseFlow(action);
    }

    public void setExpirationTimeExpression(String timeExpression)
        throws EngineException
    {
        validateTimeExpression(timeExpression);
        Delay_Trigger variable = getVariable();
        variable.expire_timexp = timeExpression;
        setVariable(variable);
    }

    public Set getHiddenVariableNames() {
        Set set = new HashSet();
        set.add(VARIABLE_NAME);
        return set;
    }

    /**
     * Stores a default Delay_Trigger when none exists, then returns whatever the variable manager
     * holds under VARIABLE_NAME.
     */
    private final Delay_Trigger getVariable() {
        if (!getVariableManager().contains(VARIABLE_NAME)) {
            getVariableManager().put(VARIABLE_NAME, new Delay_Trigger());
        }
        return (Delay_Trigger) getVariableManager().get(VARIABLE_NAME);
    }

    private final void setVariable(Delay_Trigger variable) {
        getVariableManager().put(VARIABLE_NAME, variable);
    }

    /**
     * Relies on applyTimeExpression to throw for an expression it can't apply; the computed date
     * is discarded.
     */
    private final void validateTimeExpression(String timeExpression)
        throws EngineException
    {
        Factory.makeInstance()
            .makeEngineHelper()
            .applyTimeExpression(timeExpression, null, null);
    }

    /**
     * The result class is loaded by name once and cached in a static field.
     */
    public Class getResultInfo() {
    	return delayResultClass != null ? delayResultClass 
    			: (delayResultClass = loadClass("flux.DelayTrigger$Delay_Result"));
    }
    private static Class delayResultClass;
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

    public DelayTriggerImpl() {
        super(new FlowChartImpl(), "Delay Trigger");
    }
    public DelayTriggerImpl(FlowChartImpl fc, String name) {
        super(fc, name);
    }
}
