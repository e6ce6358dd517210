/*
 * Builds a tree of TreeNode objects from the criteria's runtime base directory and its include
 * patterns, and collects the files found in it. growFileTree lays the base directory down as fixed
 * nodes, then walks each include token by token: literal directories become plain nodes, while
 * wildcard, "**" and final tokens are expanded against the host through the abstract listing and
 * evaluation methods a subclass supplies. Paths matched along the way are recorded on the
 * include's File_Pattern. FileLumberjack walks a finished tree for non-directory files, and filter
 * drops entries that match any of the criteria's regex filters.
 */
package prisato.file;

import flux.file.FileActionException;
import flux.file.FilePattern;
import flux.file.FtpHost;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.HostFile;
import prisato.oss.ant.regexp.Jdk14RegexpMatcher;
import prisato.oss.ant.regexp.RegexpMatcher;
import prisato.util.RegularExpressionEvaluator;
import prisato.variables.file.File_Pattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.StringTokenizer;

abstract public class AbstractFileScanner implements FileScanner
{
    /**
     * Set once in the constructor from the criteria; filter calls size() on it without a null
     * check, so it must not be null.
     */
    private Set regexFilters;
    protected FileCriteriaDev fileCriteria;
    protected Logger log;
    protected Set retrieved_files;
    
	protected Set filter(Set set) throws FileActionException {
        // With no filters the very same set is returned; otherwise a new set is built and the
        // input is left unchanged.
        if(regexFilters.size()==0) return set;
        RegexpMatcher rm = new Jdk14RegexpMatcher();
        Set returnSet = new HashSet();
        for(Iterator iterator = set.iterator(); iterator.hasNext();) {
        	Object entry = iterator.next();
        	// A HostFile is tested by its name only, a String by the whole string. Example: with
        	// the filter .*\.tmp, a HostFile named a.tmp and the string a.tmp are both dropped,
        	// while b.txt is kept.
        	if(entry instanceof HostFile) {
        		matches(rm, returnSet, (HostFile)entry);
        	} else if(entry instanceof String) {
        		matches(rm, returnSet, (String)entry);
        	} else {
        		// Other entries are File_Pattern objects, and their matching path strings are
        		// filtered in place of the pattern.
        		Set files = ((File_Pattern)entry).getMatchingFiles();
        		Iterator filesIter = files.iterator();
        		while(filesIter.hasNext()) {
        			matches(rm, returnSet, (String)filesIter.next());
        		}
        	}
		}
		return returnSet;
	}

	/**
	 * Adds the file to the result set unless its name matches one of the
	 * regex filters.
	 */
	private final void matches(RegexpMatcher rm, Set returnSet, HostFile file) {
        // The one matcher is reset with setPattern for each regex, and the loop stops at the first
        // match, so the file is kept only when no filter matches.
        boolean matched=false;
        for(Iterator regexFilter=regexFilters.iterator();regexFilter.hasNext();) {
            String regex = (String)regexFilter.next();
            rm.setPattern(regex);
            if(rm.matches(file.getName())) {
                matched=true; 
                break;
            }
        }
        if(!matched) { returnSet.add(file); }
	}

	/**
	 * Adds the path to the result set unless it matches one of the
	 * regex filters.
	 */
	private final void matches(RegexpMatcher rm, Set returnSet, String s) {
		// Same test as for a HostFile, applied to the full string, which for File_Pattern entries
		// is one of its matching paths.
		boolean matched=false;
        for(Iterator regexFilter=regexFilters.iterator();regexFilter.hasNext();) {
            String regex = (String)regexFilter.next();
            rm.setPattern(regex);
            if(rm.matches(s)) {
                matched=true; 
                break;
            }
        }
        if(!matched) { returnSet.add(s); }
	}

    
    /**
     * @see prisato.file.FileScanner#searchExistingDirs()
     */
    public Set searchExistingDirs() throws FileActionException {
        Set resultSet = new HashSet();
        
        // Each call reruns the full search and keeps only directories; searchExistingFiles does
        // the same and keeps the rest.
        for(Iterator iter=searchExistingFilesAndDirs().iterator();iter.hasNext();) {
            HostFile file = (HostFile)iter.next();
            if(file.isDirectory()) {
                resultSet.add(file);
            }
        }
        
        return resultSet;
    }
    
    /**
     * @see prisato.file.FileScanner#searchExistingFiles()
     */
    public Set searchExistingFiles() throws FileActionException {
        Set resultSet = new HashSet();

        for(Iterator iter=searchExistingFilesAndDirs().iterator();iter.hasNext();) {
            HostFile file = (HostFile)iter.next();
            if(!file.isDirectory()) {
                resultSet.add(file);
            }
        }
        
        return resultSet;
    }
    
    /**
     * Returns the root, which may be replaced while includes are read, together with the set of
     * includes as File_Pattern objects.
     */
    protected TreeRootAndIncludePatterns growFileTree(Set includes) throws FileActionException
    {
        Set myIncludePatterns = new HashSet();
      
        String baseDirectoryForRuntime = fileCriteria.getBaseDirectoryForRuntime();
        
        StringTokenizer tokenizer;
        AbstractFileScanner.TreeNode root = null;
        AbstractFileScanner.TreeNode parent = null;
        AbstractFileScanner.TreeNode current = null;
        
        // The base directory becomes a fixed chain of nodes: its first segment is the root,
        // absolute when the directory starts with a slash, and each later segment is a child named
        // with a trailing slash. Example: /data/in gives an absolute root data, whose file path is
        // /data, with a child in/. current ends on the deepest node, where includes attach.
        tokenizer = new StringTokenizer(baseDirectoryForRuntime, "/", false);
        while (tokenizer.hasMoreTokens())
        {
            if (parent != null)
            {
                current = new AbstractFileScanner.TreeNode(tokenizer.nextToken() + "/");
                parent.addChild(current);
            }
            else
            {
                current = new AbstractFileScanner.RootTreeNode(tokenizer.nextToken(),
                                                                   baseDirectoryForRuntime.startsWith("/") ? true : false);
                root = current;
            }
            parent = current;
        }
        
        Iterator includes_iter = includes.iterator();
        while (includes_iter.hasNext())
        {
            // This list will hold a list of strings that represents a sequence
            // of nodes in the tree.
            LinkedList chain = new LinkedList();
            // Give the token chain a starting link, which is either the root
            // node of the
            // tree has already been created, or the last link in the existing
            // tree.
        	File_Pattern include;
        	
        	// Entries may be FilePattern objects, cast to File_Pattern, or plain strings wrapped
        	// in a new File_Pattern.
        	Object filePatternObj = includes_iter.next();
        	if(filePatternObj instanceof FilePattern) {
        		include = (File_Pattern) filePatternObj;
        	} else {
        		include = new File_Pattern((String)filePatternObj,0);
        	}
            // With an empty base directory, the first loop created no node, so the first include
            // makes the root and later includes grow under it. Whether it is absolute comes from
            // the include itself; an include that differs from the root in that replaces it.
            if (baseDirectoryForRuntime.equalsIgnoreCase("") && (root == null
                    || ((AbstractFileScanner.RootTreeNode) root).isAbsolute() != include.getPattern().startsWith("/")))
            {
                // Example: with an empty base and the includes a/x and then /b, the first makes a
                // relative root and the second an absolute one that replaces it, so only the last
                // root made is returned.
                current = root = new AbstractFileScanner.RootTreeNode("",
                                                                       include.getPattern().startsWith("/") ? true : false);
            }
            tokenizer = new StringTokenizer(include.getPattern(), "/", false);
            while (tokenizer.hasMoreTokens())
            {
                String token = tokenizer.nextToken();
                chain.addLast(token);
                if (token.equalsIgnoreCase("**"))
                {
                    String allDirMatcher = "";
                    while (tokenizer.hasMoreTokens())
                    {
                        String sub_token = tokenizer.nextToken();
                        if (tokenizer.hasMoreTokens())
                        {
                            allDirMatcher += sub_token + "/";
                        }
                        else
                        {
                            allDirMatcher += sub_token;
                        }
                    }
                    if (!allDirMatcher.equalsIgnoreCase(""))
                    {
                        chain.addLast(allDirMatcher);
                    }
                }
            }
            ListIterator chain_iter = chain.listIterator();
            // If no node was set by the base directory or the root step above, the root is used as
            // the starting node.
            if(current == null) {
                current = root;
            }
            buildTreeRecursivley(chain_iter, current, include);
            // Each include is returned with the matching paths that building its branch recorded
            // on it.
            myIncludePatterns.add(include);
        }
        
        
        return new TreeRootAndIncludePatterns(root,myIncludePatterns);
    }
    
    private final boolean isIssueCdCommandsModeEnabled() {
        // True only for an FTP host in cd-commands mode; then every literal token is resolved on
        // the host instead of becoming a plain node.
        return fileCriteria.getHost() instanceof FtpHost && ((FtpHost)fileCriteria.getHost()).isIssueCdCommandsMode();
    }
    
    /**
     * Consumes one chain token per level and steps the shared iterator back before returning, so
     * each sibling in a caller's loop starts from the same remaining tokens.
     */
    private final void buildTreeRecursivley(ListIterator include, AbstractFileScanner.TreeNode node, File_Pattern myFilePattern)
    {
        if(include.hasNext()) {
            String token = (String)include.next();
            if(token == null) return;
            if (token.equalsIgnoreCase(""))
            {}
            else
            {
                if (token.equalsIgnoreCase("**"))
                {
                    // The link after ** is the joined rest of the pattern; it is read for the
                    // evaluator and stepped back over, so the rewind below leaves the iterator
                    // where this level found it. A trailing ** matches with *.
                    if(include.hasNext()) {
                        RegularExpressionEvaluator analyst = new RegularExpressionEvaluator((String)include.next());
                        makeLeavesForAllSubDirectories(analyst.getExpression(), node, analyst, myFilePattern);
                        include.previous();
                    } else {
                        RegularExpressionEvaluator analyst = new RegularExpressionEvaluator("*");
                        makeLeavesForAllSubDirectories(analyst.getExpression(), node, analyst, myFilePattern);
                    }
                } else if(token.equalsIgnoreCase("*") && include.hasNext())
                {
                    // Only a * followed by another token takes this route; a trailing * is
                    // evaluated on the host like any other final token below.
                    makeLeavesForDirectSubDirectories((String)include.next(), node, myFilePattern);
                }
                else
                {
                    //  unless there is no more variation in the include,
                    // in which case we must expand against the file system!
                  //  i.e. in FTP we must respond with cd


                    if(!isIssueCdCommandsModeEnabled() &&  !RegularExpressionEvaluator.hasWildcards(token) && include.hasNext()) 
                    {
                        // A literal directory with more tokens after it becomes a node without any
                        // file system lookup; an equal child, compared by file path, is reused so
                        // includes sharing a prefix share one branch.
                        AbstractFileScanner.TreeNode child_node = new AbstractFileScanner.TreeNode(token);
                        if (!node.getChildren().contains(child_node))
                        {
                            node.addChild(child_node);
                        }
                        else
                        {
                            List list = node.getChildren();
                            child_node = (AbstractFileScanner.TreeNode) list.get(list.indexOf(child_node));
                        }
                        buildTreeRecursivley(include, child_node, myFilePattern);    
                    } else 
                    {
                        // The token is evaluated under this node's path, with a flag telling
                        // evaluateToken whether more tokens follow. A failure is logged and the
                        // branch just ends here.
                        Set children=null;
                        try {
                            String path = node.getPath();
                            // An empty path, such as under an empty relative root, is passed as is
                            // rather than through appendSlash.
                            if(path.equalsIgnoreCase("")) {
                                children = evaluateToken(token, include.hasNext(), path);
                            } else {
                                children = evaluateToken(token, include.hasNext(), 
                                        FileCriteriaHelper.appendSlash(path,"/"));
                            }
                        } catch(FileActionException e) {
                            log.log(Level.SEVERE,"Could not evaluate include \""+token+"\".");
                        }
                        if(children!=null) {
                            for(Iterator child_iter = children.iterator();child_iter.hasNext();) {
                                HostFile child = (HostFile)child_iter.next();
                                AbstractFileScanner.TreeNode child_node = new AbstractFileScanner.TreeNode(child.getName());
                                child_node.setFile(child);
                                // Only a newly added child has its path recorded on the pattern;
                                // an existing equal child is reused and descended into again for
                                // the remaining tokens.
                                if(!node.getChildren().contains(child_node)) {
                                    node.addChild(child_node);
                                    myFilePattern.addMatchingFile(child_node.getFilePath());
                                } else {
                                    List list = node.getChildren();
                                    child_node = (AbstractFileScanner.TreeNode)list.get(list.indexOf(child_node));
                                }
                                buildTreeRecursivley(include, child_node, myFilePattern);    
                            }
                        }
                    }
                }
                // Steps back over this level's token so the caller sees the iterator as it was
                // before this call.
                if(include.hasPrevious()) {
                    include.previous();    
                }
            }
        }
    }    

    /**
     * Lists every directory and file under the node for the ** remainder, keeps directories and
     * recurses into them, and keeps a file only when the evaluator matches its node, recording its
     * path on the pattern. A listing failure is logged and ends only this level; the caller's loop
     * goes on.
     */
    private final void makeLeavesForAllSubDirectories(String include, AbstractFileScanner.TreeNode node, RegularExpressionEvaluator analyst,
            File_Pattern myFilePattern)
    {
        try
        {
            String path = node.getPath();
            Set children_set = listAllDirectoriesAndFiles(include, path.equalsIgnoreCase("") ? path : FileCriteriaHelper.appendSlash(path, "/"));
            
            for(Iterator iter = children_set.iterator();iter.hasNext();) {
                HostFile child = (HostFile)iter.next();
                AbstractFileScanner.TreeNode child_node = new AbstractFileScanner.TreeNode(child.getName());
                child_node.setFile(child);
                if (!node.getChildren().contains(child_node))
                {
                    node.addChild(child_node);
                }
                else
                {
                    List list = node.getChildren();
                    child_node = (AbstractFileScanner.TreeNode) list.get(list.indexOf(child_node));
                }
                if (child.isDirectory())
                {
                    makeLeavesForAllSubDirectories(include, child_node, analyst, myFilePattern);
                }
                else
                {
                    // A directory is kept even when nothing under it matches; only files are
                    // tested and removed.
                    if (!analyst.matches(child_node))
                    {
                        node.removeChild(child_node);
                    } else {
                        myFilePattern.addMatchingFile(child_node.getFilePath());
                    }
                }
            }
        }
        catch (FileActionException e)
        {
            log.log(Level.SEVERE,"Could not evaluate include \""+include+"\".");
            return;
        }
    }
    
    /**
     * For each directory directly under the node, evaluates the token inside it and adds as
     * children only the non-directory files whose names match that token.
     */
    private final void makeLeavesForDirectSubDirectories(String include, AbstractFileScanner.TreeNode node, File_Pattern myFilePattern)
    {
        try
        {
            Set children_set = listDirectories(FileCriteriaHelper.appendSlash(node.getPath(), "/"));
            for(Iterator iter = children_set.iterator();iter.hasNext();) {
                HostFile child = (HostFile)iter.next();
                // Entries of the listing that are not directories are skipped.
                if (child.isDirectory())
                {
                    AbstractFileScanner.TreeNode dirNode = new AbstractFileScanner.TreeNode(child.getName());
                    dirNode.setFile(child);
                    if (!node.getChildren().contains(dirNode))
                    {
                        node.addChild(dirNode);
                    }
                    else
                    {
                        List list = node.getChildren();
                        dirNode = (AbstractFileScanner.TreeNode) list.get(list.indexOf(dirNode));
                    }
                    Set files = evaluateToken(include, false, FileCriteriaHelper.appendSlash(dirNode.getPath(),"/"));
                    RegularExpressionEvaluator analyst = new RegularExpressionEvaluator(include);
                    for(Iterator files_iter = files.iterator(); files_iter.hasNext();) {
                        HostFile file = (HostFile)files_iter.next();
                        if(!file.isDirectory()) {
                            if( analyst.matches(file.getName()))
                            {
                                AbstractFileScanner.TreeNode childNode = new AbstractFileScanner.TreeNode(file.getName());
                                childNode.setFile(file);
                                dirNode.addChild(childNode);

                            }
                         
                        }
                    }
                }
            } 
        }
        catch (FileActionException e)
        {
            log.log(Level.SEVERE,"Could not evaluate include \""+include+"\".",e);
        }
    }

        
    /**
     * Subclasses supply the host listings; callers here cast each element of the returned sets to
     * HostFile.
     */
    abstract protected Set listDirectories(String parentPath);

    
    abstract protected Set listAllDirectoriesAndFiles(String include, String parentPath);    
    abstract protected Set evaluateToken(String token, boolean isLastToken, String parentPath)
            throws FileActionException;
 
    abstract public Set searchExistingFilesAndDirs() throws FileActionException;
    
    abstract public Set searchExistingTargetsFilesAndDirs(Set bases) throws FileActionException;
   
    abstract public void searchExistingFilesAndDirsForDelete(Set existingFileSet, Set h) throws FileActionException;
    
    abstract public Set searchExcludedFilesAndDirs() throws FileActionException;
    

    /**
     * Nodes are equal when their getFilePath values are equal, so contains and indexOf on a
     * children list find a sibling by name; the list is an ArrayList, so each lookup scans it.
     */
    public class TreeNode
    {
        private AbstractFileScanner.TreeNode parent;
        private List children;
        protected String file_path;
        private HostFile file;
        
        /**
         * Returns the new child, or null when a child with that file path is already present.
         */
        public AbstractFileScanner.TreeNode addChild(String file_path)
        {
            AbstractFileScanner.TreeNode child = new AbstractFileScanner.TreeNode(file_path);
            child.parent = this;
            if (!children.contains(child))
            {
                children.add(child);
                return child;
            }
            return null;
        }
        
        /**
         * The parent link is set only when the child is actually added, so a duplicate keeps its
         * own parent.
         */
        public void addChild(AbstractFileScanner.TreeNode child)
        {
            if (!children.contains(child))
            {
                child.parent = this;
                children.add(child);
            }
        }
        
        public void removeChild(AbstractFileScanner.TreeNode child)
        {
            children.remove(child);
        }
        
        public AbstractFileScanner.TreeNode getParent()
        {
            return parent;
        }
        
        public List getChildren()
        {
            return children;
        }
        
        public String getFilePath()
        {
            return file_path;
        }
        
        public boolean isRoot()
        {
            return parent == null ? true : false;
        }
        
        /**
         * Joins the ancestors' paths with this node's file path; a node with children gets a
         * trailing slash through appendSlash and a leaf does not, so a node's path changes once a
         * child is added. An empty name adds nothing.
         */
        public String getPath()
        {
            String path_string = "";
            if (getParent() != null)
            {
            	AbstractFileScanner.TreeNode parent = getParent();
            	path_string += parent.getPath();
            }
            String name = getFilePath();
            if (!name.equalsIgnoreCase(""))
            {
                if (children.size() > 0)
                {
                    path_string += FileCriteriaHelper.appendSlash(name, "/");
                }
                else
                {
                    path_string += name;
                }
            }
            return path_string;
        }
        
        public boolean equals(Object object)
        {
            // Only the file path is compared, not the parent, so equal names under different
            // parents are also equal.
            if (object instanceof AbstractFileScanner.TreeNode && getFilePath().equals(((AbstractFileScanner.TreeNode) object).getFilePath()))
                return true;
            return false;
        }
        
        public int hashCode()
        {
            return getFilePath().hashCode();
        }
        
        public void setFile(HostFile file)
        {
            this.file = file;
        }
        
        /**
         * Nodes built from the base directory or from literal tokens carry no HostFile; for them
         * one is made from getPath through the criteria's file system, and null is returned when
         * that fails.
         */
        public HostFile getFile()
        {
            if(file!=null) { return file; }
            
            try
            {
                return fileCriteria.getFileSystem().makeFileObject(getPath());
            }
            catch (FileActionException e)
            {
                return null;
            }
        }
        
        public TreeNode(String file_path)
        {
            this.file_path = file_path;
            this.children = new ArrayList();
        }
    }
    
    /**
     * A root whose getFilePath adds a leading slash when absolute, so an absolute root's path
     * starts with a slash.
     */
    public class RootTreeNode extends AbstractFileScanner.TreeNode
    {
        private boolean isAbsolute;
        
        public boolean isAbsolute()
        {
            return isAbsolute;
        }
        
        public String getFilePath()
        {
            if (isAbsolute)
            {
                return new StringBuffer("/").append(file_path).toString();
            }
            else
            {
                return file_path;
            }
        }
        
        public String getPath()
        {
            return super.getPath();
        }
        
        public RootTreeNode(String file_path, boolean isAbsolute)
        {
            super(file_path);
            this.isAbsolute = isAbsolute;
        }
    }
   
    /**
     * Collects the non-directory files below a root, depth first; the root itself is not examined,
     * only its descendants.
     */
    protected class FileLumberjack
    {
     
        private AbstractFileScanner.TreeNode root;
        
        private Set files;

        /**
         * getFiles is empty until this runs, and running it again adds to the same set.
         */
        public void walkTree()
        {
             walkTreeRecursivly(root);
        }
        
        private final void walkTreeRecursivly(AbstractFileScanner.TreeNode node)
        {
            if (node != null)
            {
                Iterator child_iter = node.getChildren().iterator();
                while(child_iter.hasNext())
                {
                	AbstractFileScanner.TreeNode child = (AbstractFileScanner.TreeNode) child_iter.next();
                  try
                  {
                  	// A failing isDirectory check is logged and the node is still descended into.
                  	HostFile hostFile = child.getFile();
                  	// getFile can return null, in which case the node adds no file.
                  	if (hostFile != null && !hostFile.isDirectory())
                  	{
                  		files.add(hostFile);
                  	}
                  }
                  catch (FileActionException e)
                  {
                      log.log(Level.WARNING,"Could not determine if \""+child.getPath()+"\" is a directory.");
                  }
                    
                    List children = child.getChildren();
                    if(children != null && !children.isEmpty())
                    {
                    	walkTreeRecursivly(child);
                    }
                }
            }
        }
        
        public Set getFiles()
        {
        	return files;
        	
        }
        
        
        public FileLumberjack(AbstractFileScanner.TreeNode root)
        {
            this.root = root;
            this.files = new HashSet();
        }
        

    }
    
    /**
     * The regex filters are read once here, so later changes to the criteria's filters are not
     * seen by filter.
     */
    protected AbstractFileScanner(FileCriteriaDev fileCriteria, Logger log){
        this.regexFilters = fileCriteria.getRegexFilters();
        this.fileCriteria = fileCriteria;
        this.log = log;
        this.retrieved_files = new HashSet();
        
    }
}
