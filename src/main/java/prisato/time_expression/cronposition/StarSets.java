package prisato.time_expression.cronposition;

import flux.CronColumn;

import prisato.time_expression.IntegerPool;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>
 * This class is used to give use a set of the default values
 * for a column.  It does this by caching up the sets in a 
 * static <code>Map</code>.</p>
 * 
 */
public class StarSets {
    
	private static final Map startSets = new HashMap();
	
	public static SortedSet getSet(CronColumn column) {
		// Each set is built lazily on first request. The map is a plain HashMap with no locking,
		// so concurrent first calls for the same column may each build and store a set.
		if(!startSets.containsKey(column))
			addStarSetForColumn(column);
		
		return (SortedSet)startSets.get(column);
	}
	
	private static final void addStarSetForColumn(CronColumn column) {
		SortedSet set = new TreeSet();
		
		// Both ends are inclusive. For example, a column from 0 to 59 gives 60 values.
		for(int i = column.getMinimum();i <= column.getMaximum();i++)
			set.add(IntegerPool.findInteger(i));
		
		// The set is stored unmodifiable because every caller for this column receives the same
		// instance.
		startSets.put(column, Collections.unmodifiableSortedSet(set));
	}
    
    private StarSets() {
    }
}
