/*
 * Searches for the first date strictly after (forward) or strictly before (backward) a starting
 * date that a parsed cron expression accepts. applyCron builds a calendar from the start, fixes a
 * limit 32 years away in the search direction, seeds an EvalStructure with the relative date and
 * the start calendar, and then lets the structure advance a candidate. The loop stops when the
 * structure's legality and validity checks and the strict ordering test all pass. maximumReached
 * throws once a forward candidate passes the limit.
 */
package prisato.time_expression;

import flux.EngineException;

import prisato.ErrorMessages;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * CronOdometer runs the cron evaluator and actually sets the date.
 */
public class CronOdometer {
	/**
	 * Epoch milliseconds 32 years from the start in the search direction, recomputed on each
	 * applyCron.
	 */
	private long limitDate;

	private String evalString;

	private BusinessFilter bizFilter;

	private EvalStructure struct;

	protected String getCronString() {
		return this.evalString;
	}

	Date applyCron(CronSliceDev slice, Date initial, TimeZone timeZone,
			CronDirection direction) throws EngineException {
		CalendarMap cal = new CalendarMap(initial, timeZone);
		calculateLimitDate(cal, direction);

		this.struct.setRelativeDate(initial);

		// We don't want to modify initial, so use another calendarMap.
		CalendarMap candidate = new CalendarMap(null, timeZone);
		this.struct.initalize(cal, candidate, direction);

		// The loop has no iteration cap of its own; it ends only on a legal date or an exception
		// from the structure.
		while (!this.isLegalDate(candidate, initial, direction, timeZone)) {
			this.struct.applyCron(candidate, direction);
		}

		return candidate.getTime();
	}

	/**
	 * Throws if a forward search has gone past the limit date.
	 * 
	 * @param current
	 * @throws EngineException
	 */
	void maximumReached(CronCalendar current, CronDirection direction)
			throws EngineException {
		if (direction == CronDirection.FORWARD) {
			// A start in year Y gives a limit in year Y+32; any forward candidate past that aborts
			// the search. Backward searches are never stopped here.
			if (current.getTime().getTime() > this.limitDate) {
				throw new EngineException(ErrorMessages
						.makeValidCronDayNotFound(this.evalString, current
								.getTime()));
			}
		}
	}

	private final boolean isLegalDate(CalendarMap candidate, Date current,
			CronDirection direction, TimeZone timeZone)
			throws EngineException {
		// The first false result stops evaluation, so validity and ordering are only tested once
		// the structure reports the date legal.
		return this.struct.isLegalDate(candidate.buildCalendar(), timeZone,
				this.evalString, this.bizFilter)
				&& this.struct.isValid(candidate.buildCalendar(), candidate,
						direction)
				&& this.beforeOrAfterDate(candidate, current, direction);
	}

	private final boolean beforeOrAfterDate(CalendarMap candidate, Date current,
			CronDirection direction) {
		boolean beforeAfterConstraint;

		// The comparison is strict, so a candidate equal to current never qualifies and the start
		// date itself is skipped even when it matches.
		if (direction == CronDirection.FORWARD) {
			beforeAfterConstraint = candidate.getTime().getTime() > current
					.getTime();
		} else {
			beforeAfterConstraint = candidate.getTime().getTime() < current
					.getTime();
		}

		return beforeAfterConstraint;
	}

	private final void calculateLimitDate(CalendarMap start,
			CronDirection direction) {
		java.util.Calendar mod = start.buildCalendar().getCalendar();

		if (direction == CronDirection.FORWARD) {
			mod.add(Calendar.YEAR, 32);
		} else {
			mod.add(Calendar.YEAR, -32);
		}

		this.limitDate = mod.getTime().getTime();
	}

	CronOdometer(Map positions, String eval, BusinessFilter bizCal) {
		this.evalString = eval;

		// A null filter is replaced by one built from null, so the structure always receives a
		// filter object.
		if (bizCal == null) {
			this.bizFilter = new BusinessFilter(null);
		} else {
			this.bizFilter = bizCal;
		}

		this.struct = new EvalStructure(positions, this.bizFilter, this);
	}
}
