package prisato;

import java.beans.PropertyEditorSupport;
import java.util.Iterator;
import java.util.Map;

/**
 * Property editor, named in ActionImplBeanInfo, for an action's runtime data map; the text lists
 * each source and its target as "source=target", separated by commas. The map is only shown as
 * text, not set from it.
 */
public class RuntimeDataMapEditor extends PropertyEditorSupport {

    /**
     * A map of a to b and c to d reads "a=b,c=d", in the map's iteration order. A null map reads
     * as empty text.
     */
    public String getAsText() {
        Map map = (Map) getValue();
        if (map == null)
            return "";
        StringBuffer text = new StringBuffer();
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            text.append(entry.getKey()).append("=").append(entry.getValue());
            if (it.hasNext())
                text.append(",");
        }
        return text.toString();
    }
}
