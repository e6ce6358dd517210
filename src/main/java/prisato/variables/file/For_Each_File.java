package prisato.variables.file;

import prisato.variables.For_Each;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Persistent variable of the for-each-file action: the file criteria whose files it walks.
 */
public class For_Each_File extends For_Each {

    public Set files = new LinkedHashSet();

    public Object clone() throws CloneNotSupportedException {
        For_Each_File clone = (For_Each_File) super.clone();
        // A new set holding the same criteria, so either side can add or remove criteria without
        // affecting the other.
        clone.files = new LinkedHashSet(files);
        return clone;
    }
}
