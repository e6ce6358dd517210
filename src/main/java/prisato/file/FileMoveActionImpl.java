/*
 * Moves files for each configured source/target criteria pair by calling copyTo on the source
 * criteria and collecting per-file successes and failures. It writes one audit entry, then either
 * returns the successes or throws with both maps. Pair settings live in a hidden File_Move
 * variable that getVariable creates on first use.
 */
package prisato.file;

import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileActionResult;
import flux.file.FileMoveAction;
import flux.file.Renamer;
import flux.logging.Logger;

import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.audittrail.AuditTrailConstants;
import prisato.dev.file.FileCriteriaDev;
import prisato.logging.messages.action.FileCopyMessages;
import prisato.util.FileCriteriaSortingUtility;
import prisato.variables.file.AbstractFileCriteria;
import prisato.variables.file.AbstractFilePair;
import prisato.variables.file.File_Crit_Pr;
import prisato.variables.file.File_Move;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileMoveActionImpl extends AbstractDoubleFileCriteria implements FileMoveAction {

	private static final String MOVE_ACTION_VARIABLE = "MOVE_ACTION_VARIABLE";
	
	/**
	 * @see flux.Callable#execute(flux.FlowContext)
	 */
	public Object execute(FlowContext flowContext) throws Exception {

		AbstractFilePair variable = this.getVariable();
		Set sourceFiles = null;
		boolean targetAndSourceDirectoryEqual = false;

		// Pairs set up directly on this action take priority; only when there are none does the
		// action fall back to the pairs stored in its hidden variable.
		List filePairList = makeSimpleFileCriteriaPairList();
		if (filePairList.size() == 0) filePairList = variable.pairs;
		FileCriteriaSortingUtility.sortMatchingCriteriaPairsSourceFirst(filePairList);

		long failedCounter = 0L;
		Logger log = flowContext.getLogger();

		// for auditTrail
		StringBuffer sb = new StringBuffer();

		// for file action result
		Map successfulFiles = new HashMap();
		Map unsuccessfulFiles = new HashMap();

		Iterator iterator = filePairList.iterator();
		while(iterator.hasNext()) {
			File_Crit_Pr pair = (File_Crit_Pr)iterator.next();
			
			FileCriteriaDev source = pair.getSourceAsDev();
			FileCriteriaDev target = pair.getTargetAsDev();
            Renamer renamer = pair.getRenamerAsDev();

			boolean preserveDirectoryStructure = pair.getPreserveDirectoryStructure();
			// The last argument is true only for the final pair, because iterator.hasNext() is
			// read after this pair was taken.
			Set resultSet = ((AbstractFileCriteria) source).copyTo(target, 
					preserveDirectoryStructure,
					renamer, 
					flowContext, 
					true,
					iterator.hasNext() == false);
			successfulFiles.putAll(((AbstractFileCriteria) source).getSuccessfulFilesList());
			unsuccessfulFiles.putAll(((AbstractFileCriteria) source).getUnsuccessfulFilesList());

			// Each entry in the returned set is a failed file, so the counter totals failures over
			// all pairs; 2 failures in the first pair and 1 in the second give 3.
			failedCounter += resultSet.size();
			FileCriteriaDev clonedSource = (FileCriteriaDev)source.clone();
			FileCopyMessages.failedFiles(log, getClass(), resultSet);

			Iterator iter = resultSet.iterator();
			while(iter.hasNext())
			{
				String failed = (String) iter.next();
				clonedSource.exclude(failed);
			}

			// The source's successful and unsuccessful lists go into the audit text and are then
			// cleared; they were already copied into the result maps above.
			addNameValuePair(sb,
					AuditTrailConstants.SUCCESSFUL,
					((AbstractFileCriteria) source).getSuccessfulFiles());
			addNameValuePair(sb,
					AuditTrailConstants.UNSUCCESSFUL,
					((AbstractFileCriteria) source).getUnsuccessfulFiles());

			((AbstractFileCriteria) source).clearAuditTrailInfo();
	
		}

		audit(flowContext, sb.toString());

		// Any failure fails the whole action even if other files moved. The exception carries the
		// failure count and both maps.
		if(failedCounter > 0)
			throw new FileActionException(ActionError.makeFileActionError(getName(), failedCounter),
					successfulFiles, unsuccessfulFiles);

		return getResult(successfulFiles);

	}
	
	private final FileActionResult getResult(Map successfulFiles) {
		FileActionResult result = new FileActionResult();
		result.url_strings = successfulFiles;
		
		return result;
	}

	public Set getHiddenVariableNames() {
		Set set = super.getHiddenVariableNames();
		set.add(MOVE_ACTION_VARIABLE);
		return set;
	}

	/**
	 * Creates and stores a File_Move on first request, so later calls return that same object
	 * until setVariable replaces it.
	 */
	protected AbstractFilePair getVariable() {
		if (!this.getVariableManager().contains(MOVE_ACTION_VARIABLE))
			this.getVariableManager().put(MOVE_ACTION_VARIABLE, new File_Move());
		
		return (AbstractFilePair) this.getVariableManager().get(MOVE_ACTION_VARIABLE);
	}
	
	protected void setVariable(AbstractFilePair variable) {
		this.getVariableManager().put(MOVE_ACTION_VARIABLE, variable);
	}
	
	private static Class fileActionResultClass;

	public Class getResultInfo() {
		// The class is looked up once and kept in a static field; classForName turns a missing
		// class into NoClassDefFoundError.
		return fileActionResultClass != null ? fileActionResultClass : (fileActionResultClass = classForName("flux.file.FileActionResult"));
	}

	static Class classForName(String arg) { try { return Class.forName(arg); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
	
	
	public FileMoveActionImpl() {
		// empty construction for reflection and
	}

	public FileMoveActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}
	
	
}
