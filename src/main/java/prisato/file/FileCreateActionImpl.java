/*
 * Creates the target files and directories of each file criteria. Targets come from
 * "SIMPLE_FILE_SOURCES" or, when that is empty, from the inherited single criteria set. They are
 * sorted, then each one creates its files using the overwrite flag of the "FILE_CREATE" variable.
 * Error counts, success maps and audit text are gathered from each target. After auditing, a
 * nonzero error count raises a FileActionException; otherwise a FileActionResult with the
 * successful files is returned.
 */
package prisato.file;

import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileActionResult;
import flux.file.FileCreateAction;

import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.audittrail.AuditTrailConstants;
import prisato.dev.file.FileCriteriaDev;
import prisato.util.FileCriteriaSortingUtility;
import prisato.variables.file.AbstractFileCriteria;
import prisato.variables.file.File_Create;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the files and directories given as targets.
 * If truncate is enabled, existing files are overwritten.
 *
 */
public class FileCreateActionImpl extends SingleFileParameterImpl implements FileCreateAction {
	private static Class fileActionResultClass;
	
	/**
	 * Passed to the superclass as the variable name for the target list; the truncate flag is kept
	 * separately under FILE_CREATE.
	 */
	private static final String CREATE_ACTION_VARIABLE  = "FILE_TARGETS_LIST";
	
	public FileCreateActionImpl() {
		super();
	}
	
	public FileCreateActionImpl(
		FlowChartImpl fc,
		String name){
		super(fc,name,CREATE_ACTION_VARIABLE);
	}
	
	public Object execute(FlowContext flowContext) throws Exception {
		Set targetFileCriterias = makeFileCriteriaFromSimple("SIMPLE_FILE_SOURCES");
		// Read once, so the same overwrite flag applies to every target in this run.
		File_Create variable = getVariable();
		
		if (targetFileCriterias.size()==0)
			targetFileCriterias = super.get();
		
		List sortedCriterias = FileCriteriaSortingUtility.sortSingleMatchingCriterias(targetFileCriterias);
		StringBuffer sb = new StringBuffer();
		// Sum of the error counts returned by each create call; a long, matching the error
		// parameter of makeFileActionError.
		long errorCount = 0;
		Map successfulFiles = new HashMap();
		Map unsuccessfulFiles = new HashMap();

		for(Iterator iterator = sortedCriterias.iterator();iterator.hasNext();){
			FileCriteriaDev target = (FileCriteriaDev)iterator.next();
			// create returns how many items failed, for example 0 + 2 + 1 = 3 over three targets.
			errorCount+=target.create(flowContext, variable.overwrite);
			successfulFiles.putAll(((AbstractFileCriteria) target).getSuccessfulFilesList());
			unsuccessfulFiles.putAll(((AbstractFileCriteria) target).getUnsuccessfulFilesList());
			// Created files and created directories are both logged under SUCCESSFUL, read before
			// the audit info is cleared.
			addNameValuePair(sb, AuditTrailConstants.SUCCESSFUL, ((AbstractFileCriteria) target).getCreatedFiles());
			addNameValuePair(sb, AuditTrailConstants.SUCCESSFUL, ((AbstractFileCriteria) target).getCreatedDirectories());
			((AbstractFileCriteria) target).clearAuditTrailInfo();
			
		}
		audit(flowContext, sb.toString());
		// Any failure throws after the audit is written, carrying both maps.
		if (errorCount != 0)
			throw new FileActionException(ActionError.makeFileActionError(
				getName(),
				errorCount), successfulFiles, unsuccessfulFiles);
		return getResult(successfulFiles);
	}
	
	private final FileActionResult getResult(Map successfulSourceFiles) {
		FileActionResult result = new FileActionResult();
		result.url_strings = successfulSourceFiles;
		return result;
	}
	
	/**
	 * Returns false-by-default state from a fresh File_Create when nothing is stored yet.
	 */
	public boolean getTruncate(){
		return getVariable().overwrite;
	}
	
	/**
	 * getVariable may return an unstored default, so putVariable is needed to keep the change.
	 */
	public void setTruncate(boolean overwrite){
		File_Create variable = getVariable();
		variable.overwrite = overwrite;
		putVariable(variable);
	}
	
	/**
	 * Unlike a lazy store, a missing FILE_CREATE yields a new object that is not saved.
	 */
	private final File_Create getVariable() {
		File_Create variable = (File_Create)getVariableManager().get("FILE_CREATE");
		if (variable == null)
			return new File_Create();
		return variable;
	}
	
	private final void putVariable(File_Create variable) {
		getVariableManager().put("FILE_CREATE", variable);
	}

	/**
	 * The class is resolved on first call and cached in the static field.
	 */
	public Class getResultInfo() {
		return fileActionResultClass != null
		? fileActionResultClass
		: (fileActionResultClass = classForName("flux.file.FileActionResult"));
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
