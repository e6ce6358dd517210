/*
 * Fires when none of the configured file criteria currently match anything. Each poll searches the
 * criteria in order and stops at the first one that finds files. If nothing was found, the trigger
 * returns an empty result; otherwise it throws NotTriggeredException. A POLLED_ONCE marker in the
 * variable manager limits auditing to the first blocked poll of each waiting period.
 */
package prisato.file;

import flux.EngineException;
import flux.FlowContext;
import flux.dev.NotTriggeredException;
import flux.file.FileNotExistTrigger;
import flux.file.FileTrigger;
import flux.logging.Logger;

import prisato.FlowChartImpl;
import prisato.audittrail.AuditTrailConstants;
import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.FileSystemDev;
import prisato.dev.file.HostFile;
import prisato.logging.messages.action.FileTriggerMessages;
import prisato.variables.file.AbstractFileCriteria;
import prisato.variables.file.AbstractNetworkHost;
import prisato.variables.file.File_Pattern;
import prisato.variables.file.File_T;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class FileNotExistTriggerImpl extends AbstractFileTriggerImpl implements FileNotExistTrigger {
	/**
	 * @see flux.Callable#execute(flux.FlowContext)
	 */
	public Object execute(FlowContext flowContext) throws Exception {
		File_T variable = this.getVariable();
		Set filesSet = variable.files;
		boolean fire = true;
		Logger log = flowContext.getLogger();
		StringBuffer sb = new StringBuffer();
		Set allSearchedFiles = new TreeSet();
		// The loop condition tests fire, so scanning stops as soon as one criteria finds a file;
		// later criteria are neither searched nor audited on that poll.
		for(Iterator iterator = filesSet.iterator(); 
				fire && iterator.hasNext();) {
			FileCriteriaDev file = (FileCriteriaDev) iterator.next();
			((AbstractFileCriteria)file).setLogger(log);
			FileSystemDev host = (FileSystemDev) file.getHost();
			host.setup(flowContext);
			Set foundFiles = file.searchExistingFilesAndDirs();
			Set searchedFiles = new HashSet();
            boolean minimumNumberFound = true;
			boolean setIsIncludePatterns = true;
			TreeRootAndIncludePatterns myTreeRootAndIncludePatterns = null;
			// Search results may mix File_Pattern entries, whose matching files are collected;
			// plain String entries, which are added as they are; and a TreeRootAndIncludePatterns
			// entry. The first such entry ends the scan, and its host files replace whatever was
			// gathered.
			for (Iterator includeIterator = foundFiles.iterator(); includeIterator.hasNext() && setIsIncludePatterns;) {
				
				 Object myObject = includeIterator.next();
				 if(myObject instanceof File_Pattern)
				 {
	                File_Pattern myFilePattern           = (File_Pattern)myObject;
					if(!myFilePattern.hasMetMinimumLimit())
	                    minimumNumberFound = false;
					searchedFiles.addAll(myFilePattern.getMatchingFiles());
				 }
				 else if(myObject instanceof String)
				 {	
					searchedFiles.add(myObject);					 
				 }
				 else
			     {
					myTreeRootAndIncludePatterns = (TreeRootAndIncludePatterns)myObject;
					setIsIncludePatterns = false;
			     }	
			}
			
		    if(!setIsIncludePatterns)
		    {
		    	 searchedFiles = myTreeRootAndIncludePatterns.getHostFiles();
		    	Set extractedIncludePatterns = myTreeRootAndIncludePatterns.getIncludePatterns(); 
		    	Iterator extractedIncludeIterator = extractedIncludePatterns.iterator();
		    	while(extractedIncludeIterator.hasNext()) {
		    		File_Pattern myExtractedFilePattern = (File_Pattern)extractedIncludeIterator.next();
		    		if(!myExtractedFilePattern.hasMetMinimumLimit())
	                    minimumNumberFound = false;
		    	}	
		    }	
			// One criteria with any found file is enough to block firing.
			if(searchedFiles.size() > 0){
					allSearchedFiles.addAll(searchedFiles);
					fire = false;
			}
			
			// For network hosts, each found entry is cast to HostFile and only its path is
			// audited; otherwise the found set is logged and audited as it is.
			if ( host instanceof AbstractNetworkHost ) {
				Set names = new HashSet();
				for (Iterator namesIter = searchedFiles.iterator(); namesIter.hasNext();) {
					HostFile file2 = (HostFile) namesIter.next();
					names.add(file2.getPath());
				}
				addNameValuePair(sb, AuditTrailConstants.FILESFOUND, names);
			}
			else {
				FileTriggerMessages.foundFiles(log, getClass(), searchedFiles);
				addNameValuePair(sb, AuditTrailConstants.FILESFOUND, searchedFiles);
			}
		}

		// Firing returns empty match lists, since no file exists to report. It also removes
		// POLLED_ONCE so the next waiting period audits its first poll again.
		if(fire) {
			FileTrigger.File_Res result = new FileTrigger.File_Res();
			result.url_string_matches = new ArrayList();
			result.fileinfo_matches = new ArrayList();
			audit(flowContext, sb.toString());
			this.getVariableManager().remove("POLLED_ONCE");
			return result;

		}

		// The marker is set on the first blocked poll, so repeated blocked polls add no audit
		// entries until the trigger fires and clears it.
		if (this.getVariableManager().get("POLLED_ONCE") == null) {
			audit(flowContext, sb.toString());
			this.getVariableManager().put("POLLED_ONCE", "POLLED_ONCE");
		}
		throw new NotTriggeredException();
	}

	/**
	 * The next poll time is the polling delay applied to relativeTo; an EngineException from the
	 * time expression yields null instead of being thrown.
	 */
	protected Date calculatePollingDate(Date relativeTo) {
		try {
			return getHelper().applyTimeExpression(relativeTo, this.getPollingDelay(), null, null);
		} catch (EngineException e) {
			return null;
		}
	}

	protected File_T getNewVariableInstance() {
		return new File_T();
	}

	public FileNotExistTriggerImpl() {
		// empty construction for reflection and
	}

	public FileNotExistTriggerImpl(FlowChartImpl fc, String name) {
		super(fc, name, "FILE_NOT_EXIST");
	}

}
