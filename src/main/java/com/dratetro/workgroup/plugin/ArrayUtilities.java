package com.dratetro.workgroup.plugin;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Utility methods for manipulating arrays.
 */
public class ArrayUtilities 
{ 
    private ArrayUtilities() {}

    /**
     * Converts the collection to an array of the specified component
     * type.
     */
    public static <E> E[] createArray(Collection<? extends E> v, Class<E> cls) {
      // The array is sized exactly, so toArray fills and returns it rather than allocating
      // another.
      E[] array = (E[])Array.newInstance(cls, v.size());
      return v.toArray(array);
    }

    /**
     * Creates a Vector sized to and filled with the array elements.
     */
    public static <E> Vector<E> createVector(E[] array) {
      Vector<E> v = new Vector<E>(array.length);
      for (E e : array)
        v.addElement(e);
      return v;
    }

    /**
     * List.remove removes only the first equal occurrence per element of objs; duplicates in v
     * survive unless repeated in objs.
     */
    public static void removeElements(List<?> v, Object[] objs) {
      for (Object o : objs)
        v.remove(o);
    }
  
    public static <E> void addElements(Vector<? super E> v, E[] objs) {
      v.ensureCapacity(v.size() + objs.length);
      for (E obj : objs)
        v.add(obj);
    }
  
    public static <E> void addElements(ArrayList<? super E> v, E[] objs) {
      v.ensureCapacity(v.size() + objs.length);
      for (E o : objs)
        v.add(o);
    }
  
    public static <E> void addElements(List<? super E> v, E[] objs) {
      v.addAll(Arrays.asList(objs));
    }
  
    public static <E> void addElements(List<? super E> v, List<E> v2)
    {
      v.addAll(v2);
    }

    /**
     * Works like List.indexOf.
     * @param array array to search
     * @param element element to check for
     * @return the index or -1 if the element was not found
     */
    public static int indexOf(Object[] array, Object element) {
        for (int i=0; i<array.length; i++) {
            if (eq(element, array[i]))
                return i;
        }
        return -1;
    }

    /**
     * Works like List.lastIndexOf.
     * @param array array to search
     * @param element element to check for
     * @return the index or -1 if the element was not found
     */
    public static int lastIndexOf(Object[] array, Object element) {
        for (int i=array.length-1; i>=0; i--) {
            if (eq(element, array[i]))
                return i;
        }
        return -1;
    }

    /**
     * Checks whether the collection has an element that compares equal to the
     * given element based on the comparator. This is an alternate to
     * Collection.contains which requires the element objects to implement
     * equals.
     * @param col collection to search
     * @param element element to check for
     * @param cmp comparator to be used for checking the equality
     * @return true if an equal element exists and false otherwise
     */
    public static <E> boolean contains(Collection<E> col, E element, Comparator<E> cmp) {
        for (E o : col) {
            if (cmp.compare(element, o) == 0)
                return true;
        }
        return false;
    }

    /**
     * Removes the first element from the collection which compares equal
     * to the given element based on the comparator. This is an alternate to
     * Collection.remove which requires the element objects to implement
     * equals.
     * @param col collection to search
     * @param element element to remove
     * @param cmp comparator to be used for checking the equality
     * @return true of an equal element was found and removed and false otherwise
     */
    public static <E> boolean remove(Collection<E> col, E element, Comparator<E> cmp) {
        Iterator<E> i = col.iterator();
        while (i.hasNext()) {
            E o = i.next();
            if (cmp.compare(element, o) == 0) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    public static <E> void copyInto(List<? extends E> v, int len, E[] array) {
      copyInto(v, 0, len, array);
    }
  
    /**
     * Fills array[0..len) from v[src_off..src_off+len); the array must hold at least len elements.
     */
    public static <E> void copyInto(List<? extends E> v, int src_off, int len, E[] array)
    {
      for (int i = 0; i < len; i++)
        array[i] = v.get(i + src_off);
    }

    public static <E> E[] addElement(E[] a, E o) {
      int length = Array.getLength(a);
      // The new array keeps a's runtime component type, not E's, so storing an element of another
      // type throws ArrayStoreException; a must not be null.
      E[] n = (E[])Array.newInstance(getElementType(a), length + 1);
      System.arraycopy(a, 0, n, 0, length);
      n[length] = o;
      return n;
    }
  
    public static <E> E[] addElements(E[] a, E[] a2) {
      // Because && binds tighter than ||, a null a2 returns a even if a is null; an empty a2
      // returns a only when a is non-null.
      if (a2 == null || a2.length == 0 && a != null)
        return a;
      // The result can be one of the inputs rather than a copy, so callers must not assume a fresh
      // array.
      if (a == null || a.length == 0)
        return a2;
      
      E[] n = (E[])Array.newInstance(getElementType(a), a.length + a2.length);
      System.arraycopy(a, 0, n, 0, a.length);
      System.arraycopy(a2, 0, n, a.length, a2.length);
      return n;
    }
  
    /**
     * An empty v returns a itself; otherwise a must not be null.
     */
    public static <E> E[] addElements(E[] a, List<? extends E> v) {
      if (v.size() == 0)
        return a;
  
      int length = a.length;
      E[] n = (E[])Array.newInstance(getElementType(a), length + v.size());
      System.arraycopy(a, 0, n, 0, length);
      for (int i = 0; i < v.size(); i++)
        n[length + i] = v.get(i);
      return n;
    }

    private static Class getElementType(Object a) 
    {
      return a.getClass().getComponentType();
    }
  
    /**
     * Prints the contents of an array to the specified
     * print stream.
     * @param array array to be printed
     * @param out stream on which to print the array
     */
    public static void dumpArray(long[] array, PrintStream out)
    {
        if (array == null)
            printNullString(out);
        else {
            printArrayStart(out);
            for(int i=0; i<array.length; i++) {
                if (i != 0)
                    printArraySeparator(out);
                out.print(array[i]);
            }
            printArrayEnd(out);
        }
    }

    /**
     * Prints the contents of an array to the specified
     * print stream.
     * @param array array to be printed
     * @param out stream on which to print the array
     */
    public static void dumpArray(int[] array, PrintStream out)
    {
        if (array == null)
            printNullString(out);
        else {
            printArrayStart(out);
            for(int i=0; i<array.length; i++) {
                if (i != 0)
                    printArraySeparator(out);
                out.print(array[i]);
            }
            printArrayEnd(out);
        }
    }

    /**
     * Prints the contents of an array to the specified
     * print stream.
     * @param array array to be printed
     * @param out stream on which to print the array
     */
    public static void dumpArray(short[] array, PrintStream out)
    {
        if (array == null)
            printNullString(out);
        else {
            printArrayStart(out);
            for(int i=0; i<array.length; i++) {
                if (i != 0)
                    printArraySeparator(out);
                out.print(array[i]);
            }
            printArrayEnd(out);
        }
    }

    /**
     * Prints the contents of an array to the specified
     * print stream.
     * @param array array to be printed
     * @param out stream on which to print the array
     */
    public static void dumpArray(char[] array, PrintStream out)
    {
        if (array == null)
            printNullString(out);
        else {
            printArrayStart(out);
            for(int i=0; i<array.length; i++) {
                if (i != 0)
                    printArraySeparator(out);
                char c = array[i];
                // Each char prints as its numeric code, e.g. 'A' prints "65 (A)"; the character
                // follows only for letters and digits.
                out.print((int)c);
                if (Character.isLetterOrDigit(c)) {
                    out.print(" (");
                    out.print(Character.toString(c));
                    out.print(")");
                }
            }
            printArrayEnd(out);
        }
    }

    /**
     * Prints the contents of an array to the specified
     * print stream, in hex format.
     * @param array array to be printed
     * @param out stream on which to print the array
     */
    public static void dumpArray(byte[] array, PrintStream out)
    {
        if (array == null)
            printNullString(out);
        else {
            printArrayStart(out);
            for(int i=0; i<array.length; i++) {
                if (i != 0)
                    printArraySeparator(out);
                out.print("0x");
                // Masking drops the sign extension, so -1 prints as 0xff, not 0xffffffff; no
                // leading zero is added, so 10 prints as 0xa.
                out.print(Integer.toHexString(array[i] & 0x000000ff));
            }
            printArrayEnd(out);
        }
    }

    /**
     * Prints the contents of an array to the specified
     * print stream.
     * @param array array to be printed
     * @param out stream on which to print the array
     */
    public static void dumpArray(boolean[] array, PrintStream out)
    {
        if (array == null)
            printNullString(out);
        else {
            printArrayStart(out);
            for(int i=0; i<array.length; i++) {
                if (i != 0)
                    printArraySeparator(out);
                out.print(array[i]);
            }
            printArrayEnd(out);
        }
    }

    /**
     * Prints the contents of an array to the specified
     * print stream.
     * <br>Uses the toString() method of the object.
     * @param array array to be printed
     * @param out stream on which to print the array
     */
    public static void dumpArray(Object[] array, PrintStream out)
    {
        if (array == null)
            printNullString(out);
        else {
            printArrayStart(out);
            for(int i=0; i<array.length; i++) {
                if (i != 0)
                    printArraySeparator(out);
                out.print(array[i]);
            }
            printArrayEnd(out);
        }
    }

    private static void printArrayStart(PrintStream out) {
        out.print("[");
    }

    private static void printArrayEnd(PrintStream out) {
        out.println("]");
    }

    private static void printArraySeparator(PrintStream out) {
        out.print(", ");
    }

    private static void printNullString(PrintStream out) {
        out.println("null");
    }

    /**
     * Returns an unmodifiable iterator over the contents of
     * the specified collection.  Calling remove on the iterator
     * will always throw an UnsupportedOperationException.
     */
    public static <E> Iterator<E> unmodifiableIterator(final Collection<E> collection)
    {
        final Iterator<E> innerIterator = collection.iterator();

        return new Iterator<E>()
        {
            public boolean hasNext()
            {
                return innerIterator.hasNext();
            }

            public E next()
            {
                return innerIterator.next();
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Collects the remaining elements of the iterator
     * into an ArrayList.
     */
    public static <E> ArrayList<E> list(Iterator<E> iter, int initialCapacity)
    {
        ArrayList<E> result = new ArrayList<E>(initialCapacity);
        while(iter.hasNext())
            result.add(iter.next());
        return result;
    }

    public static <E> ArrayList<E> list(Iterator<E> iter)
    {
        return list(iter, 10);
    }

    /**
     * Returns true if both collections contain the same
     * elements, regardless of their order.
     */
    public static boolean equalsIgnoreOrder(Collection<?> list1, Collection<?> list2)
    {
        return equalsIgnoreOrder_impl(list1.toArray(), list2.toArray());
    }

    /**
     * Creates two new arrays from the contents of the two
     * specified arrays.  Sorts the contents of each array.  
     * Compares the sorted contents to determine if
     * they contain the same elements.
     */
    public static <E> boolean equalsIgnoreOrder(E[] array1, E[] array2)
    {
        // Cloned so sorting does not reorder the caller's arrays; the collection overload needs no
        // clone since toArray already returns new arrays.
        return equalsIgnoreOrder_impl(array1.clone(), array2.clone());
    }

    /**
     * Returns true if the specified collections have no
     * elements in common, determined using Collections.disjoint.
     */
    public static boolean disjoint(Collection<?> c1, Collection<?> c2) {
      return Collections.disjoint(c1, c2);
    }

    private static boolean eq(Object o1, Object o2) {
        // Null-safe equality: two nulls count as equal.
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    private static <E> boolean equalsIgnoreOrder_impl(E[] array1, E[] array2)
    {
        // Non-Comparable elements are ordered by hash code, so distinct objects with equal hash
        // codes may sort differently in each array and give a false result; a null element throws.
        Comparator<E> comparator = new Comparator<E>()
                {
                    public int compare(E o1, E o2)
                    {
                        if (o1 instanceof Comparable)
                            return ((Comparable)o1).compareTo(o2);

                        int hashCode1 = o1.hashCode();
                        int hashCode2 = o2.hashCode();
                        // Compared directly rather than subtracted, so hash codes far apart
                        // still give a consistent order.
                        return (hashCode1 < hashCode2 ? -1 : (hashCode1 == hashCode2 ? 0 : 1));
                    }
                };
                
        Arrays.sort(array1, comparator);
        Arrays.sort(array2, comparator);
        return Arrays.equals(array1, array2);
    }

}
