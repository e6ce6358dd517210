package prisato.file;

/**
 * Information about a file on an SFTP host.
 */
public class SftpFileInfo extends FtpFileInfo {
}
