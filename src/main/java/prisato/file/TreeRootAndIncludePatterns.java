package prisato.file;

import java.util.Set;

/**
 * This class is a simple value object which will hold certain pieces of information
 * important to implementing a scanning "action". It holds the tree root and
 * the include pattern of the most unique node on the tree for that root.
 * @see AbstractFileScanner.TreeNode
 */
public class TreeRootAndIncludePatterns
{
    /**
     * Both fields stay null when built with the no-argument constructor until their setters are
     * called.
     */
    private AbstractFileScanner.TreeNode root;
    private Set includePatterns;
    /**
     * This is a set of any files found for the host by the scanner.
     * It's null by default.
     */
    private Set hostFiles;

    /**
     * Returns the root TreeNode.
     * @return TreeNode The root.
     */
    public AbstractFileScanner.TreeNode getRoot()
    {
	return root;
    }
    /**
     * Returns a Set of pattern Strings, these pattern Strings should also be used
     * to create the RegularExpressionEvaluator which is associated with a particular
     * tree but it's also useful to hold a reference here in case they are needed
     * for implementing some further function.
     * @return Set The include patterns.
     */
    public Set getIncludePatterns()
    {
	return includePatterns;
    }
    
    public Set getHostFiles()
    {
        return hostFiles;
    }

    public void setRoot(final AbstractFileScanner.TreeNode pRoot)
    {
	root = pRoot;
    }
    public void setIncludePatterns(final Set pIncludePatterns)
    {
	includePatterns = pIncludePatterns;
    }
    public void setHostFiles(final Set pHostFiles)
    {
        hostFiles = pHostFiles;
    }

    public TreeRootAndIncludePatterns()
    {
	
    }

    /**
     * The host file set is left null here; setHostFiles fills it after a scan.
     */
    public TreeRootAndIncludePatterns(final AbstractFileScanner.TreeNode pRoot, final Set pIncludePatterns)
    {
	this.root = pRoot;
	this.includePatterns = pIncludePatterns;
    }
}
