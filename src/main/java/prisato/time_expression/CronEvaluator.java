/*
 * Evaluates one link in a doubly linked chain of evaluators, each wrapping a CronPosition and
 * holding a list of soft-constraint evaluators that are checked with it. Validity checks walk
 * forward through the next links: a node fails if its position rejects the calendar or any soft
 * constraint fails, and otherwise it defers to next, so the last node answers true. findNext, init
 * and setToStart walk backward through the previous links, while roll walks forward to the last
 * node and then calls setToStart on that node's predecessor. setRelativeDate pushes a date to the
 * soft constraints and back through every predecessor, and recalculate then builds fresh position
 * iterators with that date.
 */
package prisato.time_expression;

import flux.EngineException;

import prisato.time_expression.cronposition.CronPosition;
import prisato.time_expression.parser.elements.unit.BusinessStrategy;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CronEvaluator {

	/**
	 * Following evaluator in the chain; null marks the last node, where isValid returns true and
	 * roll turns back.
	 */
	protected CronEvaluator next;

	/**
	 * Preceding evaluator; null marks the head, where setToStart returns true and backward
	 * delegation stops.
	 */
	protected CronEvaluator previous;

	protected final CronPosition position;

	protected CronOdometer odometer;

	/**
	 * Raw list of CronEvaluator that must also be valid for this node to be valid; they are not
	 * linked into the chain and are only consulted by dependantsSatisfied, recalculate and
	 * setRelativeDate.
	 */
	private List softConstraints = new LinkedList();

	protected BusinessFilter bizFilter;

	protected Date relativeDate;

	void addSoftConstraint(CronEvaluator eval) {
		this.softConstraints.add(eval);
	}

	/**
	 * At this level the search is only forwarded to the previous evaluator; with no predecessor
	 * nothing happens.
	 */
	void findNext(CalendarMap candidate, CronDirection direction)
			throws EngineException {

		if (this.previous != null) {
			this.previous.findNext(candidate, direction);
		}
	}

	/**
	 * May be called each time to set the date to some base date.
	 * 
	 * @param cal
	 * @param candidate
	 * @throws EngineException
	 */
	void init(CalendarMap cal, CalendarMap candidate, CronDirection direction)
			throws EngineException {
		if (this.previous != null) {
			this.previous.init(cal, candidate, direction);
		}
	}

	/**
	 * Checks short-circuit in order: position, then soft constraints, then the rest of the chain.
	 * For a chain A to B to C, C is consulted only if A and B both accept.
	 */
	boolean isValid(CronCalendar cal, CalendarMap candidate,
			CronDirection direction) throws EngineException {

		if (!this.position.isValid(cal)
				|| !this.dependantsSatisfied(cal, candidate, direction)) {
			return false;
		} else if (this.next == null) {
			return true;
		} else {
			return this.next.isValid(cal, candidate, direction);
		}
	}

	/**
	 * Rebuilds the iterators of this position and of its soft constraints for
	 * the given candidate.
	 * 
	 * @throws EngineException
	 */
	protected void recalculate(CalendarMap candidate, CronDirection direction)
			throws EngineException {
		// Uses the date last stored by setRelativeDate, which is null if it was never called.
		this.position.newIterator(candidate, this.bizFilter, this.relativeDate,
				direction);

		for (Iterator it = this.softConstraints.iterator(); it.hasNext();) {
			CronEvaluator cronEvaluator = (CronEvaluator) it.next();
			// Soft constraints get iterators built from this node's business filter and relative
			// date, not from their own fields.
			cronEvaluator.position.newIterator(candidate, bizFilter,
					relativeDate, direction);
		}
	}

	final void setNext(CronEvaluator next) {
		this.next = next;
	}

	final void setPrevious(CronEvaluator previous) {
		this.previous = previous;
	}

	/**
	 * Recursing into every predecessor means a call on the last node updates the whole chain.
	 */
	void setRelativeDate(Date relativeDate) {
		this.relativeDate = relativeDate;

		for (Iterator it = this.softConstraints.iterator(); it.hasNext();) {
			CronEvaluator cronEvaluator = (CronEvaluator) it.next();
			cronEvaluator.setRelativeDate(relativeDate);
		}

		if (this.previous != null) {
			this.previous.setRelativeDate(relativeDate);
		}
	}

	protected void roll(CalendarMap candidate, CronDirection direction)
			throws EngineException {

		// Only the last node resets its predecessors to their start; a lone node with no links
		// does nothing.
		if (this.next == null) {
			if (this.previous != null) {
				this.previous.setToStart(candidate, direction);
			}

		} else {
			this.next.roll(candidate, direction);
		}
	}

	boolean setToStart(CalendarMap candidate, CronDirection direction)
			throws EngineException {
		if (this.previous != null) {
			return this.previous.setToStart(candidate, direction);
		} else {
			return true;
		}
	}

	/**
	 * This test is only used for soft dependancies: it returns
	 * <code>true</code> only if every soft constraint is valid.
	 * 
	 * @param cal
	 * @throws EngineException
	 */
	private final boolean dependantsSatisfied(CronCalendar cal,
			CalendarMap candidate, CronDirection direction)
			throws EngineException {
		// Each soft constraint's isValid also walks that evaluator's own next links. An empty list
		// yields true.
		for (Iterator it = this.softConstraints.iterator(); it.hasNext();) {
			CronEvaluator evaluator = (CronEvaluator) it.next();

			if (!(evaluator.isValid(cal, candidate, direction))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Sets both links at once; either may be null to mark an end of the chain.
	 */
	public void setLink(CronEvaluator previous, CronEvaluator next) {
		this.previous = previous;
		this.next = next;
	}

	public boolean valueIsResultOfBusinessInterval(int dateComponent) {
		return this.position.valueIsResultOfBusinessInterval(dateComponent);
	}

	public BusinessStrategy getBusinessStrategy(CronCalendar candidate) {
		return this.position.getBusinessStrategy(candidate);
	}

	public CronEvaluator(CronPosition position, BusinessFilter bizCal,
			CronOdometer odometer) {
		super();
		this.position = position;
		this.bizFilter = bizCal;
		this.odometer = odometer;
	}
}
