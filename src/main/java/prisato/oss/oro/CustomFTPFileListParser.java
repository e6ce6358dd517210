/*
 * Adapts a pluggable FtpFileListParser, loaded by class at construction, to the FtpFileParser
 * interface. parse reads a listing line by line, asks the custom parser whether each line is a
 * header and for its name, timestamp, directory flag and size, and collects the resulting FtpFile
 * entries into an enumeration. getDateTime turns an entry's date and time strings back into a
 * Date, handling both entries built here and listing-style date text.
 */
package prisato.oss.oro;

import com.jscape.inet.ftp.FtpFile;
import com.jscape.inet.ftp.FtpFileParser;

import flux.file.FtpFileListParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CustomFTPFileListParser implements FtpFileParser {

    /**
     * Set once by the constructor and used by every parseFTPEntry call; lines cannot be parsed
     * before it is set.
     */
    private FtpFileListParser custom_parser = null;

    public Enumeration parse(InputStream listStream, String encoding) 
		throws IOException {
        // Wraps the stream in a reader that decodes with the platform default charset and hands
        // off to parse(BufferedReader), which also closes it.
        return parse(new BufferedReader(new InputStreamReader(listStream)));
    }

    public Date getDateTime(FtpFile file) throws ParseException {
        // Entries built by parseFTPEntry carry no date and hold Date.toString() text as time.
        if (file.getDate() == null || file.getDate().length() == 0) {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
                .parse(file.getTime());
        }
        // Joins date and time with one space, e.g. date "Mar 05" and time "14:30" give "Mar 05
        // 14:30".
        String dateMod = new StringBuffer().append(file.getDate())
			.append(" ").append(file.getTime()).toString();
        SimpleDateFormat format = new SimpleDateFormat();
        // The pattern uses the default locale's symbols, so month names must match that locale.
        format.applyLocalizedPattern("MMM dd HH:mm");
        Date date = null;
	boolean hasYear = false;
        try {
            date = format.parse(dateMod);
        } catch (ParseException e) {
            // A string such as "Mar 05 2004 00:00" fails the first pattern and is read with a year
            // instead.
            format.applyLocalizedPattern("MMM dd yyyy HH:mm");
            date = format.parse(dateMod);
	    hasYear = true;
        }
	// A pattern without a year leaves the parsed Date in 1970, so the year is replaced by the
	// current year: "Mar 05 14:30" becomes March 5 of this year at 14:30.
	if (!hasYear) {
	    Calendar gc = new GregorianCalendar();
            int currentYear = gc.get(Calendar.YEAR);
            gc.setTime(date);
            gc.set(Calendar.YEAR,currentYear);
            date = gc.getTime();
	}
        return date;
    }

    public Date getFileDate(String text) throws ParseException {
	return null;
    }

    /**
     * Builds the entry list from every non-empty line the custom parser accepts; lines it marks as
     * headers or cannot name or date are dropped silently. If the stream has no lines at all, the
     * list stays null and null is handed to the enumeration.
     */
    public Enumeration parse(BufferedReader reader) throws IOException {

        List result = null;
        String line = reader.readLine();
        if(line!=null) {
            result = new ArrayList();
            while (line!=null){
                try{
                    if(!line.equals("") && line.length()!=0) {
                        FtpFile entry = parseFTPEntry(line);
                        if(entry!=null){
                            // Entries with an empty file name are left out of the result.
                            if(!entry.getFilename().equals(""))
                                result.add(entry);
                            }
                        }
                }catch(ParseException e){
                    // A parse failure on any line stops the whole listing and surfaces as an
                    // IOException carrying the same message.
                    throw new IOException(e.getMessage());
                }
                line = reader.readLine();
            }
        }
        if(line!=null) { // skip remaining stuff
		while((line = reader.readLine())!=null);
        }
        // Closing the reader also closes the stream it wraps.
        reader.close();
        return new FtpFileEnumeration(result);
    }

    /**
     * Returns null for header lines and for lines whose name or timestamp the custom parser
     * returns as null; parse treats null as skip.
     */
    private final FtpFile parseFTPEntry(String line) throws ParseException {
        if(custom_parser.isHeader(line)) {
            return null;
        } else {
            String name = custom_parser.parseForFileName(line);
            Date timeStamp = custom_parser.parseForTimestamp(line);
            if (name==null || timeStamp==null)
                return null;
            FtpFile ftpFile = new FtpFile(name);
            ftpFile.setDirectory(custom_parser.isDirectory(line));
            // The timestamp is kept as Date.toString() text with no date field, which is the case
            // getDateTime parses back with the matching pattern.
            ftpFile.setTime(timeStamp.toString());
            Long size = new Long(custom_parser.parseForFileSize(line));
            if(size!=null) {
                // The size is stored as a decimal string.
                ftpFile.setFilesize(size.toString());
            }
            return ftpFile;
        }

    }

    /**
     * The class must have an accessible no-argument constructor and implement FtpFileListParser,
     * otherwise construction fails with the declared exceptions or a ClassCastException.
     */
    public CustomFTPFileListParser(Class listParser) 
		throws IllegalAccessException, InstantiationException {
        custom_parser = (FtpFileListParser)listParser.newInstance();
    }
}
