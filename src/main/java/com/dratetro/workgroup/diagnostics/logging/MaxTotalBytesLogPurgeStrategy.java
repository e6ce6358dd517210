/*
 * Deletes files from the front of the list until their combined size is at most the byte limit,
 * then returns the same list minus the deleted names. A limit of zero or less disables it.
 */
package com.dratetro.workgroup.diagnostics.logging;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaxTotalBytesLogPurgeStrategy implements ILogPurgeStrategy
{

	private final long m_maxTotalBytes;

	public MaxTotalBytesLogPurgeStrategy(final long maxTotalBytes)
	{
		m_maxTotalBytes = maxTotalBytes;
	}

	public List<String> purge(final File logDir, final List<String> logFiles)
	{
		if (m_maxTotalBytes > 0)
		{
			// Sizes are measured once up front, and a missing file counts as 0 because File.length
			// returns 0 for it.
			final long[] sizes = new long[logFiles.size()];
			long totalSize = 0;
			for (int nFileIdx = 0; nFileIdx < sizes.length; nFileIdx++)
			{
				final String fileName = logFiles.get(nFileIdx);
				final File fileExistingLog = new File(logDir,fileName);
				sizes[nFileIdx] = fileExistingLog.length();
				totalSize += sizes[nFileIdx];
			}
			if (totalSize > m_maxTotalBytes)
			{
				final Set<String> deleted = new HashSet<String>();
				// Example: sizes 400, 300 and 500 with a limit of 1000 give a total of 1200. Index
				// 0 is deleted, the total drops to 800, and the loop stops.
				for (int nFileIdx = 0; ((nFileIdx < sizes.length) && (totalSize > m_maxTotalBytes)); nFileIdx++)
				{
					final String fileName = logFiles.get(nFileIdx);
					final File fileExistingLog = new File(logDir,fileName);
					final long thisFileLength = sizes[nFileIdx];
					final AvidLogFile.ILock logLock = AvidLogFile.getExclusiveLock(fileExistingLog);
					if (null != logLock)
					{
						// Only files whose lock was obtained are subtracted, so a locked file
						// leaves the total unchanged and the next file is tried.
						totalSize -= thisFileLength;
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
				logFiles.removeAll(deleted);
			}
		}
		return logFiles;
	}

}
