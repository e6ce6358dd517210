package prisato.time_expression.parser;

import prisato.time_expression.CronSliceDev;
import prisato.time_expression.cronposition.CronPosition;

import java.util.SortedMap;

/**
 * <p>
 * This class should be access from the package
 * <code>prisato.time_expression.parser</code>.</p>
 * 
 */
public class Parse {

	/**
	 * <p>
	 * This is the entrance point to the parser.  Pass it the entire cron
	 * string and this method will return a formatted <code>CronSliceDev</code> object;
	 * one whose columns are all filled with positions.</p>
	 * 
	 * <p>
	 * One note on performance:  It is your responsibility to cache the return values.
	 * These objects are not immutable..</p>
	 * 
	 * @param cronString
	 *            String
	 * @return CronSliceDev
	 * @throws IllegalArgumentException
	 *             if parsing is not successful.
	 */
	public static CronSliceDev parse(String cronString) throws IllegalArgumentException {
		// Every call parses again. The result is mutable, so callers should cache it and not share
		// it across uses.
		return CronParser.parse(cronString);
	}

	/**
	 * <p>
	 * This will return a sorted map of cron strings for each column.
	 * If a column is not defined, the value for that column will
	 * be a star.  If a column is defined the string will contain
	 * the formatted element string for that column exclusive of any
	 * white space that will contained in the actual cron string.
	 * The key objects will be type <code>CronColumn</code>.</p>
	 * 
	 * @return <code>SortedMap</code>
	 * @see flux.CronColumn
	 * @throws IllegalArgumentException
	 *             if parsing is not successful.
	 */
	public static SortedMap parseBasicCron(String cronString) throws IllegalArgumentException {
		// Keys are CronColumn objects. A column left undefined maps to "*".
		return CronParser.parseBasicCron(cronString);
	}

	/**
	 * <p>
	 * This method is used to add the constraints from a cron string into
	 * a position. The supplied cron string
	 * will be parsed and added to the
	 * the specified portion of the cron string.  This is similar
	 * to <code>addFromElementList</code>, except that this method will allow
	 * for variable elements and the star.  The star, will clear
	 * the column first so that this instance represents * exactly.</p>
	 * 
	 * @param position
	 *            <code>CronPosition</code> to add constraints to.
	 * @param cronString
	 *            <code>String</code> to parse and add constraints from.
	 *            
	 * @throws IllegalArgumentException
	 *             if parsing is not successful.
	 */
	public static void parseColumn(CronPosition position, String cronString)
		throws IllegalArgumentException {
		
		// A star clears the position first, so the result represents "*" exactly rather than
		// adding to the existing values.
		CronParser.parseColumn(position, cronString);
	}

	/**
	 * <p>
	 * Parse can never be instantiated.</p>
	 */
	private Parse() {
	}
}
