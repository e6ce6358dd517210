/*
 * File-modified trigger built on AbstractFileStableTrigger under the type string "FILE_MODIFIED".
 * It supplies two comparison hooks: a zero-timestamp check and a strictly-newer check.
 */
package prisato.file;

import flux.file.FileModifiedTrigger;

import prisato.FlowChartImpl;

public class FileModifiedTriggerImpl extends AbstractFileStableTrigger implements FileModifiedTrigger{

	protected boolean isMaxTimeStampZero(long maxTimeStamp){
		return (maxTimeStamp == 0);
	}

	protected boolean isLastModifiedGreaterThanFcTimeStamp(long lastModified, long fc_time_stamp){
		return (lastModified > fc_time_stamp);
	}

	public FileModifiedTriggerImpl() {
	// empty construction for reflection and
	}

	public FileModifiedTriggerImpl(FlowChartImpl fc, String name) {
		super(fc, name, "FILE_MODIFIED");
	}

	
	
}
