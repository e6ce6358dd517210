/*
 * Copies files for a list of source/target criteria pairs and reports the outcome. Pairs come from
 * the simple file criteria or, when there are none, from the "FILE_COPY" variable, and are sorted
 * source first before copying. Each source criteria copies to its target and collects successful
 * files, unsuccessful files and audit text. That text must be read before the criteria's audit
 * info is cleared. After the audit is written, any failure raises a FileActionException; otherwise
 * the cached transfer info for this run is dropped and the successful-file map is returned.
 */
package prisato.file;

import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileActionResult;
import flux.file.FileCopyAction;
import flux.file.Renamer;

import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.audittrail.AuditTrailConstants;
import prisato.dev.file.FileCriteriaDev;
import prisato.logging.messages.action.FileCopyMessages;
import prisato.util.FileCriteriaSortingUtility;
import prisato.variables.file.AbstractFileCriteria;
import prisato.variables.file.AbstractFilePair;
import prisato.variables.file.File_Copy;
import prisato.variables.file.File_Crit_Pr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FileCopyActionImpl extends AbstractDoubleFileCriteria
		implements FileCopyAction {
	/**
	 * Holds the FileActionResult class once getResultInfo has first looked it up, so later calls
	 * skip Class.forName.
	 */
	private static Class fileActionResultClass;
    /**
	 *	Copies the source files of every matching criteria pair to their targets.
	 *  The simple file criteria pairs are used if there are any, otherwise the
	 *  pairs stored in "FILE_COPY". Failed copies are reported in a
	 *  FileActionException; on success the cached file transfer information of
	 *  this run is cleared.
	 */
	public Object execute(FlowContext flowContext) throws Exception {
		AbstractFilePair variable = getVariable();
		List filePairList = makeSimpleFileCriteriaPairList();
		
		// An empty simple list means the action was set up through the FILE_COPY variable instead.
		if (filePairList.size()==0)
			filePairList = variable.pairs;
		
		FileCriteriaSortingUtility.sortMatchingCriteriaPairsSourceFirst(filePairList);
		// copyTo returns the files that failed to copy. A TreeSet sorts them and drops duplicates
		// across pairs, so result.size() counts distinct failures.
		Set result = new TreeSet();
		StringBuffer sb = new StringBuffer();
		// These maps are merged with putAll, so a file reported by a later pair replaces the entry
		// from an earlier one.
		Map successfulFiles = new HashMap();
		Map unsuccessfulFiles = new HashMap();
		
		for (Iterator iterator = filePairList.iterator(); iterator.hasNext();) {
			File_Crit_Pr pair = (File_Crit_Pr) iterator.next();
			FileCriteriaDev source =  pair.getSourceAsDev();
			FileCriteriaDev target =  pair.getTargetAsDev();
			Renamer renamer = pair.getRenamerAsDev();
			boolean preserveDirectoryStructure = pair.getPreserveDirectoryStructure();
			result.addAll(((AbstractFileCriteria) source).copyTo(target, preserveDirectoryStructure, renamer,flowContext,false));
			successfulFiles.putAll(((AbstractFileCriteria) source).getSuccessfulFilesList());
			unsuccessfulFiles.putAll(((AbstractFileCriteria) source).getUnsuccessfulFilesList());
			// The audit lists are read here because clearAuditTrailInfo empties them right after.
			// Clearing keeps a reused criteria from reporting this run's files again.
			addNameValuePair(sb, AuditTrailConstants.SUCCESSFUL, ((AbstractFileCriteria) source).getSuccessfulFiles());
			addNameValuePair(sb, AuditTrailConstants.UNSUCCESSFUL, ((AbstractFileCriteria) source).getUnsuccessfulFiles());
			((AbstractFileCriteria) source).clearAuditTrailInfo();
		}
		// The audit is written before the failure check, so failed runs are audited too.
		audit(flowContext, sb.toString());
        if (result.size()>0) {
			FileCopyMessages.failedFiles(flowContext.getLogger(), this.getClass(), result);
			throw new FileActionException(ActionError.makeFileActionError(getName(), result.size()), successfulFiles, unsuccessfulFiles);
        }

		// This needs a FlowContextImpl; the cache is only cleared when every copy succeeded.
		CachedFileTransferMonitor cachedFileTransferMonitor = ((prisato.FlowContextImpl)flowContext).getMaster().getFileTransferMonitor();
		if (cachedFileTransferMonitor != null) {
			// The cache is keyed by the ready pk of the executor's assigned entry, boxed as a
			// Long.
			cachedFileTransferMonitor.clearFileTransferInfoFromCache(new Long(((prisato.FlowContextImpl) flowContext).getFlowChartExecutor().getAssigned().getReadyPk()));
		}
		return getResult(successfulFiles);
	}
	

	/**
	 * The successful-file map becomes the result's url_strings.
	 */
	private final FileActionResult getResult(Map successfulFiles) {
		FileActionResult result = new FileActionResult();
		result.url_strings = successfulFiles;
		return result;
	}
	
    /**
     * Adds FILE_COPY to the names hidden by the superclass.
     */
    public Set getHiddenVariableNames() {
	    Set set = super.getHiddenVariableNames();
		set.add("FILE_COPY");
		return set;
    }
    
    
    /**
     * On first access a new File_Copy is stored under FILE_COPY, so later calls and setVariable
     * work on the same stored object.
     */
    protected AbstractFilePair getVariable() {
		if (!getVariableManager().contains("FILE_COPY"))
			getVariableManager().put("FILE_COPY", new File_Copy());
		return (File_Copy) getVariableManager().get("FILE_COPY");

	}	

	protected void setVariable(AbstractFilePair variable) {
		getVariableManager().put("FILE_COPY", variable);
	}



	/**
	 * The class is looked up only while the cached field is still null.
	 */
	public Class getResultInfo() {
		return fileActionResultClass != null
		? fileActionResultClass
		: (fileActionResultClass = classForName("flux.file.FileActionResult"));
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
	 * catch.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	public FileCopyActionImpl() {
		super();
	}

	/**
	 * Builds the action inside a flow chart under the given name.
	 */
	public FileCopyActionImpl(
		FlowChartImpl fc,
		String name) {
		super(fc, name);
	}
}
