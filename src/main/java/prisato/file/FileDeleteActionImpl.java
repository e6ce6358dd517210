/*
 * Deletes the files and directories that each file criteria matches. Criteria come from
 * "SIMPLE_FILE_SOURCES" or, when that is empty, from the inherited set stored under "FILE_DELETE".
 * They are sorted before deleting, and each criteria's error count, success maps and audit text
 * are gathered. The audit text is read before the criteria's audit info is cleared. A nonzero
 * total error count raises a FileActionException after auditing; otherwise the successful files
 * are returned.
 */
package prisato.file;

import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileActionResult;
import flux.file.FileDeleteAction;

import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.audittrail.AuditTrailConstants;
import prisato.dev.file.FileCriteriaDev;
import prisato.util.FileCriteriaSortingUtility;
import prisato.variables.file.AbstractFileCriteria;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deletes the file(s) from the file action list
 *
 */

public class FileDeleteActionImpl extends SingleFileParameterImpl implements FileDeleteAction {
	
	private static Class fileActionResultClass;
	
	public FileDeleteActionImpl() {
		super();
	}

	public FileDeleteActionImpl(
		FlowChartImpl fc,
		String name) {
		// FILE_DELETE names the variable holding the delete criteria.
		super(fc, name, "FILE_DELETE");
	}

	public Object execute(FlowContext flowContext) throws Exception {
		// An empty simple set means the criteria were configured through FILE_DELETE.
		Set fileSet = makeFileCriteriaFromSimple("SIMPLE_FILE_SOURCES");
		
		if (fileSet.size()==0)
			fileSet = super.get();
		
		List sortedCriterias = FileCriteriaSortingUtility.sortSingleMatchingCriterias(fileSet);
		
		// Sum of the error counts returned by each delete call.
		long errorCount = 0;
		StringBuffer sb = new StringBuffer();
		Map successfulFiles = new HashMap();
		Map unsuccessfulFiles = new HashMap();
		for(Iterator it=sortedCriterias.iterator();it.hasNext();){
			FileCriteriaDev files = (FileCriteriaDev) it.next();
			// delete returns the number of failures for this criteria.
			errorCount+=files.delete(flowContext);
			successfulFiles.putAll(((AbstractFileCriteria) files).getSuccessfulFilesList());
			unsuccessfulFiles.putAll(((AbstractFileCriteria) files).getUnsuccessfulFilesList());
			// Deleted files and directories are both audited as SUCCESSFUL before
			// clearAuditTrailInfo resets them.
			addNameValuePair(sb, AuditTrailConstants.SUCCESSFUL, ((AbstractFileCriteria) files).getDeletedFiles());
			addNameValuePair(sb, AuditTrailConstants.SUCCESSFUL, ((AbstractFileCriteria) files).getDeletedDirectories());
			((AbstractFileCriteria) files).clearAuditTrailInfo();
			
		}
		// Written before the error check, so a failed run is still audited.
		audit(flowContext, sb.toString());
        if (errorCount!=0)
            throw new FileActionException(ActionError.makeFileActionError(getName(), errorCount), successfulFiles, unsuccessfulFiles);

        return getResult(successfulFiles);
	}
	
	private final FileActionResult getResult(Map successfulSourceFiles) {
		FileActionResult result = new FileActionResult();
		result.url_strings = successfulSourceFiles;
		return result;
	}
	
	/**
	 * Resolves FileActionResult on first call and caches it.
	 */
	public Class getResultInfo() {
		return fileActionResultClass != null
		? fileActionResultClass
		: (fileActionResultClass = classForName("flux.file.FileActionResult"));
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
