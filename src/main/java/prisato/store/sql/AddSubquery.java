package prisato.store.sql;

import java.util.Iterator;
import java.util.List;

/**
 * Builds the IN clause of a query from a list: three elements give " IN (a, b, c)". Subclasses
 * decide what is written for each element, the element itself or a placeholder.
 */
public abstract class AddSubquery {

    /**
     * Returns what is written in the clause for the element.
     */
    protected abstract Object getValue(Object object);

    /**
     * With quoteElements each value is put in single quotes, as in " IN ('KEY', 'VALUE')".
     */
    public String createSubQuery(List elements, boolean quoteElements) {
        // An empty list gives " IN ()".
        StringBuffer sb = new StringBuffer(" IN (");
        for (Iterator it = elements.iterator(); it.hasNext();) {
            if (quoteElements) {
                sb.append("'").append(getValue(it.next())).append("'");
            } else {
                sb.append(getValue(it.next()));
            }
            // The separator is written only between elements, so none trails the last.
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return sb.toString();
    }
}
