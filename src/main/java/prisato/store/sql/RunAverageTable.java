/*
 * Keeps one row per namespace holding the start of a run in progress, the last end time, running
 * averages of run and wait time, and a firing count, all in milliseconds from the caller's clock,
 * with -1 marking an unset value. startCrossed and endCrossed are meant to alternate for each run:
 * the first folds the idle gap since the last end into the wait average and stamps a start, and
 * the second folds the elapsed time into the run average, counts the firing and stamps an end. The
 * read methods average one column over one or many namespaces, while prune and clear delete rows
 * by age or by namespace pattern.
 */
package prisato.store.sql;

import flux.logging.Level;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.enginecommands.NamespaceCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;


public class RunAverageTable extends Table {

	// end and start times are whatever the "current" clock returns.
	// These values are negative if never set.
	public static class Result {

		private long startTime;
		private long endTime;

		private long averageRuntime;
		private long averageWaitTime;
		/**
		 * True only when the statement that produced this Result changed exactly one row, as
		 * judged by isAffectedExpected.
		 */
		private boolean doAudit;

		public long getStartTime() {
			
			return startTime;
			
		}

		public long getEndTime() {
			
			return endTime;
			
		}

		public long getAverageRuntime() {

			return averageRuntime;

		}
		
		public long getAverageWaitTime () {

			return averageWaitTime;
			
		}

		public boolean isDoAudit () {

			return doAudit;

		}

		/**
		 * Private, so only the enclosing table builds Results, from values it has just read,
		 * computed or written.
		 */
		private Result(final long startTime, final long endTime, final long averageRuntime, final long averageWaitTime, final boolean doAudit) {
			
			this.startTime = startTime;
			this.endTime = endTime;
			this.averageRuntime = averageRuntime;
			this.averageWaitTime = averageWaitTime;
			this.doAudit = doAudit;
		}

		/**
		 * Used when nothing was recorded: no row exists for endCrossed, no start is in progress
		 * for endCrossed, or a start is already in progress for startCrossed.
		 */
		private Result() {

			this(-1L, -1L, -1L, -1L, false);

		}
	}

	private final static boolean DO_AUDIT = true;
	private final static boolean NO_AUDIT = false;

	/**
	 * Passed to ErrorMessages to say which average, run or wait, could not be computed.
	 */
	private final static boolean RUN_TIME = true;
	private final static boolean WAIT_TIME = false;

	/**
	 * Column handles built in the constructor; their toString is used both as the column name in
	 * SQL text and as the label when reading result sets.
	 */
	public final Column namespace;

	public final Column start_time;
	public final Column end_time;
	public final Column average_run_time;
	public final Column average_wait_time;
	public final Column firing_count;

	public final Column last_modified;

	// returns the start, end and average values
	public Result startCrossed(final Connection con,
			                       final String flowChartName,
			                       final long now,
			                       final Logger log) throws SQLException {

		// Reads the namespace's row; the unique constraint on the namespace column allows at most
		// one, so only the first row is examined.
		final PreparedStatement previousPs =
			con.
			prepareStatement(new StringBuffer().
				  							   append("SELECT * FROM ").
				  							   append(this).append(" WHERE ").
				  							   append(this.namespace).append(" = ?").
				  							   toString());

		final String lowerCaseNameSpace = flowChartName;
		previousPs.setString(1, lowerCaseNameSpace);
		
		final ResultSet previousRs = previousPs.executeQuery();
		if (previousRs.next()) {

			final long startTime = previousRs.
                getLong(this.start_time.toString());

			final long averageRunTime = previousRs.
                getLong(this.average_run_time.toString());

			long averageWaitTime = previousRs.
                getLong(this.average_wait_time.toString());

			final long endTime = previousRs.
                getLong(this.end_time.toString());

			final long firingCount = previousRs.
                getLong(this.firing_count.toString());

			if (startTime == -1L) {

				// -1 means there is no start time in process

				if (averageWaitTime == -1L) {
					
					// An unset wait average counts as zero, so the -1 marker never enters the
					// weighted sum below.
					averageWaitTime = 0;
					
				}

				// A wait can only be measured from a previous end; with no end recorded the wait
				// average is written back as -1.
				if (endTime != -1L) {

					if (firingCount < 1L) {
						
						log.
							log(Level.WARNING,
								ErrorMessages.
								makeUnableToCalculateRunHistoryAverage(flowChartName, WAIT_TIME));

					} else {

						// Weights the old average by the firing count, adds the idle gap since the
						// last end and divides by one more sample: average 100 over 3 firings and
						// a 500 ms gap give (300 + 500) / 4 = 200. The count itself is advanced
						// only by endCrossed.
						final long total = (averageWaitTime * firingCount) + (now - endTime);

						// A negative sum, such as when now is earlier than the stored end, keeps
						// the previous average and logs a warning.
						if (total < 0L) {
							
							log.
								log(Level.WARNING,
                                    ErrorMessages.
                                    makeUnableToCalculateRunHistoryAverage(flowChartName, WAIT_TIME));

						} else {

							averageWaitTime = total / (firingCount + 1);

						}

					}					

				} else {

					averageWaitTime = -1L;

				}

				// The WHERE clause also requires start_time to still be -1, so if another writer
				// stamped a start after the read, no row changes and the Result's flag comes back
				// false.
				final PreparedStatement updatePs =
					con.
                    	prepareStatement(new StringBuffer().
                    	    append("UPDATE ").
                    	    append(this).
                    	    append(" SET ").
                    	    append(this.start_time).  append(" =  ?, ").
                    	    append(this.end_time).    append(" = ?, ").
                    	    append(this.average_wait_time).    append(" = ?, ").
                    	    append(this.last_modified).append(" = ? ").
                    	    append("WHERE ").
                    	    append(this.namespace).   append(" = ? AND ").
                    	    append(this.start_time).  append(" = ?").
                    	    toString());

				updatePs.setLong(1, now);
				// Clearing the end marks the run as in progress; endCrossed stamps a fresh end
				// later.
				updatePs.setLong(2, -1L);
				updatePs.setLong(3, averageWaitTime);
				updatePs.setTimestamp(4, new Timestamp(now));
				updatePs.setString(5, lowerCaseNameSpace);
				updatePs.setLong(6, -1L);
				
				// The run average is returned as read, since starting a run does not change it.
				return  new Result(now, -1L, averageRunTime, averageWaitTime,
                              isAffectedExpected(updatePs.executeUpdate(), flowChartName, log));

			} else {

				// A run is already in progress, so nothing is written and every value comes back
				// as -1.
				return new Result();				

			}

		} else {

			// No row yet: create one with the start set to now, the end and both averages unset,
			// and a zero firing count.
			final PreparedStatement insertPs =
				con.prepareStatement(makeInsertIntoTableSql());

			insertPs.setString(1, flowChartName);
			insertPs.setLong(2, now);
			insertPs.setLong(3, -1L);
			insertPs.setLong(4, -1L);
			insertPs.setLong(5, -1L);
			insertPs.setLong(6, 0L);
			insertPs.setTimestamp(7, new Timestamp(now));

			return new Result(now, -1L, -1L, -1L,
							isAffectedExpected(insertPs.executeUpdate(), flowChartName, log));

		}

	}

	// returns the start, end and average values
	public Result endCrossed (final Connection con,
			                      final String flowChartName,
			                      final long now,
			                      final Logger log) throws SQLException {

		// Without a row, or without a start in progress, nothing is written and a default Result
		// is returned.
		final PreparedStatement previousPs =
			con.
			prepareStatement(new StringBuffer().
				  							   append("SELECT * FROM ").
				  							   append(this).append(" WHERE ").
				  							   append(this.namespace).append(" = ?").
				  							   toString());
		
		final String lowerCaseNameSpace = flowChartName;

		previousPs.setString(1, lowerCaseNameSpace);
		final ResultSet previousRs = previousPs.executeQuery();

		if (previousRs.next()) {

			final long startTime = previousRs.
				getLong(this.start_time.toString());

			if (startTime == -1L) {

				// -1 means there is no start time in process

				return new Result();

			}

			long firingCount = previousRs.getLong(this.firing_count.toString());
			long averageRunTime = previousRs.
				getLong(this.average_run_time.toString());
			final long averageWaitTime = previousRs.
                getLong(this.average_wait_time.toString());

			if (averageRunTime == -1L) {
				
				// Treating an unset average as zero lets the first completed run become the
				// average by itself: with the inserted count of 0, (0 * 0 + elapsed) / 1.
				averageRunTime = 0;
				
			}

			// Weighted running mean: average 200 over 2 firings and a 500 ms run give (400 + 500)
			// / 3 = 300.
			final long total = (averageRunTime * firingCount) + (now - startTime);
			firingCount += 1;

			// A negative sum, such as when now precedes the stored start, keeps the old average,
			// but the incremented firing count is still written.
			if (total < 0L) {
				log.
					log(Level.WARNING,
						ErrorMessages.
						makeUnableToCalculateRunHistoryAverage(flowChartName, RUN_TIME));
			} else if (firingCount < 1L) {
				log.
					log(Level.WARNING,
						ErrorMessages.
						makeUnableToCalculateRunHistoryAverage(flowChartName, WAIT_TIME));
			} else {
				averageRunTime = total / firingCount; 
			}

			// Clears the start and stamps the end so the next startCrossed can measure the wait
			// from it; the wait average is left untouched and returned as read.
			final PreparedStatement updatePs =
				con.
                	prepareStatement(new StringBuffer().
					    append("UPDATE ").
					    append(this).
					    append(" SET ").
					    append(this.start_time).      append(" = ?, ").
					    append(this.end_time).        append(" = ?, ").
					    append(this.average_run_time).append(" = ?, ").
					    append(this.firing_count).    append(" = ?, ").
					    append(this.last_modified).   append(" = ?").
					    append(" WHERE ").
					    append(this.namespace).       append(" = ?").
					    toString());

			updatePs.setLong(1, -1L);
			updatePs.setLong(2, now);
			updatePs.setLong(3, averageRunTime);
			updatePs.setLong(4, firingCount);
			updatePs.setTimestamp(5, new Timestamp(now));
			updatePs.setString(6, lowerCaseNameSpace);

			return new Result(-1L, now, averageRunTime, averageWaitTime,
							isAffectedExpected(updatePs.executeUpdate(), flowChartName, log));

		} else {

			return new Result();

		}

	}

	/**
	 * Average run time for one namespace, or over several when the namespace ends in "/" or
	 * contains database wildcards; -1 when no matching row has a value.
	 */
	public long getNamespaceRunAverageInMillis (final Connection con, final String namespace)
        throws SQLException {

		return getAverageByNamespace(con, namespace, this.average_run_time);

	}

	/**
	 * Same lookup as the run average, applied to the wait-time column.
	 */
	public long getNamespaceWaitAverageInMillis (final Connection con, final String namespace)
        throws SQLException {

		return getAverageByNamespace(con, namespace, this.average_wait_time);

	}

	/**
	 * Deletes every row last modified before the given timestamp; the insert and both updates set
	 * last_modified to now, so namespaces written recently are kept.
	 */
	public void prune (final Connection con, final java.sql.Timestamp timestamp) throws SQLException {

		final PreparedStatement ps = 
			con.prepareStatement(new StringBuffer().
								 append("DELETE FROM ").
								 append(this).
								 append(" WHERE ").
								 append(this.last_modified).
								 append(" < ?").toString());

		ps.setTimestamp(1, timestamp);
		ps.executeUpdate();

	}

	public void clear (final Connection con, final String namespace) throws SQLException {

		// The root namespace empties the whole table through the base class instead of matching a
		// pattern.
		if (namespace.equals("/")) {

            super.clear(con);

        } else {

            final StringBuffer searchStr = new StringBuffer(namespace);

            final StringBuffer sql = 
                new StringBuffer(new StringBuffer().
                                 append("DELETE FROM ").
                                 append(this).
                                 append(" WHERE ").
                                 append(this.namespace).
                                 toString());

            // a trailing "/" matches everything below that namespace
            if (namespace.endsWith("/")) {

                sql.append(" LIKE ?");
                // Appending % turns "a/b/" into the prefix pattern "a/b/%".
                searchStr.append("%");

            } else {

                // A namespace already holding database wildcards is passed to LIKE as is; anything
                // else must match exactly.
                if (isWildCardQuery(namespace)) {

                    sql.append(" LIKE ?");

                } else {

                    sql.append(" = ?");

                }

            }

            final PreparedStatement ps =
                con.prepareStatement(sql.toString());

            ps.setString(1, searchStr.toString());
            ps.executeUpdate();

        }

    }

	/**
	 * Builds the same exact, prefix or wildcard match as clear, then averages the column over the
	 * matching rows in Java.
	 */
	private final long getAverageByNamespace (final Connection con, final String namespace, 
                                                             final Column column)
        throws SQLException {

			final StringBuffer searchStr = new StringBuffer(namespace);

			final StringBuffer sql = 
				new StringBuffer(new StringBuffer().
								 append("SELECT ").
								 append(column).
								 append(" FROM ").
								 append(this).
								 append(" WHERE ").
								 append(this.namespace).
								 toString());

			// a trailing "/" matches everything below that namespace
			if (namespace.endsWith("/")) {

				sql.append(" LIKE ?");
				searchStr.append("%");

			} else {

				if (isWildCardQuery(namespace)) {

					sql.append(" LIKE ?");

				} else {

					sql.append(" = ?");

				}

			}

			final PreparedStatement ps =
				con.prepareStatement(sql.toString());
			ps.setString(1, searchStr.toString());


			final ResultSet rs = ps.executeQuery();
			long total = 0;
			long count = 0;

			// rows holding -1 have no value yet and are skipped
			while (rs.next()) {

				// Rows holding 100, -1 and 300 give 400 / 2 = 200, using integer division.
				final long temp = rs.getLong(column.toString()); 

				if (temp != -1L) {

					total += temp;
					++count;

				}

			}

			// No matching row, or only unset ones, yields -1, the same marker callers see for an
			// unset column.
			if (count == 0) {

				return -1L;

			} else {

				return (total / count);

			}


	}

	/**
	 * Each statement here targets the single row of one namespace, so any count other than one is
	 * logged as a warning and reported as false in the Result.
	 */
	private final boolean isAffectedExpected(final int rowsAffected, final String namespace, final Logger log) {
		
		if (rowsAffected == 1) {

			return true;

		} else {
			
			log.log(Level.WARNING, ErrorMessages.makeRunHistoryUpdateError(namespace));
			
			return false;
			
		}

	}

	private final boolean isWildCardQuery (final String nameSpace) {

		return NamespaceCommand.containsDatabaseWildCards(nameSpace);

	}

	/**
	 * Returns the NO_AUDIT constant, which is false.
	 */
	static boolean access$0() {

		return NO_AUDIT;

	}

	/**
	 * Declares the seven non-null columns of the RUN_AVERAGE table: namespace as text, times,
	 * averages and count as BIGINT, and the modification time as a TIMESTAMP.
	 */
	public RunAverageTable (final DatabaseInfo dbInfo, final String prefix, final Logger log) {

		super(dbInfo, "RUN_AVERAGE", prefix, log, false);			
	
		this.namespace = makeColumn(dbInfo, "NAMESPACE", Types.VARCHAR, 
									TableValidator.NOT_NULL, 

									log);

		this.start_time = makeColumn(dbInfo, "START_TIMESTAMP", Types.BIGINT, 
									TableValidator.NOT_NULL, 

									log);

		this.end_time = makeColumn(dbInfo, "END_TIMESTAMP", Types.BIGINT, 
				                           TableValidator.NOT_NULL, 

									log);

		this.average_run_time = makeColumn(dbInfo, "AVERAGE_RUN_TIME", Types.BIGINT, 
												  TableValidator.NOT_NULL,

												log);

		this.average_wait_time = makeColumn(dbInfo, "AVERAGE_WAIT_TIME", Types.BIGINT,
                                    TableValidator.NOT_NULL,

									    log);

		this.firing_count = makeColumn(dbInfo, "FIRING_COUNT", Types.BIGINT, 
				                                  TableValidator.NOT_NULL,

																   log);

		this.last_modified = makeColumn(dbInfo, "LAST_MODIFIED", Types.TIMESTAMP, 
										TableValidator.NOT_NULL, 
										
										log);

		// The unique namespace lets the crossing methods read only the first selected row and
		// expect exactly one updated row.
		makeUnique(dbInfo, this.namespace.toString());

	}

}
