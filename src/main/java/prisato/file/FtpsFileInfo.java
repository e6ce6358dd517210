package prisato.file;

/**
 * Information about a file on an FTP host over SSL.
 */
public class FtpsFileInfo extends FtpFileInfo {
}
