package prisato.core;

import prisato.util.CaseInsensitiveStringComparator;

import java.util.TreeSet;

/**
 * A sorted set of strings that ignores case, so "Done" and "done" are one element. Signal names
 * and reserved names are kept in it.
 */
public class CaseInsensitiveSet extends TreeSet
{
  public CaseInsensitiveSet()
  {
    // TreeSet decides membership by this comparator alone, never by equals.
    super(new CaseInsensitiveStringComparator());
  }
}
