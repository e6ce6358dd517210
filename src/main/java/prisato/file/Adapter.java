package prisato.file;

import flux.file.FileActionException;
import flux.file.FilePattern;

import java.util.Set;

/**
 * Scans files under a base directory by include and exclude patterns, for one kind of connection.
 */
public interface Adapter {

    /**
     * The exclusion patterns for the scans.
     */
    public void addExclude( String exclude );
    
    /**
     * The exclusion patterns for the scans.
     */
    public void addExcludes( Set excludes );
    
    /**
     * The inclusion patterns for the scans.
     */
    public void addInclude( FilePattern include );
    
    /**
     * The inclusion patterns for the scans.
     */
    public void addIncludes( Set includes );

    /**
     * The base directory of the source files.
     * 
     * @return The base directory rooting the files to be scanned.
     */
    public String getBaseDir();

    /**
     * @return The patterns excluded from the scanning criteria.
     */
    public Set getExcludes();
    
    /**
     * Entries found by the scan but rejected by the exclude patterns.
     */
    public Set getExcludedFiles();
    public Set getExcludedDirectories();
    
    /**
     * The directories that match the inclusion criteria and were not excluded.
     */
    public Set getIncludedDirectories();

    /**
     * The files that match the inclusion criteria and were not excluded.
     */
    public Set getIncludedFiles();

    /**
     * The set of patterns to include.
     */
    public Set getIncludes();

    /**
     * This method implements a connector-specific source  
     * scan for files.  After this call returns, the scan results are ready to be used.
     * @throws FileActionException
     */
    public void scan()
        throws FileActionException;

    /**
     * This method implements a connector-specific target scan for files.
     * After this call returns, the scan results are ready to be used.
     * @throws FileActionException
     */
    public void scanTargets()
        throws FileActionException;
    
    /**
     * Sets the base directory of the scan
     */
    public void setBaseDir(String baseDir);

}
