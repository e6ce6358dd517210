package prisato.variables.file;

import prisato.variables.For_Each;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Persistent variable of the for-each-delimited-text-file action: the file criteria whose files it
 * reads, the delimiter, whether each file starts with a header row, the return type name (LIST or
 * MAP) and the current row.
 */
public class For_Each_Deli extends For_Each {

    /**
     * Criteria keep insertion order.
     */
    public Set files = new LinkedHashSet();
    public String delimiter;
    public boolean header;
    public String return_type;
    public int current_row;

    public Object clone() throws CloneNotSupportedException {
        For_Each_Deli clone = (For_Each_Deli) super.clone();
        // The clone gets its own set holding the same criteria objects. Adding or removing
        // criteria on one leaves the other alone.
        clone.files = new LinkedHashSet(files);
        return clone;
    }
}
