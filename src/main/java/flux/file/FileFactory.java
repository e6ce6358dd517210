/*
 * Creates the file component's objects from one place. Methods taking objName return named actions
 * and triggers. The others return configuration objects: criteria, zip criteria, criteria pairs,
 * local, network, FTP, FTP-over-SSL, secure FTP and UNC hosts, and renamers.
 */
package flux.file;

import flux.EngineException;

public interface FileFactory {

    public FileCopyAction makeFileCopyAction( String objName );

    public FileCreateAction makeFileCreateAction( String objName );

    public FileCriteria makeFileCriteria();

    public FileCriteria makeFileCriteria( String baseDirectory );

    public FileCriteriaPair makeFileCriteriaPair();

    public FileDeleteAction makeFileDeleteAction( String objName );

    public FileExistTrigger makeFileExistTrigger( String objName );

    public FileModifiedTrigger makeFileModifiedTrigger( String objName );

    public FileMoveAction makeFileMoveAction( String objName );

    public FileNotExistTrigger makeFileNotExistTrigger( String objName );

    public FileRenameAction makeFileRenameAction( String objName );

    public ForEachDelimitedTextFileAction makeForEachDelimitedTextFileAction( String objName );

    public ForEachFileAction makeForEachFileAction( String objName );

    public FtpHost makeFtpHost();

    public FtpSslHost makeFtpSslHost();

    /**
     * Both renamer makers take the source pattern first and the target pattern second, and they
     * are the only methods here that declare EngineException.
     */
    public Renamer makeGlobRenamer( String fromPattern, String toPattern ) throws EngineException;

    public LocalHost makeLocalHost();

    public NetworkHost makeNetworkHost();

    public Renamer makeRegexRenamer( String fromPattern, String toPattern ) throws EngineException;

    public SecureFtpHost makeSecureFtpHost();

    public UncHost makeUncHost();

    public ZipFileCriteria makeZipFileCriteria();

}
