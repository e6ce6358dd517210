package flux.file;

import flux.EngineException;

/**
 * FTP host.
 *
 * @see FileFactory
 */
public interface FtpHost extends NetworkHost {
    /**
     * @return True if in passive mode
     */
    public boolean isPassiveMode();

    /**
     * Set passive mode. Sends PASV command instead of PORT where possible.
     *
     * @param passive true if passive mode
     */
    public void setPassiveMode( boolean passive );

    /**
     * @return Class used for parsing FTP file list
     */
    public Class getFileListParser() throws EngineException;

    /**
     * Set class used for parsing FTP file list
     *
     * @param fileListParser
     */
    public void setFileListParser( Class fileListParser ) throws EngineException;

    /**
     * @return True if issue "cd" commands
     */
    public boolean isIssueCdCommandsMode();

    /**
     * Set mode that determines if an FTP listing needs to issue "cd" commands
     * on each directory to find files.
     *
     * @param issueCdCommandsMode true if "cd" commands are issued
     */
    public void setIssueCdCommandsMode( boolean issueCdCommandsMode );

}
