/*
 * Wraps a CronSliceDev and adapts it to the public Cron, CronForLoop and CronOr interfaces,
 * forwarding column edits straight to the slice. The date-only next and previous build a business
 * filter and time zone from inherited getters, store each result in runningDate, and start from
 * the current time when nothing has been computed yet. Repeated no-argument calls therefore step
 * through successive matches. The for-loop and or accessors cast the slice and only work when it
 * is a For_Loop or an Or.
 */
package prisato.time_expression;

import flux.Cron;
import flux.CronColumn;
import flux.CronForLoop;
import flux.CronOr;
import flux.CronSlice;
import flux.EngineException;

import prisato.time_expression.parser.Parse;
import prisato.util.ObjectCloner;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Wraps a Cron expression.
 */
public class Cron_Exp extends AbstractTimeExpression implements Cron,
		CronSliceDev, Serializable, CronForLoop, CronOr {

	/**
	 * Public and replaceable; every column edit and every date search goes through this reference.
	 */
	public CronSliceDev slice;

	/**
	 * Last date produced by applyCron, which the no-argument next and previous continue from.
	 */
	private Date runningDate;

	public Object clone() throws CloneNotSupportedException {
		Cron_Exp clone = (Cron_Exp) super.clone();

		if (runningDate != null) {
			clone.runningDate = (Date) runningDate.clone();
		}

		clone.slice = (CronSliceDev) ObjectCloner.cloneByReflection(this.slice);
		return clone;
	}

	/**
	 * Parse errors arrive as IllegalArgumentException and are rethrown as EngineException with the
	 * same message; the parsed slice then gets its missing columns added.
	 */
	public void accept(String timeExpression) throws EngineException {
		try {
			this.slice = Parse.parse(timeExpression);
			this.slice.addMissingColumns();
		} catch (IllegalArgumentException e) {
			throw new EngineException(e.getMessage());
		}
	}

	public void reset() {
		// Spans every column from the first to the last entry of CronColumn.VALUES, each holding
		// its default position.
		this.slice = new Cron_Slice((CronColumn) CronColumn.VALUES.get(0),
				(CronColumn) CronColumn.VALUES.get(
						CronColumn.VALUES.size() - 1));
	}

	public void addAll(CronColumn scale) {
		this.slice.addAll(scale);
	}

	public void addAll(CronColumn scale, int stepValue) {
		this.slice.addAll(scale, stepValue);
	}

	public void add(CronColumn scale, int value) {
		this.slice.add(scale, value);
	}

	public void add(CronColumn scale, int start, int end) {
		this.slice.add(scale, start, end);
	}

	public void add(CronColumn scale, int start, int end, int stepValue) {
		this.slice.add(scale, start, end, stepValue);
	}

	public void add(CronColumn scale, String value) {
		this.slice.add(scale, value);
	}

	public void add(CronColumn scale, String start, String end) {
		this.slice.add(scale, start, end);
	}

	public void add(CronColumn scale, String start, String end, int stepValue) {
		this.slice.add(scale, start, end, stepValue);
	}

	public void addMissingColumns() {
		this.slice.addMissingColumns();
	}

	public List get(CronColumn scale) {
		return this.slice.get(scale);
	}

	public CronColumn getStartColumn() {
		return this.slice.getStartColumn();
	}

	public CronColumn getEndColumn() {
		return this.slice.getEndColumn();
	}

	public String getTimeExpression() {
		return this.slice.toString();
	}

	public Date next() throws EngineException {
		// The first call starts from the current time; later calls start from the previous result,
		// so each call returns the match beyond the last one.
		if (runningDate == null) {
			runningDate = new Date();
		}
		return this.next(runningDate);
	}

	public Date next(Date after) throws EngineException {
		// The business interval and time zone come from the inherited getters, not from the slice.
		BusinessFilter biz = new BusinessFilter(getBusinessInterval());
		TimeZone timeZone = getTimeZone();
		return this.next(after, biz, timeZone);
	}

	public Date next(Date current, BusinessFilter biz, TimeZone timeZone)
			throws EngineException {
		return this.applyCron(current, biz, timeZone, CronDirection.FORWARD);
	}

	public Date previous() throws EngineException {
		if (runningDate == null) {
			runningDate = new Date();
		}
		return this.previous(runningDate);
	}

	public Date previous(Date after) throws EngineException {
		BusinessFilter biz = new BusinessFilter(getBusinessInterval());
		TimeZone timeZone = getTimeZone();
		return this.previous(after, biz, timeZone);
	}

	public Date previous(Date current, BusinessFilter biz, TimeZone timeZone)
			throws EngineException {
		return this.applyCron(current, biz, timeZone, CronDirection.BACKWARD);
	}

	public Date applyCron(Date current, BusinessFilter biz, TimeZone timeZone,
			CronDirection direction) throws EngineException {
		// A null start returns the current time without searching and leaves runningDate
		// unchanged.
		if (current == null)
			return new Date();

		// Both directions share this one field, so next() followed by previous() searches backward
		// from the date next() returned.
		runningDate = this.slice.applyCron(current, biz, timeZone, direction);

		return runningDate;
	}

	/**
	 * Fixed at MILLISECOND regardless of which columns the slice holds; getStartingCronColumn is
	 * likewise fixed at YEAR.
	 */
	public CronColumn getEndingCronColumn() {
		return CronColumn.MILLISECOND;
	}

	public CronColumn getStartingCronColumn() {
		return CronColumn.YEAR;
	}

	public boolean isRegularCron() {
		return !(this.slice instanceof For_Loop)
				&& !(this.slice instanceof Or);
	}

	public boolean isCronForLoop() {
		return (this.slice instanceof For_Loop);
	}
	
	public boolean isCronOr() {
		return (this.slice instanceof Or);
	}

	public boolean includesAllValues(CronColumn column) {
		return this.slice.includesAllValues(column);
	}

	// /////////////////////////////////////////
	// For_Loop
	// /////////////////////////////////////////

	public CronColumn getForLoopStartingCronColumn() {
		// This cast throws ClassCastException when the slice is not a For_Loop; the other for-loop
		// accessors behave the same way.
		For_Loop forLoop = (For_Loop) this.slice;
		return forLoop.getForLoopStartingCronColumn();
	}

	public CronSlice getStartConstraint() {
		For_Loop forLoop = (For_Loop) this.slice;
		return forLoop.getStartConstraint();
	}

	public CronSlice getEndConstraint() {
		For_Loop forLoop = (For_Loop) this.slice;
		return forLoop.getEndConstraint();
	}

	public CronSlice getIncrementConstraint() {
		For_Loop forLoop = (For_Loop) this.slice;
		return forLoop.getIncrementConstraint();
	}

	public int getCount() {
		return ((For_Loop) slice).getCount();
	}

	public CronColumn getForLoopEndingCronColumn() {
		For_Loop forLoop = (For_Loop) this.slice;
		return forLoop.getForLoopEndingCronColumn();
	}
	
	// /////////////
	// Or
	// /////////////
	

	public Set getComponents() {
		Or or = (Or) this.slice;
		
		// Components are copied into a new HashSet, so callers changing the returned set leave the
		// Or untouched, and components that are equal collapse into one.
		Set set = new HashSet();
		Iterator iterator = or.components.iterator();
		while (iterator.hasNext()) {
			CronSliceDev cronSliceDev = (CronSliceDev) iterator.next();
			set.add(cronSliceDev);
		}
		
		return set;
	}

	public int size() {
		Or or = (Or) this.slice;
		return or.components.size();
	}

	// //////////////
	// Constructors
	// //////////////

	public Cron_Exp() {
		this.reset();
	}

	public Cron_Exp(CronSliceDev slice) {
		this.slice = slice;
		// Missing columns are added to the caller's own slice object, since the reference is
		// stored rather than copied.
		slice.addMissingColumns();
	}

	public Cron_Exp(final String timeExpression, AbstractTimeExpression base)
			throws EngineException {

		super(base);
		this.accept(timeExpression);

	}
}
