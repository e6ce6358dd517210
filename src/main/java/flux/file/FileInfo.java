/*
 * A holder of public fields describing one file: its name, parent, size, modification date, URL,
 * and read and write flags.
 */
package flux.file;

import java.net.URL;
import java.util.Date;

public abstract class FileInfo {

    public String filename;

    public Date lastModified;

    public String parent;

    public long size;

    public URL url;

    public boolean read;

    public boolean write;
}
