package prisato.file;

import flux.file.FileInfo;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;

/**
 * Information about a file on a UNC host.
 */
public class UncFileInfo extends FileInfo implements Serializable {

    /**
     * These setters write the fields FileInfo holds. Nothing checks the values, so null names,
     * dates, parents and URLs are stored as given.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }
}
