/*
 * Deletes log files whose name-encoded date is older than a set number of days, then returns the
 * same list with those names removed. A day count of zero or less disables it.
 */
package com.dratetro.workgroup.diagnostics.logging;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaxDaysLogPurgeStrategy implements ILogPurgeStrategy
{

	private static final long MS_PER_DAY = 86400000L;


	private final int m_maxDays;

	public MaxDaysLogPurgeStrategy(final int maxDays)
	{
		m_maxDays = maxDays;
	}


	public List<String> purge(final File logDir, final List<String> logFiles)
	{
		if (m_maxDays > 0)
		{
			// Example: a maxDays of 7 puts the cutoff 604800000 ms before now. The long constant
			// keeps the product from overflowing int.
			final long purgeBeforeThisNumberMS = System.currentTimeMillis() - (MS_PER_DAY * m_maxDays);
			// A negative cutoff would fall before the epoch, so nothing is purged in that case.
			if (purgeBeforeThisNumberMS >= 0)
			{
				final Date purgeBeforeThisDate = new Date(purgeBeforeThisNumberMS);
				final Set<String> deleted = new HashSet<String>();
				for (int nFileIdx = 0; nFileIdx < logFiles.size(); nFileIdx++)
				{
					final String fileName = logFiles.get(nFileIdx);
					final Date fileDate = AvidLogFile.getFilenameDate(fileName);
					if ((fileDate != null) && fileDate.before(purgeBeforeThisDate))
					{
						final File fileExistingLog = new File(logDir,fileName);
						// A file whose exclusive lock cannot be obtained is left on disk and stays
						// in the list. The lock is released just before the delete.
						final AvidLogFile.ILock logLock = AvidLogFile.getExclusiveLock(fileExistingLog);
						if (null != logLock)
						{
							try
							{
								logLock.release();
								fileExistingLog.delete();
								deleted.add(fileName);
							}
							catch (Throwable t)
							{
							}
						}
					}
				}
				logFiles.removeAll(deleted);
			}
		}
		return logFiles;
	}

}
