/*
 * Interface for searches that return sets of existing files, directories or both, excluded
 * entries, and targets for a given source set. The deletion search instead takes target and source
 * sets and returns nothing. Every method may throw FileActionException.
 */
package prisato.file;

import flux.file.FileActionException;

import java.util.Set;

public interface FileScanner {
	
	public Set searchExistingFilesAndDirs() throws FileActionException;
	
	public Set searchExistingTargetsFilesAndDirs(Set sourceFiles) throws FileActionException;

	public void searchExistingFilesAndDirsForDelete(Set targetFiles, Set sourceFiles) throws FileActionException;
    
    public Set searchExistingDirs() throws FileActionException;
    
    public Set searchExistingFiles() throws FileActionException;
    
    public Set searchExcludedFilesAndDirs() throws FileActionException;

    
}
