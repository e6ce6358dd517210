package prisato.time_expression.cronposition;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders values from the largest down, for positions iterated backward.
 */
class ReverseComparator implements Comparator, Serializable {

	public int compare(Object o1, Object o2) {
		// Arguments are swapped to reverse the natural order; elements that are not Comparable
		// throw ClassCastException.
		return ((Comparable) o2).compareTo(o1);
	}
}
