package prisato.variables.file;

import flux.EngineException;
import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.Host;
import flux.file.Renamer;
import flux.logging.Logger;

import prisato.ActionError;
import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.FileSystemDev;
import prisato.dev.file.HostFile;
import prisato.file.Adapter;
import prisato.file.FileCriteriaHelper;
import prisato.oss.ant.AntAdapter;
import prisato.oss.ant.regexp.Jdk14RegexpMatcher;
import prisato.oss.ant.regexp.RegexpMatcher;
import prisato.util.RegularExpressionEvaluator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Includes hold File_Pattern objects, while excludes and regex filters hold plain strings; clone,
 * equals and the include getters rely on that split.
 */
public abstract class AbstractFileCriteria implements FileCriteriaDev, Serializable, Cloneable {

	public Set includes = new HashSet();
	public Set excludes = new HashSet();
	public Set regexFilters = new HashSet();

	public String base_dir;

	/**
	 * Replaced by the file system's maps after each delete, create or copy, so they show only the
	 * last operation.
	 */
	private Map successfulFiles = new HashMap();
	private Map unsuccessfulFiles = new HashMap();

	private Logger log;

	private boolean nextHostSame = false; // Indicates if the next host file
											// system is the same or not

	public void addRegexFilter(String filter) {
		FileCriteriaHelper.checkNullOrEmpty(filter, "filter");
		regexFilters.add(filter);
	}

	/**
	 * Add a file pattern to exclude from file processing.
	 * 
	 * @param filePattern
	 *            the file pattern to exclude from file processing. This
	 *            parameter is required and must not be null and not be an empty
	 *            String object.
	 * 
	 */
	public void exclude(String filePattern) {
		FileCriteriaHelper.checkNullOrEmpty(filePattern, "Exclude filePattern");
		// Excludes are stored with the file protocol prefix removed, so the same pattern with and
		// without the prefix counts once.
		excludes.add(FileCriteriaHelper.removeFileProtocolPrefix(filePattern));
	}
  
    public long delete(FlowContext flowContext) throws EngineException, FileActionException{	
    	
    	AbstractFileSystem fileSystem=(AbstractFileSystem)getFileSystem();
    	// The file system's lists are cleared first so this call's results do not mix with an
    	// earlier run's.
    	fileSystem.getSuccessfulFilesList().clear();
    	fileSystem.getUnsuccessfulFilesList().clear();
    	
    	long deletedResult=fileSystem.delete(this, flowContext);
    	
    	// Holds the file system's own map, not a copy; a later operation clears it in place.
    	successfulFiles=fileSystem.getSuccessfulFilesList();
    	
    	unsuccessfulFiles=fileSystem.getUnsuccessfulFilesList();
    	
    	return deletedResult;
    }
	
	public long create(FlowContext flowContext) throws FileActionException {
		try{
			return create(flowContext,false);
		}catch (EngineException e) {
			// Without the boolean, existing objects are not overwritten; engine errors are wrapped
			// with the partial results found so far.
			throw new FileActionException(e,successfulFiles,unsuccessfulFiles);
	 }
	}
	/**
	 * Create the file system object (file or directory) represented by the
	 * include criteria. The file objects get created unless there is already a
	 * an object matching the defined criteria.
	 * 
	 */
	
	public long create(FlowContext flowContext,boolean overWriteExisting) throws FileActionException {
		
		AbstractFileSystem fileSystem=(AbstractFileSystem)getFileSystem();
		// Cleared before the call so the lists reflect only this create.
		fileSystem.getSuccessfulFilesList().clear();
		fileSystem.getUnsuccessfulFilesList().clear();
		long createResult=0;
		try{
			createResult=fileSystem.create(this,flowContext,overWriteExisting);
		}catch (FileActionException e) {
			// Add all sets of exceptions which contains the partial
			// results(successful and unsuccessful files)
			throw new FileActionException(e,successfulFiles,unsuccessfulFiles);
		 }
		
		successfulFiles=fileSystem.getSuccessfulFilesList();
		unsuccessfulFiles=fileSystem.getUnsuccessfulFilesList();
		
		return createResult;
	}

    public String getBaseDirectory() {
        return base_dir;
    }
    
    public String getBaseDirectoryForRuntime() throws FileActionException {
		// FTP and UNC bases are passed through as given; other hosts get an absolute path with a
		// trailing separator.
		if ((getFileSystem() instanceof Ftp_Host) || (getFileSystem() instanceof Unc_Host))
			return base_dir;
		else
			return FileCriteriaHelper.appendSlash(getFileSystem().makeFileObject(base_dir).getAbsolutePath(), getFileSystem().getSeparator());
	}
    
    public Set getExcludes(){
      return excludes;
    }
    
    /**
     * Builds the whole array on each call; order follows the hash set, so an index has no stable
     * meaning between changes.
     */
    public String getExclude(int index) {
        return getExclude()[index];
    }

    public String[] getExclude() {
        String[] ret = new String[excludes.size()];
        return (String[]) excludes.toArray(ret);
    }
    
    /**
     * Add a file pattern to exclude from file processing.
     * 
     * @param index
     *            the pattern's index to exclude from file processing. This
     *            argument does nothing.
     * 
     * @param exclude
     *            the file pattern to exclude from file processing. Null or
     *            empty values are ignored.
     */
    public void setExclude(int index, String exclude) {
        // Null or empty values are skipped silently here, while exclude() rejects them.
        if (exclude == null || exclude.equals("")) {
            return;
        }

        exclude(exclude);
    }

    public void setExclude(String[] exclude) {

        // Existing excludes are dropped even when the new array is null.
        excludes.clear();
        if (exclude == null) {
            return;
        }

        for (int i = 0; i < exclude.length; i++) {
            setExclude(i, exclude[i]);
        }
    }
    
    public Set searchExcludedFilesAndDirs()throws FileActionException
    {
    	return getFileSystem().makeFileScanner(this, getFileSystem(),log).searchExcludedFilesAndDirs();
    }

    public Set getIncludes() {
    	// Returns a new set of pattern strings, so changes to it do not reach this criteria.
    	return getIncludesAsSetOfStrings();
    }

    public String getInclude(int index) {
        return getInclude()[index];
    }
    
    public Set getIncludePatterns() {
    	return includes;
    }
    
    public void setIncludePatterns(Set pIncludes) {
    	includes = pIncludes;
    }
    
    public String[] getInclude() {
    	// Sized from includes; duplicate pattern strings with different minimum limits collapse,
    	// and toArray then allocates a smaller array.
    	return (String[]) getIncludesAsSetOfStrings().toArray(
    			new String[includes.size()]);
    }

    public void setInclude(int index, String include) {
        if (include == null || include.equals("")) {
            return;
        }

        include(include);
    }

    public void setInclude(String[] include) {
    	// Clears before the null check, so a null array empties the includes.
    	includes.clear();
    	
    	if (include == null) {
    		return;
    	}

        for (int i = 0; i < include.length; i++) {
        	setInclude(i, include[i]);
        }
    }

    public Set getRegexFilters() {
    	return regexFilters;
    }
    
    public String getRegExFilter(int index) {
    	return getRegExFilter()[index];
    }

    public String[] getRegExFilter() {
    	String[] ret = new String[regexFilters.size()];
    	return (String[]) regexFilters.toArray(ret);
    }

    public void setRegExFilter(int index, String filter) {
        if (filter == null || filter.equals("")) {
            return;
        }

        addRegexFilter(filter);
    }

    
    public void setRegExFilter(String[] filter) {

    	// A null array leaves no regex filters at all.
    	regexFilters.clear();
        if (filter == null) {
            return;
        }

        for (int i = 0; i < filter.length; i++) {
        	setRegExFilter(i, filter[i]);
        }
    }
    /**
     * Add a file pattern to include in file processing.
     * 
     * @param filePattern
     *            the file pattern to include in file processing. This parameter
     *            is required and must not be null and not be an empty String
     *            object.
     */
    public void include(String filePattern) {
        FileCriteriaHelper.checkNullOrEmpty(filePattern, "Include filePattern");
        // A plain include has a minimum limit of 0.
        includes.add(new File_Pattern(filePattern,0));
    }
   
    /**
     * Add a file pattern to include in file processing.
     * 
     * @param filePattern
     *            the file pattern to include in file processing. This parameter
     *            is required and must not be null and not be an empty String
     *            object.
     */
    public void include(String filePattern, int minimumLimit) {
        FileCriteriaHelper.checkNullOrEmpty(filePattern, "Include filePattern");
        includes.add(new File_Pattern(filePattern, minimumLimit));
    }

    /**
     * Set the directory tree root used to search for files to include in file
     * processing.
     * 
     * @param baseDirectory
     *            the directory tree root used to search for files to include in
     *            file processing. This parameter is required and must not be
     *            null.
     */
	public void setBaseDirectory(String baseDirectory) {

		// FTP paths get a trailing slash unless empty or "." and have backslashes, quotes and the
		// local separator turned into "/", e.g. "a\\b" becomes "a/b/".
		if (getFileSystem() instanceof Ftp_Host) {
			FileCriteriaHelper.checkNull(baseDirectory, "baseDirectory");

			if (!baseDirectory.equals("") && !baseDirectory.equals(".")
					&& !(baseDirectory.endsWith("/") || baseDirectory
							.endsWith("\\"))) {
				baseDirectory = baseDirectory.concat("/");
			}

			baseDirectory = baseDirectory.replaceAll("['\\" + File.separator
					+ "]", "/");
		} else {

			// Other hosts keep the path exactly as given, but it must not be null.
			FileCriteriaHelper.checkNull(baseDirectory, "baseDirectory");
		}
		base_dir = baseDirectory;
	}
	
	public int hashCode() {
		int h = 0;
		h += includes.hashCode();
		h += excludes.hashCode();
		h += regexFilters.hashCode();
		// Throws NullPointerException while base_dir is unset; same in equals.
		h += base_dir.hashCode();
		return h;
	}
	
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof AbstractFileCriteria) {
			AbstractFileCriteria other = (AbstractFileCriteria) obj;
			return includes.equals(other.includes)
					&& excludes.equals(other.excludes)
					&& regexFilters.equals(other.regexFilters)
					&& base_dir.equals(other.base_dir);
		}
		return false;
	}
	
	/**
	 * Initializes the Ant adapter: set the base_dir, include mask, exclude mask.
	 * 
	 * @param includes
	 *            a set of strings representing file paths that should include
	 */
	private final Adapter makeAdapter(Set includes) throws FileActionException {
  	  // A new adapter per call picks up the current file system and logger.
  	  Adapter adapter=new AntAdapter(getFileSystem(),log);
	  adapter.setBaseDir(getBaseDirectoryForRuntime());
	  adapter.addExcludes(excludes);
	  adapter.addIncludes(includes);
	  return adapter;
	}
      
    /**
     * <p>
     * Scans the base directory given by this criteria for existing files and directories that match the specified includes.
     * </p>
     * 
     * @param targetIncludes Set of String objects representing the includes, which will be searched.
     *  
     * @return The matching files and directories found by the file scanner.
     * 
     */
    private final Set searchExistingTargetsFilesAndDirs(Set targetIncludes) throws FileActionException {
    	// Each scan makes a new scanner, so it sees the criteria's current state.
    	return getFileSystem().makeFileScanner(this, getFileSystem(),log).searchExistingTargetsFilesAndDirs(targetIncludes);
    }
    
    public Set searchExistingFilesAndDirs() throws FileActionException {
    	return getFileSystem().makeFileScanner(this, getFileSystem(),log).searchExistingFilesAndDirs();
    }
    
    public void searchExistingFilesAndDirsForDelete(Set includesResult,Set filtered) throws FileActionException {
    	getFileSystem().makeFileScanner(this, getFileSystem(),log).searchExistingFilesAndDirsForDelete(includesResult,filtered);
    }
    
    public Set searchExistingDirs() throws FileActionException {
    	return getFileSystem().makeFileScanner(this, getFileSystem(),log).searchExistingDirs();
    }
    
    public Set searchExistingFiles() throws FileActionException {
        return getFileSystem().makeFileScanner(this, getFileSystem(),log).searchExistingFiles();
    }
    
	public Set copyTo(FileCriteriaDev targets, boolean preserveDirectoryStructure, Renamer mapper,FlowContext flowContext) throws EngineException {
		return copyTo(targets,preserveDirectoryStructure,mapper,flowContext,false);
	}
    
	/**
	 * Copy all files matching this file criteria and that are under its base
	 * directory (base_dir) to the specified targets.
	 * 
	 * @param targets
	 *            The {@link FileCriteriaDev} to be used in the copy operation.
	 * 
	 * @param isMove
	 *            whether the files are moved instead of copied.
	 * 
	 * @return the set of copied files
	 * 
	 */
	public Set copyTo(FileCriteriaDev targets, boolean preserveDirectoryStructure, Renamer renamer,FlowContext flowContext, boolean isMove)
			throws EngineException {
	
 		return copyTo(targets,preserveDirectoryStructure,renamer,flowContext,isMove,false);
	}

	public Set copyTo(FileCriteriaDev targets, boolean preserveDirectoryStructure, Renamer renamer,FlowContext flowContext, boolean isMove,
			boolean isLastCriteria) throws EngineException {

		AbstractFileSystem fileSystem=(AbstractFileSystem)getFileSystem();
		fileSystem.getSuccessfulFilesList().clear();
		fileSystem.getUnsuccessfulFilesList().clear();

		// This criteria is the source; targets may use another host.
		Set copiedResult=fileSystem.copyTo(this,targets,preserveDirectoryStructure,renamer,flowContext,isMove,isLastCriteria);

		successfulFiles=fileSystem.getSuccessfulFilesList();
		unsuccessfulFiles=fileSystem.getUnsuccessfulFilesList();

		return copiedResult;
	}

		/**
		 * Builds the target file names for the given source file according to
		 * the includes of this criteria, filtered by the regex filters.
		 * 
		 * @return the sorted set of target file names.
		 */
		public SortedSet generateTargetFiles(String filename, FileCriteriaDev source,
				FileCriteriaDev target, boolean preserveDirectoryStructure, Renamer renamer) throws FileActionException {
			
			// The generated name is appended to any target directory match that ends with a slash.
			String sourceFilename = FileCriteriaHelper.generateTargetFileName(
					filename, source, target, preserveDirectoryStructure, renamer, log);
			
			Set resultSet = new TreeSet();
			
			// Includes may be File_Pattern objects or strings, so both forms are handled below.
			if (includes.size() > 0) {
				// If the target has includes processing, then each include filter
				// needs to be considered 
				for (Iterator iterator = includes.iterator();iterator.hasNext();) {
					// Make the correct target path string according to include
					// pattern
					Object myObject = iterator.next();
					String targetInclude = null;
					if (myObject instanceof String)
						targetInclude = (String)myObject;
					else
						targetInclude = ((File_Pattern)myObject).getPattern();
					
					// A wildcard include is matched against existing target files; a plain include
					// names exactly one file.
					if (RegularExpressionEvaluator.hasWildcards(targetInclude)) {
						// If the target include filter is a description of some
						// files in a directory, the existing files matching it
						// are searched on the target.
						HashSet newIncludes=new HashSet();
						newIncludes.add(targetInclude);
						Set fileSet = searchExistingTargetsFilesAndDirs(newIncludes);
						
						for (Iterator iter = fileSet.iterator(); iter.hasNext();) {
							// Expand the include for each matched file the result set.
							String fileStr;	
							// Network hosts return HostFile objects, others return strings; the
							// host checked is the target's, or the source's when there is no
							// target.
							if (target != null)
							{
								// Use the target host object to determine the way to
								// iterate through the passed set files
								if ((target.getHost() instanceof AbstractNetworkHost))
									
									//we use absolute path to be eliminate the ambiguity in case of FtpHost
									//where possible aliases in excludes/includes/filters
									fileStr = ((HostFile)iter.next()).getAbsolutePath();
								else
									fileStr = (String)iter.next();
							}
							else
							{	
								if (source.getHost() instanceof AbstractNetworkHost)

									//we use absolute path to be eliminate the ambiguity in case of FtpHost
									//where possible aliases in excludes/includes/filters
									fileStr = ((HostFile)iter.next()).getAbsolutePath();
								else
									fileStr = (String) iter.next();
							}
							// A matched directory gets the source file name added, e.g. "out/" and
							// "a.txt" give "out/a.txt".
							if (FileCriteriaHelper.isEndedWithSlash(fileStr))
							{
								fileStr = fileStr + sourceFilename;
							}
							
							resultSet.add(fileStr);
						}
					} else {
						// If the target include filter is not a directory
						// description nor a description of some
						// files in a directory, then it describes exactly one
						// file. If the include filter is already absolute, then add this 
						// absolute path to the result. If not, append it to the base path.
						if (new File(targetInclude).isAbsolute())
							resultSet.add(targetInclude);
						else 
						{
								// Adds a "/" only when the base lacks one, e.g. "dir" and "x.txt"
								// give "dir/x.txt".
								if (getBaseDirectory().endsWith("/"))
										resultSet.add(getBaseDirectory() + targetInclude);
								else
										resultSet.add(getBaseDirectory() + '/' + targetInclude);
					    }
					} // else
				} // for
			} // if includes
			else {
				// If it does not have includes processing generate the target
				// filename according to source files
				resultSet.add(FileCriteriaHelper.replaceHostSlashes(getBaseDirectoryForRuntime()
						+ sourceFilename, getFileSystem().getSeparatorChar()));
			}

			// The cast holds because both resultSet and filter's result are TreeSets.
			return (SortedSet) filter(resultSet);  
		}
		
		public void checkCriteriaBaseDirectoryForPeriods() throws EngineException {
			if (getFileSystem() instanceof Ftp_Host) {
				String baseDir = getBaseDirectory();
				// "." is turned into "" so the FTP base is the login directory.
				if (!baseDir.equals(".")) {
					// The separator is used as a regex; each piece is checked for "../".
					String[] dirs = baseDir.split(getFileSystem().getSeparator());
					for (int i = 0; i < dirs.length; i++) {
						if (dirs[i].indexOf("../") != -1) {
							throw new EngineException(
									ActionError
											.makeFileCriteriaBaseDirForFtpNotAllowsPeriodError(baseDir));
						}
					}
				} else {
					setBaseDirectory("");
				}
			}
		}
		
		public Object clone() throws CloneNotSupportedException {

			AbstractFileCriteria theClone = (AbstractFileCriteria) super.clone();
			// Goes through setBaseDirectory so FTP normalisation applies to the copy too.
			theClone.setBaseDirectory(base_dir);
			
			// Copy includes
			theClone.includes = new HashSet();

			for(Iterator iterator=includes.iterator();iterator.hasNext();)
			{
				File_Pattern include=(File_Pattern)iterator.next();
				// Keeps each include's minimum count.
				theClone.include(include.getPattern(),include.getMinimumCount());
			}
		
			
			// Copy excludes 
			theClone.excludes = new HashSet();

			for(Iterator iterator1=excludes.iterator();iterator1.hasNext();)
			{
				String exclude=(String)iterator1.next();
				theClone.exclude(exclude);
			}
			
			// Copy regex filters 
			theClone.regexFilters = new HashSet();

			for(Iterator iterator2=regexFilters.iterator();iterator2.hasNext();)
			{
				String filter=(String)iterator2.next();
				theClone.addRegexFilter(filter);
			}
			
			return theClone;
		}
		
		public void setLogger(Logger log) {
			this.log = log;
		}
		
		public Map getSuccessfulFilesList() {
			return successfulFiles;
		}

		public Map getUnsuccessfulFilesList() {
			return unsuccessfulFiles;
		}
		
    public String getSuccessfulFiles(){
		return ((AbstractFileSystem) getFileSystem()).getSuccessfulFiles();
	}
	
	public String getUnsuccessfulFiles(){
		return ((AbstractFileSystem) getFileSystem()).getUnsuccessfulFiles();
	}
	
	public String getCreatedFiles(){
		return ((AbstractFileSystem) getFileSystem()).getCreatedFiles();
	}
	
	public String getCreatedDirectories(){
		return ((AbstractFileSystem) getFileSystem()).getCreatedDirectories();
	}
	
	public String getDeletedFiles(){
		return ((AbstractFileSystem) getFileSystem()).getDeletedFiles();
	}
	
	public String getDeletedDirectories() {
		return ((AbstractFileSystem) getFileSystem()).getDeletedDirectories();
	}
	
	public void clearAuditTrailInfo(){
		((AbstractFileSystem) getFileSystem()).clearAuditTrailInfo();
	}
	
	public boolean isNextHostSame() {
		return nextHostSame;
	}

	public void setNextHostSame(boolean nextHostSame) {
		this.nextHostSame = nextHostSame;
	}
	
	private final Set getIncludesAsSetOfStrings() {
		Set includesAsStrings = new HashSet();
		for (Iterator myIterator = includes.iterator(); myIterator.hasNext();) {
	      File_Pattern currentFilePattern = (File_Pattern)myIterator.next();
	      includesAsStrings.add(currentFilePattern.getPattern());
		}
		return includesAsStrings;
	}
	
	public abstract Host getHost();
    
	public abstract void setHost(Host host);
	
	/**
	 * Filter the result by regex patterns.
	 * 
	 * @param set
	 *            the file names to filter; names matching any regex filter are
	 *            removed.
	 * @return The filtered result.
	 */
	protected Set filter(Set set) throws FileActionException{
		
		// Without filters the same set is returned, not a copy.
		if(regexFilters.size()==0){
			return set;
		}				

		// One matcher is reused by changing its pattern for each regex.
		RegexpMatcher rm = new Jdk14RegexpMatcher();
		
		Set returnSet = new TreeSet();
		
		for (Iterator iterator = set.iterator(); iterator.hasNext();) {
			String s = (String)iterator.next();
			boolean matched = false;
			for (Iterator regexFilter = regexFilters.iterator(); regexFilter
			.hasNext();) {
				String regex = (String)regexFilter.next();
				rm.setPattern(regex);

				// A name that matches any filter is dropped; the rest keep sorted order.
				if (rm.matches(s)) {
					matched = true;
					break;
				}							
			}	
			if(!matched){					
				returnSet.add(s);
			}
		}
		
		return returnSet;
	}
	
	public abstract FileSystemDev getFileSystem();
	
	public OutputStream makeOutputStream(String file) throws FileActionException {
		return getFileSystem().makeOutputStream(file);
	}
	
	public InputStream makeInputStream(String file, FlowContext flowContext)
			throws FileActionException {
		return getFileSystem().makeInputStream(file, flowContext);
	}
	
	public void uploadFile(InputStream data, String remoteFile) throws FileActionException {
		getFileSystem().create(data, remoteFile);
	}
}
