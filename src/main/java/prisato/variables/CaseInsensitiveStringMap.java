package prisato.variables;

import prisato.util.CaseInsensitiveStringComparator;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * A map with string keys that ignores their case, so "Priority" and "PRIORITY" name one entry.
 * Message properties and bodies are kept in it. The no-argument constructor lets the store make
 * one by reflection.
 */
public class CaseInsensitiveStringMap extends TreeMap
{
  public CaseInsensitiveStringMap()
  {
    // With keys compared ignoring case, putting "PRIORITY" after "Priority" replaces the value,
    // and TreeMap keeps the key "Priority".
    super(new CaseInsensitiveStringComparator());
  }

  /**
   * The store rebuilds a sorted map through its constructor that takes the map's comparator.
   */
  public CaseInsensitiveStringMap(Comparator comparator)
  {
    // Case is ignored only if the comparator given does so; any comparator is accepted.
    super(comparator);
  }
}
