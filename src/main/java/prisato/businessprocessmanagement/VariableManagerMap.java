package prisato.businessprocessmanagement;

import flux.VariableManager;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Read-only Map view of a flow chart's variable manager, so the renderers find the data already
 * entered for a form by component id.
 */
public class VariableManagerMap extends AbstractMap {

    private final VariableManager variableManager;

    public VariableManagerMap(VariableManager variableManager) {
        this.variableManager = variableManager;
    }

    public Object get(Object key) {
        // The name is checked first so the variable manager is only asked for names it holds;
        // other keys give null.
        if (!(key instanceof String) || !variableManager.contains((String) key)) {
            return null;
        }
        return variableManager.get((String) key);
    }

    /**
     * This is answered directly rather than by AbstractMap's scan of entrySet.
     */
    public boolean containsKey(Object key) {
        return key instanceof String && variableManager.contains((String) key);
    }

    /**
     * Each call builds a fresh snapshot holding immutable entries.
     */
    public Set entrySet() {
        Set entries = new HashSet();
        for (Iterator it = variableManager.getNames().iterator(); it.hasNext();) {
            String name = (String) it.next();
            entries.add(new SimpleImmutableEntry(name, variableManager.get(name)));
        }
        return entries;
    }
}
