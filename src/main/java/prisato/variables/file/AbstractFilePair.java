/*
 * Holds a list of File_Crit_Pr entries and clones it deeply, so the copy's entries can be changed
 * without touching the original's.
 */
package prisato.variables.file;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AbstractFilePair implements Serializable, Cloneable {

    public List pairs = new ArrayList();

    public Object clone() throws CloneNotSupportedException {

	AbstractFilePair file_pair = (AbstractFilePair) super.clone();
	file_pair.pairs = new ArrayList();

	for (Iterator it = pairs.iterator(); it.hasNext();) {
	    // Every element is cast to File_Crit_Pr, so the list must hold only that type or cloning
	    // fails with a ClassCastException.
	    File_Crit_Pr pair = (File_Crit_Pr) it.next();
	    file_pair.pairs.add(pair.clone());
	}
	return file_pair;
    }
}
