package prisato;

import flux.StringMapEntry;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the key and value of a flux.StringMapEntry.
 */
public class StringMapEntryImpl implements Serializable
{
  private String key;
  private String value;

  public String getKey()
  {
    return key;
  }

  public String getValue()
  {
    return value;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * Turns each entry of the map into a StringMapEntry, keys and values taken as strings, in the
   * map's iteration order. A null key or value stays null.
   */
  public static StringMapEntry[] toArray(Map map)
  {
    // The map must not be null, and it must not change during the call, since the array is sized
    // from size() before iterating.
    StringMapEntry[] result = new StringMapEntry[map.size()];
    int i = 0;
    for (Iterator it = map.entrySet().iterator(); it.hasNext(); i++) {
      Map.Entry entry = (Map.Entry) it.next();
      result[i] = new StringMapEntry();
      // Each key and value becomes its toString text, so a key 1 and a value true give "1" and
      // "true".
      result[i].setKey(entry.getKey() == null ? null : entry.getKey().toString());
      result[i].setValue(entry.getValue() == null ? null : entry.getValue().toString());
    }
    return result;
  }
}
