package prisato.file;

import flux.file.FileExistTrigger;

import prisato.FlowChartImpl;

/**
 *
 * This trigger fires when files that match its file criteria exist,
 * regardless of their last modified time.
 * 
 */
public class FileExistTriggerImpl extends AbstractFileStableTrigger implements FileExistTrigger{
	
	// does not calculate anything so return false;
	protected boolean isMaxTimeStampZero(long maxTimeStamp){
		// Never reports a zero time stamp.
		return false;
	}
	
	// Always return true to make it trigger fc in spite of the last modified time
	protected boolean isLastModifiedGreaterThanFcTimeStamp(long lastModifiedTime, long fcTimeStamp){
		// Every matching file counts as newer, so modification time never prevents firing.
		return true;
	}
	
	/**
	 * Default constructor.
	 */
	public FileExistTriggerImpl(){
		// Uses a new FlowChartImpl and a fixed name.
		super(new FlowChartImpl(), "File Exist Trigger", "FILE_EXIST");
	}

	public FileExistTriggerImpl(
		FlowChartImpl fc,
		String name) {
		super(fc, name, "FILE_EXIST");
	}
}
