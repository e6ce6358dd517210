/*
 * Cuts the list down to its last nCount entries by deleting files from the front, then returns the
 * same list minus the deleted names. A count of zero or less disables it.
 */
package com.dratetro.workgroup.diagnostics.logging;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaxFileCountLogPurgeStrategy implements ILogPurgeStrategy
{

	private final int m_nCount;

	public MaxFileCountLogPurgeStrategy(final int nCount)
	{
		m_nCount = nCount;
	}


	public List<String> purge(final File logDir, final List<String> logFiles)
	{
		if (m_nCount > 0)
		{
			final Set<String> deleted = new HashSet<String>();
			// The list shrinks only after the loop, so the bound stays fixed. Example: 12 names
			// with a count of 10 try indices 0 and 1. Locked files are skipped, which can leave
			// the list above the limit.
			for (int nFileIdx = 0; nFileIdx < (logFiles.size() - m_nCount); nFileIdx++)
			{
				final String fileName = logFiles.get(nFileIdx);
				final File fileExistingLog = new File(logDir,fileName);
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
			logFiles.removeAll(deleted);
		}
		return logFiles;
	}

}
