package prisato.variables.file;

import flux.file.SortOrder;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Persistent variable of the file triggers: the file criteria they poll, how often, and the order of the
 * matches they report.
 */
public class File_T implements Serializable, Cloneable {

    /**
     * Insertion order is kept, and the clone copies it.
     */
    public Set files = new LinkedHashSet();
    public String polling_delay = "+1m";
    /**
     * Null until set.
     */
    public SortOrder sort_order;

    public Object clone() throws CloneNotSupportedException {
        File_T clone = (File_T) super.clone();
        // Only the set is new; the criteria in it are shared with the original.
        clone.files = new LinkedHashSet(files);
        return clone;
    }
}
