package prisato.variables.file;

import flux.EngineException;
import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileInfo;
import flux.file.Host;
import flux.file.Renamer;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ActionError;
import prisato.StringUtil;
import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.FileSystemDev;
import prisato.dev.file.HostDev;
import prisato.dev.file.HostFile;
import prisato.file.FileCriteriaHelper;
import prisato.file.FileScanner;
import prisato.file.LocalFileScanner;
import prisato.file.TreeRootAndIncludePatterns;
import prisato.file.UncFile;
import prisato.file.streaming.input.FluxInputStream;
import prisato.logging.messages.action.FileCopyMessages;
import prisato.logging.messages.action.FileCreateMessages;
import prisato.logging.messages.action.FileMessages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * the basic API for a physical file system.
 */
public abstract class AbstractFileSystem implements FileSystemDev, Serializable, Cloneable {
	//Map of successful files
	protected Map successfulFilesList = new HashMap();
	//Map of failed files
	protected Map unsuccessfulFilesList = new HashMap();
	
	//The following are messages that get recorded in the audit trail
	private String successfulFiles = "";
	private String unsuccessfulFiles = "";
	private String createdFiles = "";
	private String createdDirectories = "";
	protected String deletedFiles = "";
	protected String deletedDirectories = "";
	
	// Getters
	public String getCreatedDirectories() {
		return this.createdDirectories;
	}
	public String getCreatedFiles() {
		return this.createdFiles;
	}
	public String getDeletedDirectories() {
		return this.deletedDirectories;
	}
	public String getDeletedFiles() {
		return this.deletedFiles;
	}
	public String getSuccessfulFiles() {
		return this.successfulFiles;
	}
	public Map getSuccessfulFilesList() {
		return this.successfulFilesList;
	}
	public String getUnsuccessfulFiles() {
		return this.unsuccessfulFiles;
	}
	public Map getUnsuccessfulFilesList() {
		return this.unsuccessfulFilesList;
	}
	
	//Setters
	public void setSuccessfulFilesList(Map successfulFilesList) {
		this.successfulFilesList = successfulFilesList;
	}
	public void setUnsuccessfulFilesList(Map unsuccessfulFilesList) {
		this.unsuccessfulFilesList = unsuccessfulFilesList;
	}
	
 	/**
 	 * Object.clone is shallow, so the clone shares both result maps with this object.
 	 */
 	public Object clone() throws CloneNotSupportedException {
 		return super.clone();
 	}
 	
 	/**
 	 * Appends one line per directory to the deleted-directories audit text.
 	 */
 	protected void addDeletedDirectoriesMessage(FileCriteriaDev crit, HostFile targetFile) throws FileActionException {
		this.deletedDirectories += 
			makeDeleteMessage(crit.getHost(), targetFile.getAbsolutePath());
	}
    /**
     * Makes the delete log message
     * @param targetHost
     * @param target
     * @return String Delete log message
     */
    protected String makeDeleteMessage(Host targetHost, String target) {
    	return "\nDeleted "+target+" on "+getHostName(targetHost);
    }
    
    /**
     * get the host name. For FTP, FTPS, SFTP and UNC host return the name of
     * the host.
     * @param host
     * @return the protocol and name of the host, or "Local"
     */
    private final String getHostName(Host host) {
    	// Checked in this order. Any other host type, including null, is reported as "Local".
    	if ( host instanceof Ftp_Host)
    		return "FTP: "+((Ftp_Host) host).getName();
    	if ( host instanceof Ftps_Host)
    		return "FTPS: "+((Ftps_Host) host).getName();
    	if ( host instanceof Sftp_Host)
    		return "SFTP: "+((Sftp_Host) host).getName();
    	if (host instanceof Unc_Host)
    		return "UNC: "+((Unc_Host)host).getName();
    	return "Local";
    }
    
	/**
	 * Appends one line per file to the deleted-files audit text.
	 */
	public void addDeletedFilesMessage(FileCriteriaDev crit, HostFile targetFile) throws FileActionException {
		this.deletedFiles += 
			makeDeleteMessage(crit.getHost(), targetFile.getAbsolutePath());
	}
	
	/**
	 * clear the audit trail
	 */
	public void clearAuditTrailInfo() {
		// Only the message strings are reset. The successful and unsuccessful maps keep their
		// entries.
		successfulFiles = "";
		unsuccessfulFiles = "";
		createdDirectories = "";
		createdFiles = "";
		deletedDirectories = "";
		deletedFiles = "";
	}
    
	/**
     * use this method on windows and unix type systems
     * @param target the target of the copy (destination)
     * @param flowContext the context from the action being called
     */
 	public Set copyTo(FileCriteriaDev source,
            FileCriteriaDev target,
            boolean preserveDirectoryStructure,
            Renamer renamer,
            FlowContext flowContext) throws FileActionException {
 		return copyTo(source, target, preserveDirectoryStructure, renamer,
 						flowContext, false);
 	}
 	
	/**
     * use this method on windows and unix type systems
     * @param target the target of the copy (destination)
     * @param flowContext the context from the action being called
     */
 	public Set copyTo(FileCriteriaDev source,
            FileCriteriaDev target,
            boolean preserveDirectoryStructure,
            Renamer renamer,
            FlowContext flowContext,
            boolean isMove) throws FileActionException {
 		return copyTo(source, target, preserveDirectoryStructure, renamer,
 						flowContext, isMove, false);
 	}
 	
 	/**
     * use this method on windows and unix type systems
     * <br>Copies a group of files from the source host and tranfers them
     * to the target host. The files are written to the locations defined
     * by the <b>Target</b> and <b>preserveDirectoryStructure</b> parameters
     * <p>
     * @param sources the source of the copy
     * @param targets the target of the copy (destination)
     * @param preserveDirectoryStructure Boolean parameter that controls whether
     * files should be put in the same directoryStructures as the source or
     * relocated to the destination
     * @param renamer an optional object that will rename target files
     * @param flowContext the context from the action being called
     * @param isMove if true then the action is a move, otherwise it's a copy
     * @param lastCriteria if true then this is the last criteria for the move action
     * @return Set of source files that could not be copied/moved to every target
     */
 	public Set copyTo(FileCriteriaDev sources,
            FileCriteriaDev targets,
            boolean preserveDirectoryStructure,
            Renamer renamer,
            FlowContext flowContext,
            boolean isMove, boolean lastCriteria) throws FileActionException
    {
	FileSystemDev targetHost;
	//*******************************************************************/
//	Search for all source files and materialize a File Set of
//	the sources
//*******************************************************************/
	targetHost = targets.getFileSystem();
	Logger log = flowContext.getLogger();
	// Tags the following setup messages as belonging to the source side.
	FileCopyMessages.setup(log, getClass(), "source");
	try {
		// Source and target systems are each set up before any search or copy. A setup failure
		// aborts the whole copy.
		setup(flowContext);
	} catch (Exception e) {
		throw new FileActionException(e, null, null);
	} 
	
	FileCopyMessages.setup(log, getClass(), "target");
	try {
		targetHost.setup(flowContext);
	} catch (Exception e) {
		throw new FileActionException(e, null, null);
	} 
	
	((AbstractFileCriteria)sources).setLogger(log);
	// Targets are generated from the source criteria. An entry ending in a slash, or a blank
	// entry, is completed per source file below, where the renamer is applied.
	Set targetFileSet = targets.generateTargetFiles("", 
			sources, targets,
			preserveDirectoryStructure, new Null_Renamer());
	log.fine(
		FileCopyMessages.targetFiles(targetFileSet));	
	log.fine(
		FileMessages.sourceBaseDirectory(sources.getBaseDirectory()));
	log.fine(FileMessages.sourceIncludes(sources.getIncludes()));

	Set sourceFileSet = new HashSet();
	// Network hosts return existing entries and excluded entries separately, so the excluded ones
	// are subtracted here. Local search results are used as returned.
	if (sources.getHost() instanceof AbstractNetworkHost) {
		//use this section of the code for FTP systems
		if (sources.getHost() instanceof Ftp_Host) {
			log.fine(FileMessages.sourceIssueCDCommandsMode(((Ftp_Host)sources.getHost()).isIssueCdCommandsMode()));
			log.fine(FileMessages.sourcePassiveMode(((Ftp_Host)sources.getHost()).isPassiveMode()));
		} // if (sources.getHost() instanceof Ftp_Host)
		// Both searches must produce equal objects for removeAll to drop matches.
		sourceFileSet.addAll(sources.searchExistingFilesAndDirs());
		sourceFileSet.removeAll(sources.searchExcludedFilesAndDirs());
	} // if (sources.getHost() instanceof AbstractNetworkHost)
	else {
		// Local entries are path strings, and the copy loop below casts them to String.
		sourceFileSet = sources.searchExistingFilesAndDirs();
	}
	log.fine(FileCopyMessages.sourceFiles(sourceFileSet));	
	/*------------------------------------------------------------------
	
	Expand the entries of the sourceFileSet (patterns, tree roots and
	  plain entries) into a flat set of files.

	 *------------------------------------------------------------------
	 */
	Set fixedSourceFileSet = new HashSet(sourceFileSet);
		
	
	Object genericSourceFile;
	Iterator fileSetIter = fixedSourceFileSet.iterator();
	// The expanded entries are collected in a separate set instead of
	// modifying the set that is being iterated.
	HashSet copyFileSet = new HashSet();
	
	//Pattern Matched Files need to be expanded
	while (fileSetIter.hasNext()) {
		
		genericSourceFile = fileSetIter.next();
		// Patterns expand to the names of their matching files, which are cast to String.
		if ( genericSourceFile instanceof File_Pattern ) {
			File_Pattern tempPattern = (File_Pattern)genericSourceFile;
			Iterator tempIterator = tempPattern.getMatchingFiles().iterator();
			while ( tempIterator.hasNext() ) {
				String tempString = (String)tempIterator.next();	
				copyFileSet.add(tempString);
			} // while we need to loop through the file patterns to add to the file set

		} // instanceof file pattern
		// Tree roots are expanded to their host files
		else if ( genericSourceFile instanceof TreeRootAndIncludePatterns) {
			TreeRootAndIncludePatterns trnip = 
				(TreeRootAndIncludePatterns) genericSourceFile;

			Iterator tempIterator = trnip.getHostFiles().iterator();
			while ( tempIterator.hasNext()) {
				HostFile h = (HostFile)tempIterator.next();
				copyFileSet.add(h);
			}
						
		} // else if (TreeRootAndIncludePatterns)
		else {
			copyFileSet.add(genericSourceFile);
		}		
		
	} // while fileSet has a next file
	
	// From here on the set is flat, holding plain names or HostFile objects and no patterns or
	// roots.
	sourceFileSet = copyFileSet;	
    
	Set deleteFileset = new HashSet();
	
       	
    	// A source stays in the returned set only if copying it to at least one target failed; it
    	// is removed when every target succeeded, was a directory, or was the source itself.
    	for (
		fileSetIter = sourceFileSet.iterator();
		fileSetIter.hasNext();
		) 
	{
	HostFile sourceFile;
	if (sources.getHost() instanceof AbstractNetworkHost) {
		//use this section of the code for networkHosts
		sourceFile = (HostFile) fileSetIter.next();

	} // if (sources.getHost() instanceof AbstractNetworkHost)
	else {
		//Use this section of the code for Local systems
		//Local entries are file names, so they are always turned into file objects
				String tempFile = (String) fileSetIter.next();
				// Local entries are names, so the HostFile is built by this file system.
				sourceFile = makeFileObject(tempFile);
	}
	// Turned false by the first failed target. One failure keeps the source in the returned set,
	// even if other targets succeeded.
	boolean excludeFromDeletion = true;
        
	for (
		Iterator targetFileSetIter = targetFileSet.iterator();
		targetFileSetIter.hasNext();) {
		String target;
		HostFile targetFile;
		boolean killTargetFile = true;
                 
		//A target ending with a slash, or an empty target (trimmed), is a directory:
		//the generated target file name is appended to it.
           	target = (String) targetFileSetIter.next();
		// Example: the target "out/" with the source "/in/a.txt" becomes "out/" followed by the
		// generated name, for example "out/a.txt" when nothing is renamed.
		if (FileCriteriaHelper.isEndedWithSlash(target) ||
                    target.trim().equals("")) {
			// generate the targetFileName and append it to the target
			target += 
				FileCriteriaHelper.generateTargetFileName(
						sourceFile.getAbsolutePath(),
						 sources, targets,
						preserveDirectoryStructure, renamer, log);
		}
		
		// The target HostFile comes from the target file system, which may be a different host
		// from the source.
		targetFile = targetHost.makeFileObject(target);
		//Delete if a target overwrite
		try {
			// Clears an existing target so the copy overwrites it. A failure here is ignored
			// because the target may be a non-empty directory or may not exist.
			if (!sourceFile.getAbsolutePath().equals(targetFile.getAbsolutePath()))
				targetFile.delete();
		} catch (FileActionException e1) {
						//Directory is not empty, or it doesn't exist
						//fall through
		} // try (targetFile.delete())
                
		// If we are working with a directory
		if (FileCriteriaHelper.isEndedWithSlash(target)) {
			if (!targetFile.exists()) {
				targetFile.mkdirs();
			}
		}
		//sourceFiles string absolute path = targetFile string absolute path
		else if (sourceFile.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
			// The set may hold either path strings or HostFile objects, depending on the host
			// type, so both forms are removed.
			fixedSourceFileSet.remove(sourceFile.getAbsolutePath());
			fixedSourceFileSet.remove(sourceFile);
		} // if (sourceFile.absolute == targetFile.absolute)
		else {
			// Each source is copied once per target, so one source can end up with several
			// successful and failed entries.
			killTargetFile = 
				!doSingleFileCopy(
						sourceFile, targetFile, sources, targets, flowContext);
			//This means that doSingleFileCopy is False, meaning it didn't work out somewhere.
			if (killTargetFile) {
				//the source file stays in the returned set
				excludeFromDeletion = false;
				addUnsuccessfulMessage(
						targetFile.getAbsolutePath(), targets.getHost(),
						sourceFile.getAbsolutePath(), sources.getHost(), isMove);
				addUnsuccessfulFiles(
						sourceFile.getAbsolutePath(), sources, 
						targetFile.getAbsolutePath(), targets);				
				log.fine(FileMessages.unsuccessfulCopyMove(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath()));			
			} // if (killTargetFile)
			else {
				//Source GOOD TARGET GOOD
				deleteFileset.add(sourceFile);
				//TODO in the case of move between the same host, we should use a rename utility instead of copy
				addSuccessfulMessage(targetFile.getAbsolutePath(),
                                                        targets.getHost(),
							 sourceFile.getAbsolutePath(), sources.getHost(),
							 isMove);
				//Add every successful file to a map
				addSuccessfulFiles(
						sourceFile.getAbsolutePath(), sources, 
						targetFile.getAbsolutePath(), targets, log);
				log.fine(FileMessages.successfulCopyMove(sourceFile.getAbsolutePath(), targetFile.getAbsolutePath()));

			} // else of doSingleFileCopy
		} // if (t != sF)
	} // while there are more files to copy to
	if (excludeFromDeletion) {
		// Removes the current source through the iterator, which is the only safe way to remove
		// while looping over the set.
		fileSetIter.remove();
	} else {
		deleteFileset.remove(sourceFile);
	}
	} // for (Iterator sourceFileSetIter = sourceFileSet.iterator(); (...), while there are sources

	
	fileSetIter = deleteFileset.iterator();
	boolean doNext = fileSetIter.hasNext();
	// On a copy the loop body never runs. On a move each source is deleted once, after all of its
	// targets have been handled.
	while (doNext && isMove ) { // a move deletes the successfully copied sources
		HostFile fileEntry = (HostFile) fileSetIter.next();
		fileEntry.delete();
		doNext = fileSetIter.hasNext();
	} // while it has a next
        
	//CleanupTargets is responsible for renaming temporary files to intended targets if appropriate.
	try {
		((AbstractFileSystem)targetHost).cleanupTargets(targets,sources);
	} catch (Exception e) {
		log.fine(FileMessages.targetCleanupFailed());
		throw new FileActionException(e, null, null);
	} // failed during cleanup
	
	//cleanupSource is responsible for deleting the source files.  
		try {
			this.cleanupSources(sources, targets, lastCriteria, isMove);
		} catch (Exception e) {
			log.fine(FileMessages.sourceCleanupFailed());
			throw new FileActionException(e, null, null);
		} // failed during cleanup

        // The result is the source files that could not be copied or moved to every target. An
        // empty set means all of them succeeded.
        return sourceFileSet;
    } 

    /**
	 * addSuccessfulFiles
	 */
	public void addSuccessfulFiles(String sourceFileName,
			FileCriteriaDev source, String targetFileName,
			FileCriteriaDev target, Logger logger) throws FileActionException {
		// constructing the url for the source and target files
		String sourceUrl = null;
		String targetUrl = null;
		if (source != null) {
			if (source instanceof Zip_File_Crit) {
				// construct the local file url
				try {
					// Zip criteria build URLs through their own zip system. On failure the plain
					// file name is used instead.
					sourceUrl = ((Zip_File_Crit) source).zip_system
							.makeUrl(sourceFileName);
				} catch (MalformedURLException e) {
					// the url could not be constructed for the file
					sourceUrl = sourceFileName;
				}
			} else if (source.getHost() instanceof Unc_Host) {
				// UNC paths are recorded as given, without a URL.
				sourceUrl = sourceFileName;
			} else if (!StringUtil.isNullOrEmpty(sourceFileName)) {
				try {
					logger.log(Level.FINEST, "Creating source URL " + "using \"" + sourceFileName
									+ "\"");
					// A malformed URL only logs a warning and leaves the source URL null.
					sourceUrl = ((FileSystemDev) source.getHost())
							.makeUrl(sourceFileName);
				} catch (MalformedURLException e) {
					// could not construct the url for ftp file
					logger.log(Level.WARNING, e);
				}
			} else {
				// An empty or null source name is recorded unchanged.
				sourceUrl = sourceFileName;
			}

		}
		// A null target criteria, as passed by create, records only the source side with a null
		// value.
		if (target != null) {
			if (target instanceof Zip_File_Crit) {
				try {
					targetUrl = ((Zip_File_Crit) target).zip_system
							.makeUrl(targetFileName);
				} catch (MalformedURLException e) {
					targetUrl = targetFileName;
				}
			} else if (target.getHost() instanceof Unc_Host) {
				targetUrl = targetFileName;
			} else {
				if (!StringUtil.isNullOrEmpty(targetFileName)) {
					try {
						logger.log(Level.FINEST, "Creating target URL " + "using \"" + targetFileName
										+ "\"");
						targetUrl = ((FileSystemDev) target.getHost())
								.makeUrl(targetFileName);
					} catch (MalformedURLException e) {
						// could not construct the url for ftp file
						logger.log(Level.WARNING, e);
					}
				} else {
					// A non-zip, non-UNC target without a file name is rejected. The exception
					// carries both result maps built so far.
					throw new FileActionException(
							"URL could not be generated from the following filename while building the result: "
									+ targetFileName, successfulFilesList,
							unsuccessfulFilesList);
				}

			}
		}
		// HashMap accepts null keys and values. A URL that could not be built is stored as null,
		// and a later entry with the same key replaces an earlier one.
		successfulFilesList.put(sourceUrl, targetUrl);
	}
	
	
	private final void addSuccessfulMessage(
			String target, 
			Host targetHost, String source, Host sourceHost,
			boolean isMove) 
	{
		successfulFiles += 
			makeCopyOrMoveMessage(isMove, targetHost, sourceHost, source, target,
					"Copied","Moved");
	}
	/**
	 * @param isMove
	 * @param targetHost
	 * @param sourceHost
	 * @param source
	 * @param target
	 * @return the copy or move message
	 */
	private final String makeCopyOrMoveMessage(boolean isMove, Host targetHost,
			Host sourceHost, String source, String target, String messageCopy, String messageMove) {
		// Example: on a move, the source "/in/a.txt" on a local host and the target "b.txt" on an
		// FTP host named "h" give "\nMoved /in/a.txt on Local to b.txt on FTP: h".
		String message = "\n"+messageCopy;
		if(isMove)
       		message = "\n"+messageMove;
       	return message+" "+source+" on "+getHostName(sourceHost)+" to "+
       			target+" on "+getHostName(targetHost);
	}
	
	/**
	 * add unsuccessful file
	 * 
	 * @param sourceFileName
	 * @param source
	 * @param targetFileName
	 * @param target
	 */
	public void addUnsuccessfulFiles(String sourceFileName,
			FileCriteriaDev source, String targetFileName,
			FileCriteriaDev target) {
		// constructing the url for the source and target files
		String sourceUrl = null;
		String targetUrl = null;
		if (source != null) {
			if (source instanceof Zip_File_Crit) {
				// construct the local file url
				try {
					sourceUrl = ((Zip_File_Crit) source).zip_system
							.makeUrl(sourceFileName);
				} catch (MalformedURLException e) {
					// the url could not be constructed for the file
					sourceUrl = sourceFileName;
				}
			} else if (source.getHost() instanceof Unc_Host) {
				sourceUrl = sourceFileName;
			} else if (!StringUtil.isNullOrEmpty(sourceFileName)) {
				try {
					sourceUrl = ((FileSystemDev) source.getHost())
							.makeUrl(sourceFileName);
				} catch (MalformedURLException e) {
					// could not construct the url for ftp file
					sourceUrl = sourceFileName;
				}
			} else {
				// if we don't have the source file name, we can still create
				// a Unsuccessful list entry which has host name
				try {
					sourceUrl = sourceFileName;
					// With no source name, the host URL built from that empty name is stored under
					// a null key. Any later null-key entry replaces it.
					unsuccessfulFilesList.put(null, ((FileSystemDev) source
							.getHost()).makeUrl(sourceFileName));
				} catch (MalformedURLException e1) {
					// If building that URL fails, the raw name is stored instead.
					unsuccessfulFilesList.put(null, sourceFileName);
				}
			}
		}
		if (target != null) {
			if (target instanceof Zip_File_Crit) {
				try {
					targetUrl = ((Zip_File_Crit) target).zip_system
							.makeUrl(targetFileName);
				} catch (MalformedURLException e) {
					// the url could not be constructed for the file
					targetUrl = targetFileName;
				}

			} else if (target.getHost() instanceof Unc_Host) {
				targetUrl = targetFileName;
			} else {
				if (!StringUtil.isNullOrEmpty(targetFileName)) {
					try {
						targetUrl = ((FileSystemDev) target.getHost())
								.makeUrl(targetFileName);
					} catch (MalformedURLException e) {
						// could not construct the url for ftp file
						targetUrl = targetFileName;
					}
				} else {
					// Empty target names are stored as given. The failure record is kept rather
					// than thrown.
					targetUrl = targetFileName;
				}

			}
		}
		// Put after the null-key entry above, so for an empty source name this replaces that entry
		// with the given target value.
		unsuccessfulFilesList.put(sourceUrl, targetUrl);
	}
	
	
	private final void addUnsuccessfulMessage(
                String target, 
                Host targetHost, String source, Host sourceHost,
                boolean isMove) {                
       unsuccessfulFiles += 
    	   makeCopyOrMoveMessage(isMove, targetHost, sourceHost, source, target,
    			   "Could not copy","Could not move");
    }
    /**
     * The cleanup method is used additionally to cleanup any resources
     * associated with the criteria, such as closing connections and deleting
     * sourceFile, after the cleanupTargets method.
     * (for copyTo)
     * The last action should be to call "clearAuditTrailInfo()"
     * 
     * @param criteria
     *            is the criteria
     * @param targetCriteria
     *            is the target criteria
     * @param isLastCriteria
     *            if true then this is the last criteria for the move action
     * @param isMove
     *            if true then the action is a move, otherwise it's a copy
     */
	public abstract void cleanupSources(FileCriteriaDev criteria, FileCriteriaDev targetCriteria, boolean isLastCriteria, boolean isMove)
	    throws Exception;

	/**
	 * The cleanupTargets method is used to cleanup any resources associated
	 * with the target.<br>
	 * (for move/copyTo) <br>
	 * All of the information generated by the copy should be stored in the
	 * various message fields with the AbstractFileSystem object. For
	 * example(successfulFiles)<br>
	 * 
	 * - successfulFiles = "" - unsuccessfulFiles = "" - createdDirectories = "" -
	 * createdFiles = "" - deletedDirectories = "" - deletedFiles = ""
	 * 
	 * 
	 * @param targets
	 *            is the targetCriteria
	 * @param criteria
	 *            is the criteria
	 */
	public abstract void cleanupTargets(FileCriteriaDev targets,FileCriteriaDev criteria)
		throws Exception;

    private final boolean doSingleFileCopy(
            HostFile sourceFile, HostFile targetFile,
            FileCriteriaDev sources, FileCriteriaDev targets,
            FlowContext flowContext) throws FileActionException 
    {
     InputStream fileInputStream = null;
        OutputStream fileOutputStream = null;
        boolean retVal = false;
        byte[] buffer;
        // Missing parent directories are created before the output stream is opened. A failure of
        // mkdirs is not checked here.
        HostFile targetFileParent = targetFile.getParentFile();
        if ((targetFileParent != null) && (!targetFileParent.exists()))
            targetFileParent.mkdirs();
        if (!retVal)
            try {
                flowContext.getLogger().fine(
                        FileMessages.makingInputStream(sourceFile
                                .getAbsolutePath()));
                fileInputStream = sources.makeInputStream(sourceFile
                        .getAbsolutePath(), flowContext);
                flowContext.getLogger().fine(
                        FileMessages.makingOutputStream(targetFile
                                .getAbsolutePath()));
                fileOutputStream = targets.makeOutputStream(targetFile
                        .getAbsolutePath());                 
                // A missing stream on either side counts as a failed copy without throwing.
                if ((fileInputStream == null) || (fileOutputStream == null)) {
                    retVal = false;
                } 
                else {              	
                    // The host names are set only when the input stream is not from zip criteria,
                    // because the cast to FluxInputStream depends on that.
                    if (!(sources instanceof Zip_File_Crit))
        				((FluxInputStream) fileInputStream)
        						.setSrcHostName(((HostDev) sources.getHost())
        								.getHostProtocolString());
        			if ( !(targets instanceof Zip_File_Crit))
        				((FluxInputStream) fileInputStream)
        						.setDestHostName(((HostDev) targets.getHost())
        								.getHostProtocolString());
                             	
                    int count;
                    // Copies in 8 KB chunks. read returns -1 at end of stream. A return of 0
                    // writes nothing and the loop continues.
                    buffer  = new byte[8192];
                    synchronized(buffer){
                    while ((count = fileInputStream.read(buffer)) >= 0) { 
                        fileOutputStream.write(buffer, 0, count);
                    }
                    }
                    //close occurs in the finally
                    retVal = true;
                } // else
            } // try
            catch (java.io.IOException ioe) {
                // An I/O error is logged and reported as false, so the caller records the pair as
                // unsuccessful instead of aborting.
                retVal = false;
                flowContext.getLogger().log(Level.WARNING,
                        ActionError.makeFileCopyError(sourceFile
                                .getAbsolutePath(), targetFile.getAbsolutePath()),
                        ioe);
            } // catch (IOException)
            finally {
                
                try {
                    // Output is closed before input so written data is flushed while the source is
                    // still open. Each close failure is only logged.
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                } // try
                catch (IOException ioe) {
                    flowContext.getLogger().log(Level.WARNING,
                            ActionError.makeFileCopyError(sourceFile
                                    .getAbsolutePath(), targetFile.getAbsolutePath()),
                            ioe);
                }
                try {
                    if (fileInputStream != null)
                        fileInputStream.close();
                } // try
                catch (IOException ioe) {
                    flowContext.getLogger().log(Level.WARNING,
                            ActionError.makeFileCopyError(sourceFile
                                    .getAbsolutePath(), targetFile.getAbsolutePath()),
                            ioe);
                }
                try {
                    // Both file systems are told whether this single copy succeeded, even after a
                    // failure. Their errors are logged and do not change the result.
                    targets.getFileSystem().cleanupAfterOperation(retVal);
                } // try
                catch (Exception e1) {
                    flowContext.getLogger().log(Level.WARNING,
                            ActionError.makeCleanupAfterOperationError(targets
                                    .getFileSystem().getClass().toString()), e1);

                }
				try {
                    sources.getFileSystem().cleanupAfterOperation(retVal);
                } 
                catch (Exception e1) {
                    flowContext.getLogger().log(Level.WARNING,
                        ActionError.makeCleanupAfterOperationError(sources
                                .getFileSystem().getClass().toString()), e1);
                }
                             

                } // finally
            return retVal;
    } 

    
    public long create( FileCriteriaDev criteria, FlowContext flowContext  )
        throws FileActionException
    {    
    // This form never overwrites existing entries.
    return create( criteria, flowContext, false );
    }
    /**
     * The implementation of the "MakeDirectory" and "CreateFile" actions.
     * @param flowContext the flowcontext from the action being called.
     * @param overwrite determines if we do an overwrite or not
     */
     public long create( FileCriteriaDev criteria, FlowContext flowContext, boolean overwrite  )
        throws FileActionException
    {
    	// Counts only failed deletions and failed file creations. An existing file with overwrite
    	// off, or a mkdirs that returns false, is not counted.
    	long errorCount = 0;
    	try {
			setup(flowContext);
		} catch (Exception e) {
			throw new FileActionException(e, null, null);
		} 
    Logger log = flowContext.getLogger();
    ((AbstractFileCriteria)criteria).setLogger(log);
    // The criteria act as both source and target, with no renaming and a flat structure.
    Set fileSet = criteria.generateTargetFiles("", criteria,
                                                        null, false, new Null_Renamer());
    String targetStr;    
    HostFile file;
    Iterator iterator = fileSet.iterator();
        while ( iterator.hasNext() ) 
        {
        	targetStr = (String) iterator.next();
            log.fine( 
                FileCreateMessages.createFile(targetStr) );
            file = makeFileObject(targetStr);
            // if requested, delete it
            if (overwrite && file.exists()) {
                // A file that cannot be deleted is counted as an error, and the exists check below
                // then skips creating it.
                if ( !file.delete() ) 
                {
                    log.log(Level.WARNING, 
                            ActionError.makeFileNotOverwrittenMessage(file.getAbsolutePath()));                    
                    this.addUnsuccessfulFiles(file.getAbsolutePath(), criteria, null, null);
                    errorCount++;
                }
                else {
                    //need to redefine file object
                    file = makeFileObject(targetStr);  
                }
            }
            // if the file doesn't exist and 
            // deletion of the file succeed (if necessary)
            if (!file.exists())  
            {
	            try  
	            {
	                // A trailing slash means a directory. Only directories that were actually
	                // created get a message, and no success entry is added.
	                if ( FileCriteriaHelper.isEndedWithSlash(targetStr) )
	                {
	                    // Directory	              	    
    	                       if( file.mkdirs() )
    	                	       this.addCreatedDirectoriesMessage(criteria, file);
	                    }
	                else  
	                {
	                    // Filename
	                    log.info( FileMessages.createFile(file.getAbsolutePath()) );
	                    if ( file.createNewFile() ) {
                            // UNC files get the bare absolute path appended, with no newline or
                            // host label.
                            if(file instanceof UncFile) {	        		
								this.addCreatedUncFilesMessage(file);
								}
                            else {
	        		
								this.addCreatedFilesMessage(criteria, file);
	                    }
                            // The target criteria are null, so only the source URL is recorded,
                            // with a null value.
                            this.addSuccessfulFiles(file.getAbsolutePath(), criteria, null, null, log);
	                    } 
                            else {
	                            errorCount++;
	                            this.addUnsuccessfulFiles(file.getAbsolutePath(), criteria, null, null);
	                        }
	                    }
	                } 
	                catch (FileActionException fae) {
	                    log.log( Level.WARNING, 
	                            ActionError.makeCreateFileError(file.getAbsolutePath()), fae );
                        this.addUnsuccessfulFiles(file.getAbsolutePath(), criteria, null, null);
                            errorCount++;
	                } 
                }
	        } 
    	
	        try
	        {
	            // Runs after every entry. A cleanup failure turns the whole call into an exception
	            // and discards the count.
	            cleanup(criteria);
	        }
	        catch (Exception e)
	        {
	        	log.fine(FileMessages.sourceCleanupFailed());
				throw new FileActionException(e, null, null);
	        } 
            return errorCount;
        }

    
    private final void addCreatedDirectoriesMessage(FileCriteriaDev criteria, HostFile targetFile) throws FileActionException {
		this.createdDirectories += 
			this.makeCreateMessage(criteria.getHost(), targetFile.getAbsolutePath());
	}
    /**
     * Method makeCreateMessage.
     * @param host the host the file was created on
     * @param filename
     * @return String
     */
    private final String makeCreateMessage(Host host, String filename) {
    	return "\nCreated "+filename+" on "+getHostName(host);
    }
    /**
     * addCreatedFilesMessage
     */
	private final void addCreatedFilesMessage(FileCriteriaDev criteria,
			HostFile targetFile) throws FileActionException {
		this.createdFiles += this.makeCreateMessage(criteria.getHost(),
				targetFile.getAbsolutePath());
	}
	/**
	 * addCreateUncFilesMessage
	 * 
	 */
	private final void addCreatedUncFilesMessage(HostFile targetFile)
			throws FileActionException {
		this.createdFiles += targetFile.getAbsolutePath();
	}
	
    /**
     * The cleanup method is used to cleanup any resources associated with the
     * criteria, such as closing connections.  The last action should be to call
     * "clearAuditTrailInfo()"
     * (for createFiles/MakeDirectory and copyTo)
     */
	public abstract void cleanup(FileCriteriaDev criteria)
		throws Exception;

    /**
     * @param criteria is the criteria the scanner searches with.
     */
    public
	FileScanner makeFileScanner(FileCriteriaDev criteria, FileSystemDev sourceHost, Logger log)
		throws FileActionException
    {
        // The scanner uses only the criteria and the logger. The source host argument is not used
        // here.
        return new LocalFileScanner(criteria, log);
    }

    
	public abstract void cleanup() throws Exception;

    /**
     * Perfoms operations that are required AFTER an operation on a file have
     * occurred.
     */
    public abstract void cleanupAfterOperation(boolean retVal)
        throws Exception
    ;

    /**
     * @param content is the InputStream containing the data to be written to the 
     * new file.
     * @param file is the name of the file that is to be created.
     */
    public abstract void create( InputStream content, String file )
        throws FileActionException;

    /**
     * This method is responsible for removing any files that match the specified 
     * file criteria.
     */
    public abstract  long delete( FileCriteriaDev criteria , FlowContext flowContext  )
        throws EngineException, FileActionException;

    
    /**
     * @return String representing the base  directory
     */
    public abstract String getDefaultBaseDirectory() ;


    /**
    * @return the PATH separator supported by the system ([UNIX:/ WINDOWS:\])
    */
    public abstract String getSeparator();

    /**
    * @return the PATH separator supported by the system ([UNIX:/ WINDOWS:\])
    */
    public abstract char getSeparatorChar();

    /**
    * Factory method to create HostFile Object
    * @param name is the String representation of the name of the file/dir.
    * @return HostFile representing a File / Directory
    */
    public abstract HostFile makeFileObject(String name) throws FileActionException;
    /**
    * Factory method to create HostFile Object
    * @param file is the directory leading to the file.
    * @param name is the String representation of the name of the file/dir.
    * @return HostFile representing a File / Directory
    */
    public abstract HostFile makeFileObject(HostFile file, String name) throws FileActionException;
    public abstract FileInfo makeFileInfoObject(String name) throws FileActionException;
    public abstract FileInfo makeFileInfoObject(HostFile file) throws FileActionException;
    /**
    * Factory method to create an InputStream Object
    * @param filename is the String representation of the name of the file/dir.
    * @return InputStream which is connection to a given file.
    */
    public abstract InputStream makeInputStream(
    		String filename, FlowContext flowContext)
        throws FileActionException;

    /**
    * Factory method to create an OutputStream Object
    * @param filename is the String representation of the name of the file/dir.
    * @return OutputStream which is connection to a given file.
    */
    public abstract OutputStream makeOutputStream(String filename)
        throws FileActionException;

   
	/**
	 * Factory method to make URL of an underlying file system. When
	 * constructing the URL use the default host information
	 * 
	 * @param fileName
	 * @return URL representing the remote file path
	 */
	public abstract String makeUrl(String fileName)
			throws MalformedURLException;

    /**
     * responsible for initiating methods/objects required by the 
     * filesystem for each action.  This method is invoked at the 
     * beginning of each action.
     */
	public abstract void setup(FlowContext flowContext) throws Exception;

}
