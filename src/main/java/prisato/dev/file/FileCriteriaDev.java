package prisato.dev.file;

import flux.EngineException;
import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileCriteria;
import flux.file.Renamer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.SortedSet;

/**
 * File criteria as the engine uses them: the files they select on their file system, and the
 * streams to and from those files.
 */
public interface FileCriteriaDev extends FileCriteria {

    /**
     * The file system these criteria select files on.
     */
    public FileSystemDev getFileSystem();

    /**
     * @return the base directory as the file system reads it at run time
     */
    public String getBaseDirectoryForRuntime() throws FileActionException;

    /**
     * @return the target names the source files map to under these (target) criteria
     */
    public SortedSet generateTargetFiles(String filename, FileCriteriaDev source, FileCriteriaDev target,
            boolean preserveDirectoryStructure, Renamer renamer) throws FileActionException;

    /**
     * Files and directories the criteria match.
     */
    public Set searchExistingFilesAndDirs() throws FileActionException;

    /**
     * Files only, without directories.
     */
    public Set searchExistingFiles() throws FileActionException;

    /**
     * Those the criteria exclude.
     */
    public Set searchExcludedFilesAndDirs() throws FileActionException;

    /**
     * Directories only.
     */
    public Set searchExistingDirs() throws FileActionException;

    /**
     * Puts the matching files into includesResult and the ones the regular expression filters
     * drop into filtered.
     */
    public void searchExistingFilesAndDirsForDelete(Set includesResult, Set filtered) throws FileActionException;

    /**
     * Deletes the files and directories the criteria match.
     * @return the number of files that could not be deleted
     */
    public long delete(FlowContext flowContext) throws EngineException, FileActionException;

    /**
     * Creates the files and, for includes ending in a separator, the directories the criteria
     * name.
     * @return the number of files that could not be created
     */
    public long create(FlowContext flowContext, boolean overWriteExisting) throws FileActionException;

    /**
     * Public here, unlike Object.clone, so callers outside the package can copy criteria.
     */
    public Object clone() throws CloneNotSupportedException;

    /**
     * Takes the flow context, unlike makeOutputStream.
     */
    public InputStream makeInputStream(String file, FlowContext flowContext) throws FileActionException;

    public OutputStream makeOutputStream(String file) throws FileActionException;
}
