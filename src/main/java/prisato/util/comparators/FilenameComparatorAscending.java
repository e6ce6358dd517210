package prisato.util.comparators;

import flux.file.FileInfo;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for two FileInfo objects. The comparison is based on the filenames
 * of the two FileInfo objects.
 * <p>
 * If one filename lexicographically follows the other, a positive integer is
 * returned. If the filenames are the same, a zero (0) is returned. If one
 * filename lexicographically precedes the other, a negative integer is returned.
 * <p>
 * Below are examples using String filenames (The FileInfo objects contain more
 * information about the files).
 * <p>
 * file1.txt, file2.txt = -1<br>
 * file2.txt,file2.txt = 0<br>
 * file2.txt,file1.txt = 1<br>
 * 
 * 
 */
public class FilenameComparatorAscending implements Comparator, Serializable {
    
    /**
     * Orders filenames by String.compareTo, which compares UTF-16 values, so it is case sensitive:
     * "File2.txt" sorts before "file1.txt". A null filename throws NullPointerException.
     */
    public int compare(Object o1, Object o2) {
        String file1 = ((FileInfo)o1).filename;
        String file2 = ((FileInfo)o2).filename;
        return file1.compareTo(file2);
    }
}
