package prisato.businessinterval;

import flux.dev.AllowableBusinessIntervalRange;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders ranges by begin date, then by end date; two ranges are equal only when both dates match,
 * so a TreeSet keeps one range per begin/end pair.
 */
public class AllowableBusinessIntervalRangeComparator implements Comparator
{
	public int compare(Object o, Object o1)
	{
		AllowableBusinessIntervalRange one = (AllowableBusinessIntervalRange) o;
		AllowableBusinessIntervalRange two = (AllowableBusinessIntervalRange) o1;
		
		Date oneBegin = one.getBegin();
		Date oneEnd = one.getEnd();
		
		Date twoBegin = two.getBegin();
		Date twoEnd = two.getEnd();
		
		// A null begin or end throws NullPointerException here.
		if(oneBegin.before(twoBegin))
		{
			return -1;
		}
		
		if(oneBegin.after(twoBegin))
		{
			return 1;
		}
		
		// it's 0
		// begin date the same
		// now compare end dates
		// next: is the end before the next's end? sorting by this element first
		if(oneBegin.compareTo(twoBegin) == 0)
		{
			if(oneEnd.before(twoEnd))
			{
				return -1;
			}
			
			if(oneEnd.compareTo(twoEnd) == 0)
			{
				return 0;
			}
			
			return 1;
		}
		
		// if we get here we have a problem..
		return -1;
		
	}
}
