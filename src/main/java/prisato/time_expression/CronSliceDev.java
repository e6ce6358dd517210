/*
 * Extends the public CronSlice with what the search needs: filling in missing columns, reading the
 * first and last columns, and searching forward, backward or in a given direction from a date
 * using a business filter and a time zone.
 */
package prisato.time_expression;

import flux.CronColumn;
import flux.CronSlice;
import flux.EngineException;

import java.util.Date;
import java.util.TimeZone;

public interface CronSliceDev extends CronSlice, Cloneable {

	public void addMissingColumns();

	public CronColumn getStartColumn();

	public CronColumn getEndColumn();

	public Date next(Date current, BusinessFilter biz, TimeZone timeZone)
			throws EngineException;

	public Date previous(Date current, BusinessFilter biz, TimeZone timeZone)
			throws EngineException;

	public Date applyCron(Date current, BusinessFilter biz, TimeZone timeZone,
			CronDirection direction) throws EngineException;

	public Object clone() throws CloneNotSupportedException;
}
