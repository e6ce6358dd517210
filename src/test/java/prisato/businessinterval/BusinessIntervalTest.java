package prisato.businessinterval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.BusinessInterval;
import flux.BusinessIntervalFactory;
import flux.BusinessIntervalOperation;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.dev.AllowableBusinessIntervalDev;
import flux.dev.AllowableBusinessIntervalRange;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.SortedSet;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * A business calendar of weekdays without Christmas, and time expressions that skip the excluded
 * days.
 */
public class BusinessIntervalTest {

	/**
	 * The date helper also builds in the default zone, so isAllowed and the expected dates agree
	 * on where each day starts.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	private final EngineHelper helper = Factory.makeInstance().makeEngineHelper();

	/**
	 * Takes a month from 1 to 12, so date(2026, 12, 25, 0) is midnight of 25 December in the
	 * default zone.
	 */
	private static Date date(int year, int month, int day, int hour) {
		Calendar calendar = Calendar.getInstance();
		// Clears the current time's minutes, seconds and milliseconds, so equal arguments give
		// equal Dates.
		calendar.clear();
		calendar.set(year, month - 1, day, hour, 0);
		return calendar.getTime();
	}

	/**
	 * Every day but Christmas, intersected with the weekend interval; the assertions below show
	 * only weekdays other than Christmas stay allowed.
	 */
	private BusinessInterval makeBusinessDays() throws EngineException {
		BusinessIntervalFactory factory = helper.makeBusinessIntervalFactory();
		BusinessInterval holidays = factory.makeBusinessInterval("holidays");
		// Everything is allowed first, so the exclusion below removes only Christmas.
		holidays.includeAll();
		holidays.addNewInterval(factory.makeBusinessIntervalForDay("Christmas", date(2026, 12, 25, 0)),
				BusinessIntervalOperation.EXCLUDE);
		return factory.makeIntersection("business days", holidays, factory.makeSaturdaySundayWeekend());
	}

	@Test
	public void excludedDaysAreSkipped() throws EngineException {
		BusinessInterval business = makeBusinessDays();
		// 24 December 2026 is a Thursday, the 25th the excluded Friday and the 26th a Saturday.
		assertTrue(business.isAllowed(date(2026, 12, 24, 10), zone));
		assertFalse(business.isAllowed(date(2026, 12, 25, 10), zone));
		assertFalse(business.isAllowed(date(2026, 12, 26, 10), zone));

		Date thursday = date(2026, 12, 24, 10);
		// One day on lands on the excluded 25th, and the 26th and 27th are the weekend, so the
		// next business day is Monday the 28th at the same hour.
		assertEquals(date(2026, 12, 28, 10), helper.applyTimeExpression(thursday, "+1d>b", business, zone));
		// 9:00 has passed on Thursday at 10:00, so the next 9:00 on a business day is on the 28th.
		assertEquals(date(2026, 12, 28, 9), helper.applyTimeExpression(thursday, "0 0 0 9 *b", business, zone));
		// With h the expression stops on a day the calendar excludes, here Christmas itself.
		assertEquals(date(2026, 12, 25, 9), helper.applyTimeExpression(thursday, "0 0 0 9 *h", business, zone));

		// a late step to the next holiday lands on a day that is excluded in the zone it is evaluated in
		TimeZone west = new SimpleTimeZone(zone.getRawOffset() - 8 * 60 * 60 * 1000, "west");
		// 23:30 in the west zone is already the next day in the default zone, eight hours ahead.
		Calendar day = Calendar.getInstance(west);
		day.clear();
		day.set(2026, Calendar.DECEMBER, 22, 23, 30);
		day.setTime(helper.applyTimeExpression(day.getTime(), ">h", business, west));
		// Back to midnight in the west zone, so the one-day span below covers that whole day
		// there.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		// The day found must be excluded in the west zone, not only in the default one.
		assertFalse(((AllowableBusinessIntervalDev) business).isAllowed(day.getTime(), "+d", false, west));
	}

	@Test
	public void allowedRangesOfAWeek() throws EngineException {
		AllowableBusinessIntervalDev business = (AllowableBusinessIntervalDev) makeBusinessDays();
		// A week from Monday the 21st.
		SortedSet ranges = business.makeRanges(date(2026, 12, 21, 0), "+7d", zone);
		AllowableBusinessIntervalRange range = (AllowableBusinessIntervalRange) ranges.first();
		assertEquals(date(2026, 12, 21, 0), range.getBegin());
		// The first allowed range runs Monday to Thursday and ends where Christmas begins.
		assertEquals(date(2026, 12, 25, 0), range.getEnd());
	}

	@Test
	public void monthWithoutHolidays() throws EngineException {
		BusinessIntervalFactory factory = helper.makeBusinessIntervalFactory();
		BusinessInterval holidays = factory.makeBusinessInterval("holidays");
		holidays.includeAll();
		holidays.addNewInterval(factory.makeBusinessIntervalForDay("New Year's Eve", date(2026, 12, 31, 0)),
				BusinessIntervalOperation.EXCLUDE);
		// Both excluded days lie outside January.
		holidays.addNewInterval(factory.makeBusinessIntervalForDay("Carnival", date(2027, 2, 9, 0)),
				BusinessIntervalOperation.EXCLUDE);
		// January has no last holiday, so none of its days lies from that to the 31st
		assertEquals(date(2027, 2, 9, 0), helper.applyTimeExpression(date(2027, 1, 5, 0), "0 0 0 0 $h-31", holidays, zone));
	}

	@Test
	public void rangesOfTheLastOccurrence() throws EngineException {
		BusinessIntervalFactory factory = helper.makeBusinessIntervalFactory();
		AllowableBusinessIntervalDev christmas =
				(AllowableBusinessIntervalDev) factory.makeBusinessIntervalForDay("Christmas", date(2026, 12, 25, 0));
		// A one-day interval has a single range for its only occurrence.
		assertEquals(1, christmas.makeRanges(date(2026, 12, 25, 10), zone).size());
		// Nothing follows the last occurrence, so the start is null rather than a later date.
		assertNull(christmas.findStartOfNextAllowedRange(date(2026, 12, 26, 0), zone));
		// weekly until the 20th, so no range follows the one of the 15th
		AllowableBusinessIntervalDev tuesdays = (AllowableBusinessIntervalDev) factory.makeBusinessIntervalForRange(
				"Tuesdays", date(2026, 12, 1, 0), date(2026, 12, 20, 0), "+1d", "+7d", -1);
		assertNull(tuesdays.findStartOfNextAllowedRange(date(2026, 12, 15, 10), zone));
	}
}
