package prisato.util.comparators;

import flux.file.FileInfo;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for two FileInfo objects. The comparison is based on the filenames
 * of the two FileInfo objects.
 * <p>
 * If one filename lexicographically precedes the other, a positive integer is
 * returned. If the filenames are the same, a zero (0) is returned. If one
 * filename lexicographically follows the other, a negative integer is returned.
 * <p>
 * Below are examples using String filenames (the FileInfo objects contain more
 * information about the files).
 * <p>
 * File1.txt,file2.txt = 1<br>
 * file2.txt,file2.txt = 0<br>
 * file2.txt,file1.txt = -1<br>
 * file1.txt,File2.txt = -1<br>
 * 
 * 
 */
public class FilenameComparatorDescending implements Comparator, Serializable {

	/**
	 * Reverses String.compareTo by swapping its sign, mapped onto -1, 0 or 1. It is case
	 * sensitive, so "File1.txt" sorts after "file2.txt" here.
	 */
	public int compare(Object o1, Object o2) {
		String file1 = ((FileInfo) o1).filename;
		String file2 = ((FileInfo) o2).filename;
		// compareTo runs twice; caching its result would give the same answer.
		if (file1.compareTo(file2) > 0) {
			return -1;
		}
		if (file1.compareTo(file2) < 0) {
			return 1;
		}
		return 0;
	}

}
