package prisato.util.substitution;

import flux.StringMapEntry;
import flux.file.FileCriteria;
import flux.file.FileCriteriaPair;

import java.net.URL;
import java.util.Map;

/**
 * Determines class types and matches number tags to object types.
 *
 */
public class ClassAnalyzer {
	/**
	 * Constant indicating the String class.
	 */
	public static final int STRING = 0;
	/**
	 * Constant indicating the StringMapEntry class.
	 */
	public static final int STRING_MAP_ENTRY = 1;
	/**
	 * Constant indicating the URL class.
	 */
	public static final int URL = 2;
	/**
	 * Constant indicating the FileCriteria class.
	 */
	public static final int FILE_CRITERIA = 3;
	/**
	 * Constant indicating the FileCriteriaPair class.
	 */
    public static final int FILE_CRITERIA_PAIR = 4;
	/**
	 * Constant indicating the Map class.
	 */
    public static final int MAP = 5;
    
    /**
     * Accepts an object and returns what class it is using the class constants in this class as return
     * values.
     * @param element the object to determine the class type for
     * @return an int indicating the object type, or -1 if unsupported.
     */
    public int convertClassToNumber(final Object element) {
    		// Order matters for objects that match more than one type: the first match wins. An
    		// object that is both a FileCriteria and a Map is treated as FileCriteria.
    		if (element instanceof String) {
    			return STRING;
    		}
    		if (element instanceof StringMapEntry) {
    			return STRING_MAP_ENTRY;
    		}
    		if (element instanceof URL) {
    		    return URL;
    		}
    		if (element instanceof FileCriteria) {
    		    return FILE_CRITERIA;
    		}
    		if (element instanceof FileCriteriaPair) {
    		    return FILE_CRITERIA_PAIR;
    		}
    		if (element instanceof Map) {
    		    return MAP;
    		}
    		return -1;
    }
    
    /**
     * Returns if the object type is an array type.
     * @param element argument to check
     * @return true if is an array type and false if not.
     */
    public boolean isObjectArray(Object element) {
        // Throws on a null element, so substitute() cannot be given null.
        return element.getClass().isArray();
    }
    
    /**
     * Returns if the object is a Map.
     * @param element argument to check
     * @return true if is a Map and false if not.
     */
    public boolean isObjectMap(Object element) {
        return (element instanceof Map);
    }
}
