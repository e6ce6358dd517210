package com.dratetro.workgroup.diagnostics.logging;

import java.io.File;
import java.util.List;

/**
 * Both the list passed in and the list returned hold file names as strings.
 */
public interface ILogPurgeStrategy {

	/**
	 * Check the supplied log file and return a list of over-written files (if any)
	 * @param logFile
	 * @param overWrittenFiles a List<String> of the files that have been over-written
	 */
	public List<String> purge(File logFile, List<String> overWrittenFiles);
}
