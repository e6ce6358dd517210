package prisato.variables;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Properties whose keys ignore case: a key is stored as first given, and looking up or replacing
 * it under another case finds the same entry. A process action's command properties are kept in it.
 */
public class CaseInsensitiveProperties extends Properties
{
  public synchronized Object put(Object key, Object value)
  {
    // For example, put("Path", "a") then put("PATH", "b") leaves one entry under "Path" whose
    // value is "b".
    return super.put(findKey(key), value);
  }

  public synchronized Object get(Object key)
  {
    return super.get(findKey(key));
  }

  public String getProperty(String key)
  {
    Object value = get(key);
    // Unlike Properties.getProperty, the defaults are not searched, and a value that is not a
    // String gives null.
    return value instanceof String ? (String) value : null;
  }

  public synchronized boolean containsKey(Object key)
  {
    return super.containsKey(findKey(key));
  }

  public synchronized Object remove(Object key)
  {
    return super.remove(findKey(key));
  }

  public synchronized void putAll(Map map)
  {
    for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      // Each entry goes through put, so a key differing only in case replaces the stored entry.
      put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Returns the stored key that equals the given one ignoring case, or the given key itself.
   */
  private final Object findKey(Object key)
  {
    // An exact match skips the scan. Otherwise every stored key is compared, so a lookup takes
    // time linear in the size. Keys that are not Strings are matched only exactly.
    if (key instanceof String && !super.containsKey(key)) {
      for (Iterator it = keySet().iterator(); it.hasNext();) {
        Object existing = it.next();
        if (existing instanceof String && ((String) existing).equalsIgnoreCase((String) key)) {
          return existing;
        }
      }
    }
    return key;
  }
}
