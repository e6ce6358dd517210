package flux.file;

import java.text.ParseException;
import java.util.Date;

/**
 * Parses the lines of an FTP server's directory listing that the built-in parsers can't read. An
 * FTP host given such a parser class creates one instance through its no-argument constructor and
 * hands it every line of a listing.
 */
public interface FtpFileListParser {

    /**
     * @return whether the line is a header line rather than an entry
     */
    public boolean isHeader( String line );

    /**
     * @return the name of the file or directory on the line
     */
    public String parseForFileName( String line );

    /**
     * @return the last-modified time of the entry on the line
     */
    public Date parseForTimestamp( String line ) throws ParseException;

    /**
     * @return whether the entry on the line is a directory
     */
    public boolean isDirectory( String line );

    /**
     * @return the size in bytes of the entry on the line
     */
    public long parseForFileSize( String line );
}
