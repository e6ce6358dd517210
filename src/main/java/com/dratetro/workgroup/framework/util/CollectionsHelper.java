package com.dratetro.workgroup.framework.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public class CollectionsHelper 
{
    private CollectionsHelper()
    {
        assert(false);
    }

    /**
     *  Returns true if collection <code>c</code> contains at least 
     *  one instance of class <code>cls</code>.
     */
    public static boolean containsInstanceOf(Collection<?> c, Class cls) {
        // A null collection or class throws NullPointerException; an empty collection returns
        // false.
        Iterator it = c.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (cls.isInstance(o)) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Returns new Collection instance of items of <code>c</code>
     *  that are instances of <code>cls</code>.
     */
    public static <T> Collection<T> findInstancesOf(Collection<T> c, Class cls) {
        return doFindInstancesOf(c, cls, true);
    }
    
    /**
     *  Returns new Collection instance of items of <code>c</code>
     *  that are NOT instances of <code>cls</code>.
     */
    public static <T> Collection<T> stripInstancesOf(Collection<T> c, Class cls) {
        return doFindInstancesOf(c, cls, false);
    }
    
    private static <T> Collection<T> doFindInstancesOf(Collection<T> c, Class cls, boolean match) {
        // Always a fresh ArrayList, so input order and duplicates are kept and an empty input
        // gives an empty list.
        List<T> rv = new ArrayList<T>();
        
        boolean notMatch = !match;
        
        for (T o : c) {
            // XOR with the inverted flag keeps items whose instance test equals match: true keeps
            // instances, false keeps the rest.
            if (notMatch ^ cls.isInstance(o)) {
                rv.add(o);
            }
        }
        
        return rv;
    }
    
    /**
     *  Compares content of arrays for equality.
     *  Two arrays are equal if they contain
     *  the same set of elements.  Order matters not.
     *  For example {"a", "b", "a"} and {"a", "b"} are equal.
     */
    public static boolean equalSets( Object[] a, Object[] b ) {
        boolean rv = false;
        
        // Two null arrays are equal; one null and one non-null are not.
        if ( null == a ) {
            rv = (null == b);
        } else if ( null == b ) {
            rv = false;
        } else {
            // Duplicates and order are ignored through set equality, so {"a","b","a"} equals
            // {"b","a"}.
            rv = (new HashSet<Object>(Arrays.asList(a))).equals(new HashSet<Object>(Arrays.asList(b)));
        }
        return rv;
    }
}
