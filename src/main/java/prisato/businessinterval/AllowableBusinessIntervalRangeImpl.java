/*
 * Represents one closed time span, from begin to end, inside a business interval, and computes its
 * overlap with another span and what is left after taking another span away. Both operations
 * compare only the begin and end dates, counting a shared end point as touching. The difference
 * comes back as a set ordered by AllowableBusinessIntervalRangeComparator, and
 * BusinessIntervalUtils supplies the inclusive date comparisons and the null checks.
 */
package prisato.businessinterval;

import flux.EngineException;
import flux.dev.AllowableBusinessIntervalRange;
import flux.dev.DevFactory;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/*
 * The entire range of a business interval is broken up into AllowableBusinessIntervalRanges
 */
public class AllowableBusinessIntervalRangeImpl implements AllowableBusinessIntervalRange
{
	/**
	 * Null only after the no-argument constructor; the setters and the two-argument constructor
	 * reject null, but nothing checks that begin is not after end.
	 */
	private Date begin;
	
	private Date end;

	public Date getEnd()
	{
		return end;
	}
	
	public void setEnd(Date end) throws EngineException
	{
		BusinessIntervalUtils.checkNull(end, "end");
		
		this.end = end;
	}
	
	public Date getBegin()
	{
		return begin;
	}
	
	public void setBegin(Date begin) throws EngineException
	{
		BusinessIntervalUtils.checkNull(begin, "begin");
		
		this.begin = begin;
	}

	/**
	 * Returns null when the spans are apart, and a span that touches only at an end point still
	 * overlaps. With this [10,20], [15,25] gives a new [15,20] and [5,15] gives a new [10,15]. A
	 * span lying inside this one is returned as the same object, and this is returned when the
	 * other span covers it. An identical span matches the first case and comes back as a new
	 * object.
	 */
	public AllowableBusinessIntervalRange makeIntersection(AllowableBusinessIntervalRange intersectRange) throws EngineException
	{
		final Date intersectBegin = intersectRange.getBegin();
		final Date intersectEnd = intersectRange.getEnd();
		
		//there's no intersection
		if(intersectBegin.after(this.end) || intersectEnd.before(this.begin))
		{
			return null;
		}
		
		if( BusinessIntervalUtils.equalsOrAfter(intersectBegin, this.begin ) && BusinessIntervalUtils.equalsOrAfter(intersectEnd, this.end))
		{
			return DevFactory.makeInstance().makeAllowableBusinessIntervalRange(intersectBegin, this.end);
		}
		
		if( BusinessIntervalUtils.equalsOrBefore(intersectBegin, this.begin ) && BusinessIntervalUtils.equalsOrBefore(intersectEnd, this.end))
		{
			return DevFactory.makeInstance().makeAllowableBusinessIntervalRange(this.begin, intersectEnd);
		}
		
		if( BusinessIntervalUtils.equalsOrAfter(intersectBegin, this.begin ) && BusinessIntervalUtils.equalsOrBefore(intersectEnd, this.end))
		{
			return intersectRange;
		}
		
		if( BusinessIntervalUtils.equalsOrBefore(intersectBegin, this.begin ) && BusinessIntervalUtils.equalsOrAfter(intersectEnd, this.end))
		{
			return this;
		}
		
		return null;
	}
	
	/**
	 * A span that covers all of this one matches no branch, so the set comes back empty. The part
	 * before diffBegin is kept only when diffBegin is strictly after start. With this [10,20] and
	 * diff [12,15], start 11 gives {[10,12],[15,20]} and start 13 gives only {[15,20]}.
	 */
	public Set makeDifference(AllowableBusinessIntervalRange diffRange, Date start) throws EngineException
	{
		final Set result = new TreeSet(new AllowableBusinessIntervalRangeComparator()); // result will be at most 2 elements
		
		final Date diffBegin = diffRange.getBegin();
		final Date diffEnd = diffRange.getEnd();
		
		//there's no intersection
		if(diffEnd.before(this.begin) || diffBegin.after(this.end))
		{
			// No overlap, so this same object is the whole remainder.
			result.add(this);			
		}
		else if( BusinessIntervalUtils.equalsOrBefore(diffBegin, this.begin ) && diffEnd.before(this.end))
		{
			AllowableBusinessIntervalRange first = DevFactory.makeInstance().makeAllowableBusinessIntervalRange(diffEnd, this.end);
			result.add(first);
		}
		else if(diffBegin.after(this.begin) && BusinessIntervalUtils.equalsOrAfter(diffEnd, this.end) )
		{
			if(diffBegin.after(start))
			{
				AllowableBusinessIntervalRange first = DevFactory.makeInstance().makeAllowableBusinessIntervalRange(this.begin, diffBegin);
				result.add(first);
			}			
		}
		else if(diffBegin.after(this.begin) && diffEnd.before(this.end))
		{
			if(diffBegin.after(start))
			{
				AllowableBusinessIntervalRange first = DevFactory.makeInstance().makeAllowableBusinessIntervalRange(this.begin, diffBegin);
				result.add(first);
			}			
			
			AllowableBusinessIntervalRange second = DevFactory.makeInstance().makeAllowableBusinessIntervalRange(diffEnd, this.end);
			result.add(second);
			
		}
		
		return result;
	}
	
	public String toString()
	{
		return new StringBuffer()
		.append("Begin: ")
		.append(begin)
		.append("  End: ")
		.append(end)
		.toString();
	}

	public AllowableBusinessIntervalRangeImpl()
	{
		
	}

	public AllowableBusinessIntervalRangeImpl(Date begin, Date end) throws EngineException
	{
		BusinessIntervalUtils.checkNull(begin, "begin");
		BusinessIntervalUtils.checkNull(end, "end");
		
		this.begin = begin;
		this.end = end;		
	}
	
}
