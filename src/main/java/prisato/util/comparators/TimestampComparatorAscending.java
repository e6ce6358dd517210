package prisato.util.comparators;

import flux.file.FileInfo;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;

/**
 * Comparator for two FileInfo objects. The comparison is based on the time of the last modification
 * on the file that the FileInfo represents.
 * 
 * If one timestamp follows the other, a negative integer is returned. 
 * If the timestamps are the same, a zero (0) is returned. If one timestamp precedes the other,
 * a positive integer is returned.
 * 
 * 
 */
public class TimestampComparatorAscending implements Comparator, Serializable {
    
    /**
     * Despite the class name, the newer file gets -1, so sorting puts the latest modification
     * first.
     */
    public int compare(Object o1, Object o2) {
        FileInfo file1 = (FileInfo) o1;
        FileInfo file2 = (FileInfo) o2;
        
        // The Calendar wrappers only compare instants, so comparing the two Dates directly would
        // give the same order. A null lastModified fails in setTime.
        Calendar cal1 = new GregorianCalendar();
        cal1.setTime(file1.lastModified);
        
        Calendar cal2 = new GregorianCalendar();
        cal2.setTime(file2.lastModified);
        
        if (cal1.after(cal2)) {
            return -1;
        }
        if (cal1.before(cal2)) {
            return 1;
        }
        return 0;
    }
    
}
