package prisato;

import java.beans.PropertyEditorSupport;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Property editor, named in ActionImplBeanInfo, for a set of strings such as the signals an
 * action monitors; the text is the strings separated by commas.
 */
public class StringSetEditor extends PropertyEditorSupport {

    public String getAsText() {
        Set set = (Set) getValue();
        if (set == null)
            return "";
        StringBuffer text = new StringBuffer();
        for (Iterator it = set.iterator(); it.hasNext();) {
            text.append(it.next());
            if (it.hasNext())
                text.append(",");
        }
        return text.toString();
    }

    public void setAsText(String text) {
        // A TreeSet sorts the strings and drops duplicates. The text " b, a,,b " becomes {a, b},
        // which is shown again as "a,b".
        Set set = new TreeSet();
        StringTokenizer tokens = new StringTokenizer(text, ",");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken().trim();
            // Empty pieces between commas are skipped. The text must not be null, since
            // StringTokenizer throws on null.
            if (token.length() > 0)
                set.add(token);
        }
        setValue(set);
    }
}
