package prisato.variables.file;

import java.io.Serializable;

/**
 * Persistent variable of the file create action: whether existing files are overwritten.
 */
public class File_Create implements Serializable, Cloneable {

    /**
     * False until set.
     */
    public boolean overwrite;

    public Object clone() throws CloneNotSupportedException {
        // A field-by-field copy through Object.clone.
        return super.clone();
    }
}
