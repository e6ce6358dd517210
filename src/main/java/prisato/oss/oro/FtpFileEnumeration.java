package prisato.oss.oro;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The entries of a parsed FTP listing, in listing order; a null list is an empty listing.
 */
public class FtpFileEnumeration implements Enumeration {

    private final Enumeration entries;

    public FtpFileEnumeration(List entries) {
        // Collections.enumeration walks the list's own iterator, so the list must not change while
        // it is being read.
        this.entries = Collections.enumeration(entries != null ? entries : Collections.EMPTY_LIST);
    }

    public boolean hasMoreElements() {
        return entries.hasMoreElements();
    }

    public Object nextElement() {
        return entries.nextElement();
    }
}
