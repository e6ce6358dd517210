package flux.file;

/**
 * FTP host that uses the FTP protocol over SSL.
 */
public interface FtpSslHost extends FtpHost {

}
