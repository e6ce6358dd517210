/*
 * Timer trigger whose schedule state lives in a single Timer_Trigger object stored in the variable
 * manager under TIMER_TRIGGER; accessors fetch it with getVariable, change it and write it back
 * with putVariable. execute first fills in the scheduled and end dates. It then throws
 * NotTriggeredException while the time has not come, returns a false result once the count or end
 * date runs out, or advances the schedule through reschedule and returns a true result. A late
 * time window and makeup firing decide what happens to occurrences that were missed. Dates and
 * counts use -1 for unset.
 */
package prisato;

import flux.Action;
import flux.AllowableBusinessInterval;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.Flow;
import flux.FlowContext;
import flux.TimeExpression;
import flux.TimerTrigger;
import flux.VariableManager;
import flux.dev.NotTriggeredException;
import flux.logging.Logger;

import prisato.logging.messages.action.TimerTriggerMessages;
import prisato.time_expression.AbstractTimeExpression;
import prisato.time_expression.Cron_Exp;
import prisato.time_expression.Evaluator;
import prisato.time_expression.Relative_Exp;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class TimerTriggerImpl extends TriggerImpl implements TimerTrigger {

	/**
	 * Marks an unset date or count; a count of -1 is never decremented and never reaches zero, so
	 * it means no count limit.
	 */
	private static final int UNINITIALIZED = -1;
	public static final String VARIABLE_NAME = "TIMER_TRIGGER";

	/**
	 * Transient, so it is null after deserialization; getEngineHelper recreates it on demand.
	 */
	private transient EngineHelper engineHelper;

	public Flow addFlow(Action action) {
		// The default condition routes the flow on the boolean result field of the Timer_Result
		// that execute returns.
		return addFlow(action, "RESULT.result");
	}

	public void expire() {
		expireTimerTrigger();
	}

	/**
	 * execute
	 * @param flowContext FlowContext
	 * @throws EngineException
	 * @throws NotTriggeredException
	 * @return Object
	 */
	public Object execute(FlowContext flowContext) throws EngineException, NotTriggeredException {
		// Must run first: it fills in an unset scheduled date from the time expression and an
		// unset end date from the end time expression, which the checks below read.
		init();

		Timer_Trigger variable = getVariable();

		Date when = getScheduledTriggerDate();
		long now = System.currentTimeMillis();

		Logger log = flowContext.getLogger();
		log.finer(TimerTriggerMessages.timeToFire());

		//
		// check for expired
		//
		if (isExpired(when.getTime(), log) == true) {
			// When isExpired reports expiry, it has already reset the running count and recomputed
			// the end date, ready for the next cycle.
			return expireTimerTrigger();
		}
		// Not due yet; isExpired returned false, so it changed no state.
		if (when.getTime() > now) {
			throw new NotTriggeredException();
		}


		//
		// check late time window
		//
		String ltw = getLateTimeWindow();
		// Without a late time window, a due trigger fires however late it is.
		if (ltw == null || ltw.equals("")) {

			//
			// Trigger and schedule for next time
			//
			if (reschedule(log) == true) {
				return makeValidResult();
			} else {
				return expireTimerTrigger();
			}
		}
		log.fine(TimerTriggerMessages.checkLateTimeWindow());

		long maxlate;
		// Each pass tests the current scheduled date against its late window, and either breaks
		// once now falls inside the window or advances the schedule and tries again.
		while (true) {
			if (isExpired(when.getTime(), log) == true) {
				return expireTimerTrigger();
			}
			// Example with an hourly expression and a five-minute window: scheduled 10:00 and now
			// 10:07 give maxLate 10:05, so the occurrence is too late. Without makeup firing it is
			// skipped and the schedule moves to 11:00. The next pass then breaks (10:07 < 11:05),
			// and the final check throws NotTriggeredException.
			Date maxLateDate = applyTimeExpression(when, ltw);
			log.finer(TimerTriggerMessages.maxLate(maxLateDate));

			maxlate = maxLateDate.getTime();
			if (now < maxlate) {
				break;
			}

			//
			// check if makeup firing is turned on.
			//
			variable.getTimeExpression();
			if (variable.makeup_firing) {

				//
				// Edge case handling when only makeup
				// firing is specified make sure we don't
				// fire more than once per scheduled expression.
				//
				// If so just cleanup variable and return success
				//
				if (hasCountOrTimeExpression() == false) {
					// With a single scheduled date and no count or expression to advance it,
					// setting the end date to that date makes the next isExpired call expire the
					// trigger, so this late occurrence fires exactly once.
					variable.end_date = variable.scheduled_trigger_date;
					putVariable(variable);
					return makeValidResult();
				}

				// Skips every occurrence whose late window has already closed; each reschedule
				// also decrements the count.
				while (now >= maxlate) {
					log.fine(TimerTriggerMessages.skip());
					//
					// reschedule if needed
					//
					boolean success = reschedule(log);
					if (success == false) {
						return expireTimerTrigger();
					}

					if (isExpired(getScheduledTriggerDate().getTime(), log) == true) {
						return expireTimerTrigger();
					}

					maxlate = applyTimeExpression(getScheduledTriggerDate(), ltw).getTime();
				}

				//
				// late time may have been for an earlier date
				//
				long scheduleDateTime = getScheduledTriggerDate().getTime();
				// In the example above with makeup firing, the loop moves to 11:00, which is still
				// ahead of 10:07, so the trigger fires now as the makeup for the missed
				// occurrence. A scheduled date already behind now goes round the outer loop and
				// fires through the final check.
				if (isExpired(scheduleDateTime, log) == false && scheduleDateTime >= now) {
					return makeValidResult();
				}

			} else {

				//
				// Check late time window
				//
				log.fine(TimerTriggerMessages.skip());

				// With no count or expression there is no later occurrence to wait for, so a
				// missed one expires the trigger.
				if (    hasCountOrTimeExpression() == false) {

					//
					// Running off schedule and no remaining count or time expression
					// so expire out.
					return expireTimerTrigger();
				}

				if (reschedule(log) == false) {
					return expireTimerTrigger();
				}
			}

			when = getScheduledTriggerDate();
		}


		// Reached only after the loop has found now inside the late window of the current
		// scheduled date.
		if (now >= when.getTime()) {
			if (reschedule(log) == true) {
				return makeValidResult();
			} else {
				return expireTimerTrigger();
			}
		} else {
			throw new NotTriggeredException();
		}
	}

	/*
	 * Return true if there is either remaining count
	 * or a time expression.
	 */
	private final boolean hasCountOrTimeExpression() {
		// te.toString() is the expression text; an unlimited count of -1 does not count here, only
		// an expression does.
		TimeExpression te = getVariable().getTimeExpression();
		return getRemainingCount() > 0 || (te.toString() != null && !te.toString().equals("")) ;
	}

	public Object expedite(FlowContext flowContext) throws Exception, NotTriggeredException {
		// Fires at once without touching the schedule, count or actual trigger date.
		return makeValidResult();
	}

	public AllowableBusinessInterval getBusinessInterval(){
		return getVariable().getBusinessInterval();
	}

	public long getCount() {
		return getVariable().total_count;
	}

	public Date getEndDate() {
		long endDate = getVariable().end_date;
		if (endDate == UNINITIALIZED) {
			return null;
		} else {
			return new Date(endDate);
		}
	}

	public String getEndTimeExpression() {
		return getVariable().end_time_expression;
	}

	public Set getHiddenVariableNames() {
		Set varNames = new HashSet();
		varNames.add(VARIABLE_NAME);
		return varNames;
	}

	public Date getLastTriggerDate() {
		long previousTriggerDate = getVariable().actual_trigger_date;
		if (previousTriggerDate == UNINITIALIZED) {
			return null;
		} else {
			return new Date(previousTriggerDate);
		}
	}

	public String getLateTimeWindow() {
		Timer_Trigger ttv = getVariable();
		return ttv.late_time_window;
	}

	public boolean getMakeupFiring() {
		return getVariable().makeup_firing;
	}

	public Date getNextPollingDate() {
		Date endDate = getEndDate();
		if(endDate != null) {
			// With an end date, polling happens at whichever comes first, the end date or the next
			// scheduled date.
			return getEngineHelper().min(endDate, getScheduledTriggerDate());
		} else {
			long remainingCount = getRemainingCount();
			// With the count used up and no end date, polling is requested now, so that execute
			// can expire the trigger.
			if(remainingCount == 0) return new Date();
		}
		return getScheduledTriggerDate();
	}

	public long getRemainingCount() {
		return getVariable().running_count;
	}

	public Date getScheduledTriggerDate() {
		long timerTriggerDate = getVariable().scheduled_trigger_date;
		if (timerTriggerDate == UNINITIALIZED) {
			return null;
		} else {
			return new Date(timerTriggerDate);
		}
	}

	public String getTimeExpression() {
		TimeExpression te = getVariable().getTimeExpression();
		if (te == null) {
			return null;
		} else {
			return te.toString();
		}
	}

	public TimeZone getTimeZone(){
		return getVariable().getTimeZone();
	}

	public void setActualTriggerDate(Date actualTriggerDate){

		Timer_Trigger variable = getVariable();
		variable.actual_trigger_date = actualTriggerDate.getTime();
		putVariable(variable);
	}

	public void setBusinessInterval(AllowableBusinessInterval businessInterval){
		Timer_Trigger variable = getVariable();
		variable.setBusinessInterval(businessInterval);
		putVariable(variable);
	}

	public void setCount(long count) {
		// -1 is allowed and means no limit. Both the running and total counts are set, because
		// expiry restores the running count from the total.
		if (count < -1) {
			throw new IllegalArgumentException(ErrorMessages.makeCountTooSmallError());
		}

		setRunningCountPrivately(count);

		Timer_Trigger ttv = getVariable();
		ttv.total_count = count;
		putVariable(ttv);
	}

	public void setEndDate(Date endDate) {
		Timer_Trigger variable = getVariable();
		// null puts the end date back to the -1 marker.
		if (endDate == null) {
			variable.end_date = UNINITIALIZED;
		} else {
			variable.end_date = endDate.getTime();
		}
		putVariable(variable);
	}

	public void setEndTimeExpression(String endTimeExpression) throws EngineException {
		Timer_Trigger variable = getVariable();
		variable.end_time_expression = validateAndNormalizeTimeExpression(endTimeExpression, "end time expression");
		putVariable(variable);
	}

	public void setExpirationFlow(Action action) {
		setElseFlow(action);
	}

	public void setLateTimeWindow(String timeExpression, boolean enableMakeupFiring) throws EngineException {
		setLateTimeWindow(timeExpression);
		setMakeupFiring(enableMakeupFiring);
	}

	public void setLateTimeWindow(String lateTimeWindowTimeExpression) throws EngineException {
		Timer_Trigger variable = getVariable();
		// Validation returns null for null, which clears the window and turns late-window handling
		// off in execute.
		variable.late_time_window = validateAndNormalizeTimeExpression(lateTimeWindowTimeExpression, "lateTimeWindowTimeExpression");
		putVariable(variable);
	}

	public void setMakeupFiring(boolean enableMakeupFiring) {
		Timer_Trigger variable = getVariable();
		variable.makeup_firing = enableMakeupFiring;
		putVariable(variable);
	}

	public void setScheduledTriggerDate(Date triggerDate) {
		Timer_Trigger variable = getVariable();
		if (triggerDate == null) {
			variable.scheduled_trigger_date = UNINITIALIZED;
		} else {
			variable.scheduled_trigger_date = triggerDate.getTime();
		}
		putVariable(variable);
	}

	public void setTimeExpression(String timeExpression) throws EngineException {
		Timer_Trigger variable = getVariable();
		variable.setTimeExpression(validateAndNormalizeTimeExpression(timeExpression, "timeExpression"));
		putVariable(variable);
	}

	public void setTimeZone(TimeZone timeZone){
		Timer_Trigger variable = getVariable();
		variable.setTimeZone(timeZone);
		putVariable(variable);
	}

	public void verify() throws EngineException {
		Timer_Trigger variable = getVariable();
		AbstractTimeExpression te = variable.getTimeExpression();
		// The expression is checked first. Then at least one of a scheduled date or a non-empty
		// expression must exist, since init and execute derive every date from them.
		te.verify();

		if (getScheduledTriggerDate() == null && isNullOrEmpty(te.getTimeExpression())) {
			throw new EngineException("You must set either a Time Expression or a Scheduled Trigger Date.");
		}

		// Evaluating the end time expression against now makes an invalid one fail during
		// verification rather than in execute.
		applyTimeExpression(null, getEndTimeExpression());
	}

	/**
	 * isExpired
	 * @param whenMillis
	 * @param log Logger
	 * @throws EngineException
	 * @return boolean
	 */
	private final boolean isExpired(long whenMillis, Logger log) throws EngineException {

		log.fine(TimerTriggerMessages.checkExpired());
		boolean retval = false;

		//
		// Check remaining count
		//
		log.finest(TimerTriggerMessages.checkCount(getRemainingCount()));
		// Zero remaining means the count is used up; -1 never matches.
		if (getRemainingCount() == 0) {
			log.finer(TimerTriggerMessages.expiredDueToCount());
			retval = true;
		}

		//
		// Check end date
		//
		Date endDate = getEndDate();
		log.finest(TimerTriggerMessages.checkEndDate(endDate));
		if (endDate != null) {
			// Occurrences at or after the end date expire; e.g. with an end date of 12:00, a 12:00
			// occurrence expires.
			if (whenMillis >= endDate.getTime()) {
				log.finer(TimerTriggerMessages.expiredDueToEndDate());
				retval = true;
			}
		}

		//
		// Reset the counter and re evaluate the end date.
		//
		if (retval == true) {
			log.finest(TimerTriggerMessages.resetCount(getCount()));
			setRunningCountPrivately(getCount());
			if (getEndTimeExpression() != null) {
				Date newEndDate = applyTimeExpression(getEndDate(), getEndTimeExpression());
				log.finest(TimerTriggerMessages.resetEndDate(endDate, newEndDate, getEndTimeExpression()));
				setEndDate(newEndDate);
			}
		}

		return retval;
	}

	/**
	 * init
	 *
	 * Initialized end date if an end time expression is set and set scheduled_trigger_date if it isn't set.
	 */
	public Date init() throws EngineException {
		// The returned date anchors the end time expression: the current time when the scheduled
		// date was just computed, otherwise the existing scheduled date.
		Date now = initScheduleTriggerdate();
		initializeEndDate(now);
		return now;
	}

	/**
	 * Initialize the scheduledTriggerDate if necessary and return the
	 * date used to initialize schedule trigger date.  Otherwise return
	 * existing scheduled trigger date.
	 *
	 * @return Date
	 * @throws EngineException
	 */
	private final Date initScheduleTriggerdate() throws EngineException {
		//
		// Init date set so use as now which
		// is used to initialize end date
		//
		if (getScheduledTriggerDate() == null) {
			Date now = new Date();
			Timer_Trigger variable = getVariable();
			AbstractTimeExpression te = variable.getTimeExpression();
			// The first scheduled date is the expression's next occurrence after now.
			variable.scheduled_trigger_date = te.next(now).getTime();
			putVariable(variable);
			return now;
		}
		return this.getScheduledTriggerDate();
	}

	private final void initializeEndDate(Date now) throws EngineException {
		Date endDate = getEndDate();
		String ete = getEndTimeExpression();

		// Computed only when unset; expireTimerTrigger clears it when an end time expression
		// exists, so each new cycle gets a fresh end date.
		if (endDate == null && ete != null) {
			Timer_Trigger var = getVariable();
			var.end_date = applyTimeExpression(now, ete).getTime();
			putVariable(var);
		}
	}

	private final void setRunningCountPrivately(long count) {
		Timer_Trigger variable = getVariable();
		variable.running_count = count;
		putVariable(variable);
	}

	private final Date applyTimeExpression(Date when, String timeExpression) throws EngineException {
		// A null base means the current time, which verify and the validator rely on.
		if (when == null) {
			when = new Date();
		}
		return getEngineHelper().applyTimeExpression(when, timeExpression, getBusinessInterval(), getTimeZone());
	}

	private final String validateAndNormalizeTimeExpression(String timeExpression, String name) throws EngineException {
		// null clears the setting, and an empty string is rejected; any other expression is
		// evaluated once, so an invalid one fails when it is set.
		if (timeExpression == null) {
			return null;
		}
		if (timeExpression.equals("")) {
			throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError(name));
		}
		applyTimeExpression(null, timeExpression);
		return timeExpression;
	}

	private final Timer_Trigger getVariable() {
		// Created and stored on first access, so later reads see the same saved state; the
		// variable manager reference is set on every read because clone drops it.
		Timer_Trigger variable = (Timer_Trigger) getVariableManager().get(VARIABLE_NAME);
		if (variable == null) {
			variable = new Timer_Trigger();
			getVariableManager().put(VARIABLE_NAME, variable);
		}
		variable.setVariableManager(getVariableManager());
		return variable;
	}

	private final void putVariable(Timer_Trigger variable) {
		getVariableManager().put(VARIABLE_NAME, variable);
	}

	private final TimerTrigger.Timer_Result makeExpiredResult() {
		TimerTrigger.Timer_Result ttr = new TimerTrigger.Timer_Result();
		ttr.result = false;
		return ttr;
	}

	private final TimerTrigger.Timer_Result makeValidResult() {
		TimerTrigger.Timer_Result ttr = new TimerTrigger.Timer_Result();
		ttr.result = true;
		return ttr;
	}

	private final TimerTrigger.Timer_Result expireTimerTrigger(){
		Timer_Trigger variable = getVariable();

		TimeExpression te = variable.getTimeExpression();
		// A fixed scheduled date with no expression is kept, so a one-off date is not lost. With
		// an expression, init computes a fresh date from now on the next execute.
		if(!isNullOrEmpty(te.toString())){
			variable.scheduled_trigger_date = UNINITIALIZED;
		}

		String endTe = variable.end_time_expression;
		if (!isNullOrEmpty(endTe)) {
			variable.end_date = UNINITIALIZED;
		}
		// Restores the full count for the next cycle.
		variable.running_count = variable.total_count;
		putVariable(variable);

		return makeExpiredResult();
	}

	private final boolean isNullOrEmpty(Object obj){
		return obj == null || obj.equals("");
	}

	/**
	 * reschedule
	 * @param log Logger
	 * @throws EngineException
	 */
	private final boolean reschedule(Logger log) throws EngineException {

		//
		// Update actual trigger date
		//
		Date scheduledDate = getScheduledTriggerDate();
		log.finest(TimerTriggerMessages.updateActualTriggerDate(scheduledDate));
		// Records the occurrence being consumed before the schedule moves on.
		setActualTriggerDate(scheduledDate);

		Timer_Trigger variable = getVariable();

		// Set next scheduled trigger date and decrement
		// count.
		//
		// Only attempt to re-schedule if we have some time expression to work off.
		//
		TimeExpression te = variable.getTimeExpression();
		// With the count used up or no expression, there is nothing to advance, and the scheduled
		// date stays where it is.
		if (getRemainingCount() == 0 || isNullOrEmpty(te.toString())){
			//do nothing
		} else {
			//
			// Set next scheduled trigger date.
			//
			Date oldDate = getScheduledTriggerDate();
			Date newDate = null;

			try {
				newDate = te.next(oldDate);
			} catch (EngineException e) {
				//
				// Cannot create next scheduled trigger date
				// stop scheduling and expire out.
				//
				variable.end_date = System.currentTimeMillis();
				variable.scheduled_trigger_date = System.currentTimeMillis() + 1;
				putVariable(variable);
				return true;
			}
			log.fine(TimerTriggerMessages.nextScheduledTriggerDate(oldDate, newDate, te.toString()));

			//
			// Check new date greater than old date.
			//
			if (oldDate.compareTo(newDate) >= 0) {
				// The late-window loops in execute depend on every reschedule moving the date
				// strictly forward, so an expression that fails to do so is rejected.
				throw new EngineException(ErrorMessages.makeTimeExpressionDoesNotEnsureProgress(te.toString()));
			} else {
				setScheduledTriggerDate(newDate);
				putVariable(variable);
			}

		}

		//
		// Decrement count
		//
		long count = getRemainingCount();
		// Counts of 0 and -1 are left alone, so an unlimited count stays unlimited; e.g. a count
		// of 3 goes 3, 2, 1, 0, and the zero is what isExpired reports.
		if(count > 0) {
			long newCount = count - 1;
			log.fine(TimerTriggerMessages.decrementCount(count, newCount));
			setRunningCountPrivately(newCount);
		}
		putVariable(variable);
		return true;
	}

	private final EngineHelper getEngineHelper(){
		if(engineHelper == null){
			engineHelper = Factory.makeInstance().makeEngineHelper();
		}
		return engineHelper;
	}

	public Class getResultInfo() {
		return TimerTrigger.Timer_Result.class;
	}

	/**
	 * TimerTriggerImpl
	 */
	public TimerTriggerImpl() {
	}

	/**
	 * TimerTriggerImpl
	 *
	 * @param fc FlowChartImpl
	 * @param name String
	 */
	public TimerTriggerImpl(FlowChartImpl fc, String name) {

		super(fc, name);

		reset();
	}

	/**
	 * Serializable holder for the whole trigger state; the outer class reads and writes its public
	 * fields directly.
	 */
	public static class Timer_Trigger implements Serializable, Cloneable {

		public String late_time_window;

		public long scheduled_trigger_date = UNINITIALIZED;

		public long end_date = UNINITIALIZED;

		public String end_time_expression;

		public long total_count = UNINITIALIZED;

		public long running_count = UNINITIALIZED;

		public long actual_trigger_date = UNINITIALIZED;

		/**
		 * Also carries the business interval and time zone, which the accessors below read and
		 * write on it.
		 */
		public AbstractTimeExpression ab_time_expression = new Relative_Exp();

		public boolean makeup_firing;

		private VariableManager variableManager;

		public Object clone() throws CloneNotSupportedException {
			Timer_Trigger clone = (Timer_Trigger)super.clone();
			// Deep-copies the expression so the clone's schedule settings are independent, and
			// drops the variable manager reference, which getVariable sets again on the next read.
			clone.ab_time_expression = (AbstractTimeExpression)ab_time_expression.clone();
			clone.variableManager = null;
			return clone;
		}

		public void setVariableManager(VariableManager variableManager){
			this.variableManager = variableManager;
		}

		public void setTimeExpression(String timeExpression) throws EngineException {
			makeTimeExpression(timeExpression);
		}

		private final AbstractTimeExpression getTimeExpression() {
			return ab_time_expression;
		}

		public AllowableBusinessInterval getBusinessInterval(){
			return ab_time_expression.getBusinessInterval();
		}

		public void setBusinessInterval(AllowableBusinessInterval bizInterval)
		{
			ab_time_expression.setBusinessInterval(bizInterval);
		}

		public void setTimeZone(TimeZone tz){
			ab_time_expression.setTimeZone(tz);
		}

		public TimeZone getTimeZone(){
			return ab_time_expression.getTimeZone();
		}

		private final void makeTimeExpression(String timeExpression) throws EngineException {

			// null or a relative expression gives Relative_Exp, and anything else is parsed as a
			// cron expression. The current expression is passed to the new one's constructor
			// because it holds the business interval and time zone.
			if (timeExpression == null || Evaluator.isRelative(timeExpression)) {
				ab_time_expression = new Relative_Exp(timeExpression, ab_time_expression);
			}

			else {
				ab_time_expression = new Cron_Exp(timeExpression, ab_time_expression);
			}
		}
	}
}
