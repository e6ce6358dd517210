package prisato.time_expression;

import flux.EngineException;

import prisato.time_expression.parser.Parse;

import java.util.Date;
import java.util.TimeZone;

public class CronExpression {

	/**
	 * Finds the first date after <code>current</code> that matches the cron
	 * string.
	 * 
	 * @param current
	 * @param cronString
	 * @param bizcal
	 * @throws EngineException
	 */
	public static Date findEarliestMatch(Date current, String cronString,
			BusinessFilter bizcal, TimeZone timeZone) throws EngineException {
		// Parser failures come as IllegalArgumentException and are turned into EngineException,
		// which is the only checked type this method declares.
		try {
			CronSliceDev slice = Parse.parse(cronString);
			// Columns absent from the parsed string get default positions before the search.
			slice.addMissingColumns();
			return slice.next(current, bizcal, timeZone);
		} catch (IllegalArgumentException e) {
			throw new EngineException(e.getMessage());
		}
	}

	private CronExpression() {
	}
}
