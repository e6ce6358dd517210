/*
 * Scans the local file system with an AntAdapter. Each search builds a new adapter with the
 * criteria's runtime base directory, its excludes and the includes that search needs, runs a scan,
 * and passes the results through the inherited filter. The tree-walking callbacks return empty
 * collections, because local scanning does not grow a pattern tree.
 */
package prisato.file;

import flux.file.FileActionException;
import flux.logging.Logger;

import prisato.dev.file.FileCriteriaDev;
import prisato.oss.ant.AntAdapter;
import prisato.variables.file.AbstractFileCriteria;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class LocalFileScanner extends AbstractFileScanner {
	
	
	public Set searchExistingFilesAndDirs() throws FileActionException {
		// This search uses getIncludePatterns, while the searches below use getIncludes.
		Adapter adapter = makeAdapter(fileCriteria.getIncludePatterns());
		adapter.scan();
		Set candidateFiles = adapter.getIncludes();
		
		candidateFiles = filter(candidateFiles);
		return candidateFiles;
	}

	public Set searchExistingTargetsFilesAndDirs(Set targetIncludes) throws FileActionException {	
		Adapter adapter = makeAdapter(targetIncludes);
		adapter.scanTargets();
		
		Set candidateFiles = adapter.getIncludedFiles();
		Set candidateDirectories = adapter.getIncludedDirectories();
		
		// Files and directories go into one set before filtering; the set from getIncludedFiles is
		// changed in place.
		candidateFiles.addAll(candidateDirectories);
		candidateFiles = filter(candidateFiles);		
		
		return candidateFiles;
	}
	
	public void searchExistingFilesAndDirsForDelete(Set includesResult, Set filtered) throws FileActionException {
		// For delete, it's very important to make the difference between files and non files.
		Adapter adapter = makeAdapter(fileCriteria.getIncludes());
		adapter.scan();
		
		// includesResult gets the files that pass the filter, and filtered gets the files that the
		// filter rejected, because removeAll takes the passing ones out of preFilter.
		Set preFilter = adapter.getIncludedFiles();
		includesResult.addAll(filter(preFilter));
		preFilter.removeAll(includesResult);
		filtered.addAll(preFilter);
	}
	
	public Set searchExistingDirs() throws FileActionException {
		Adapter adapter = makeAdapter(fileCriteria.getIncludes());
		adapter.scan();
		return filter(adapter.getIncludedDirectories());		
	}
	
	public Set searchExistingFiles() throws FileActionException {
		Adapter adapter = makeAdapter(fileCriteria.getIncludes());
		adapter.scan();
		Set retVal = null;
		try {
			retVal = filter(adapter.getIncludedFiles());
		} catch (FileActionException e) {
			// Rethrown with the criteria's lists of successful and unsuccessful files attached.
			throw new FileActionException(e, 
					((AbstractFileCriteria)fileCriteria).getSuccessfulFilesList(),
					((AbstractFileCriteria)fileCriteria).getUnsuccessfulFilesList());
		}
		return retVal;
	}
	
	protected Set listAllDirectoriesAndFiles(String token, String path) {
		return new HashSet();
	}

	protected Set evaluateToken(String token, boolean hasMoreTokens, String path) {
		return new HashSet();
	}

	protected List evaluateTokenAndAddChildren (TreeNode aCurrentNode, String token, boolean hasMoreTokens){
		return new ArrayList();
	}
	
	public Set searchExcludedFilesAndDirs() throws FileActionException {
		Adapter adapter = makeAdapter(fileCriteria.getIncludes());
		adapter.scan();
		// The TreeSet sorts the excluded directories and files together, so their elements must be
		// comparable with each other.
		Set set = new TreeSet();
		set.addAll(adapter.getExcludedDirectories());
		set.addAll(adapter.getExcludedFiles());
		return set;
	}
	
	private final Adapter makeAdapter(Set includes) throws FileActionException{
		Adapter adapter = new AntAdapter(fileCriteria.getFileSystem(),log);
		adapter.setBaseDir(fileCriteria.getBaseDirectoryForRuntime());
		adapter.addExcludes(fileCriteria.getExcludes());
		adapter.addIncludes(includes);
		return adapter;
	}

	public LocalFileScanner(FileCriteriaDev aFileCriteria, Logger log) {
		super(aFileCriteria,log);
	}
	
	protected Set listDirectories(String path){
		return new HashSet();
	}
}
