/*
 * Finds FTP files that match a file criteria's patterns. It builds a pattern tree through the
 * inherited growFileTree, walks it with a FileLumberjack and filters the collected files. The tree
 * is grown through the token callbacks below: evaluateToken lists matching directories for the
 * middle parts of a pattern and matching entries for the last part, using the criteria host's FTP
 * client. Results are added to the inherited retrieved_files field, so they build up across calls
 * on the same scanner.
 */
package prisato.file;

import flux.file.FileActionException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.dev.file.FileCriteriaDev;
import prisato.logging.messages.action.FileTriggerMessages;
import prisato.util.RegularExpressionEvaluator;
import prisato.variables.file.Ftp_Host;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FtpFileScanner extends AbstractFileScanner {
	
	private Ftp_Host host;
	
	public Set searchExistingFilesAndDirs() throws FileActionException {
		// The walk's files are stored back on the tree wrapper, and that wrapper is returned as
		// the only element of a new set.
		TreeRootAndIncludePatterns treeRootAndIncludePatterns = growFileTree(fileCriteria.getIncludePatterns());
		FileLumberjack paul = new FileLumberjack(treeRootAndIncludePatterns.getRoot());
		paul.walkTree();
				
		retrieved_files.addAll(paul.getFiles());
		retrieved_files = filter(retrieved_files);
		
		if(log != null){
			FileTriggerMessages.foundFtpFiles(log, retrieved_files);	
		}
		
		treeRootAndIncludePatterns.setHostFiles(retrieved_files);
		Set tRAIP = new HashSet();
		tRAIP.add(treeRootAndIncludePatterns);
		return tRAIP;
	}
	
	
	public Set searchExistingTargetsFilesAndDirs(Set targetIncludes) throws FileActionException {
		// An empty target set gets "**" added; this changes the caller's set.
		if (targetIncludes.size() == 0) {
			targetIncludes.add("**");
		}
		
		TreeRootAndIncludePatterns traip = growFileTree(targetIncludes);
		FileLumberjack paul = new FileLumberjack(traip.getRoot());
		paul.walkTree();		
		retrieved_files.addAll(paul.getFiles());		
		retrieved_files = filter(retrieved_files);

		if(log != null){
			FileTriggerMessages.foundFtpFiles(log, retrieved_files);	
		}
		
		return retrieved_files;
	}
	
	
	/**
	 * includesResult receives the wrapper set built by searchExistingFilesAndDirs, and filtered
	 * receives the filter applied to it.
	 */
	public void searchExistingFilesAndDirsForDelete(Set includesResult, Set filtered) throws FileActionException {
		includesResult.addAll(searchExistingFilesAndDirs());
		filtered.addAll(filter(includesResult));
	}
	
	
	public Set searchExcludedFilesAndDirs() throws FileActionException {
		Map excludedFiles = new HashMap();
		// The exclude patterns are used as the tree's patterns, so this walk collects the entries
		// that those patterns match.
		TreeRootAndIncludePatterns traip = growFileTree(fileCriteria.getExcludes());
		FileLumberjack paul = new FileLumberjack(traip.getRoot());
		paul.walkTree();
		Set excludes = new HashSet(paul.getFiles());
		return filter(excludes);
	}
	
	public FtpFileScanner(FileCriteriaDev aFileCriteria, Ftp_Host aHost, Logger log) {
		super(aFileCriteria, log);
		host = aHost;
	}


	protected Set evaluateToken(String token, boolean hasMoreTokens, String path) throws FileActionException {
		// "path" is passed to listMatchingDirectories() so that subdirectories are not looked up in the home directory of the FTP user
		
		FtpClientAdapter client = null;
		try {
			// If no client can be obtained, a warning is logged and an empty set is returned, so
			// that branch of the tree yields no matches.
			client = ((Ftp_Host)fileCriteria.getHost()).getFtpClient();
		} catch(FileActionException fae){
			log.log(Level.WARNING,ErrorMessages.makeCouldNotInstantiateAnFtpClient(),fae);
			return new HashSet();

		}
		// A token that has more tokens after it must name directories; the last token is matched
		// as a regular expression against the entries listed in path.
		if (hasMoreTokens){
			return client.listMatchingDirectories(token,fileCriteria.getFileSystem(),path);
		} else {
			RegularExpressionEvaluator analyst = new RegularExpressionEvaluator(token);
			Set results = new HashSet();
			results.addAll(client.listCurrentDirectory(analyst,path, fileCriteria.getFileSystem()));
			return results;
		} 
	}
	
	protected Set listAllDirectoriesAndFiles(String token, String path) {
		try{
			FtpClientAdapter client = ((Ftp_Host)fileCriteria.getHost()).getFtpClient();
			return client.listAllFilesAndDirectories(token, path, fileCriteria.getFileSystem());
		} catch(FileActionException fae){
			// Failures are logged as severe and give an empty set, so the scan goes on without
			// these entries.
			log.log(Level.SEVERE,ErrorMessages.makeUnableToListFilesAndDirectories(FileCriteriaHelper.appendSlash(path,"/") + token),fae);
			return new HashSet();
		}
	}
	
	protected Set listDirectories(String path){
		FtpClientAdapter client = null;
		try {
			client = ((Ftp_Host)fileCriteria.getHost()).getFtpClient();
			return client.listDirectories(path, fileCriteria.getFileSystem());
		} catch(FileActionException fae){
			log.log(Level.SEVERE,ErrorMessages.makeUnableToListDirectory(path),fae);
			return new HashSet();
		}
	}
}
