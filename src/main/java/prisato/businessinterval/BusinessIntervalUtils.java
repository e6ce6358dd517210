/*
 * Static helpers for business intervals: inclusive date comparisons, null checks, time expression
 * validation, merging sorted ranges, and flattening or searching trees of interval nodes.
 * mergeRanges expects its input ordered by AllowableBusinessIntervalRangeComparator. search and
 * findFullPath work together with InternalBusinessIntervalNode, whose implementations call back
 * into them for deeper levels.
 */
package prisato.businessinterval;

import flux.AllowableBusinessInterval;
import flux.BusinessIntervalElement;
import flux.BusinessIntervalOperation;
import flux.EngineException;
import flux.Factory;
import flux.dev.AllowableBusinessIntervalDev;
import flux.dev.AllowableBusinessIntervalRange;

import prisato.ErrorMessages;
import prisato.StringUtil;
import prisato.dev.BusinessIntervalNode;
import prisato.variables.businessinterval.AbstractBusinessIntervalSet;
import prisato.variables.businessinterval.Biz_Interval;
import prisato.variables.businessinterval.BusinessIntervalElementImpl;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class BusinessIntervalUtils
{
	/**
	 * The input must be sorted by begin, then end. A set with fewer than two ranges comes back as
	 * the same object. A range that overlaps or touches the one before it is folded in by moving
	 * that range's end in place, so range objects in the input are changed. For example,
	 * [1,3],[2,5],[6,8] gives [1,5],[6,8], and [1,3],[3,4] gives [1,4].
	 */
	public static SortedSet mergeRanges(SortedSet ranges) throws EngineException
	{
		if(ranges.size() < 2)
		{
			return ranges;
		}
		
		SortedSet result = new TreeSet(new AllowableBusinessIntervalRangeComparator());
		
		boolean first = true;
		AllowableBusinessIntervalRange previous = null;
		
		for(Iterator iterator = ranges.iterator(); iterator.hasNext(); )
		{
			AllowableBusinessIntervalRange range = (AllowableBusinessIntervalRange) iterator.next();
			
			// merge
			if(first)
			{
				previous = range;
				first = false;
				continue;
			}
			
			if(previous.getEnd().after(range.getBegin()) || previous.getEnd().compareTo(range.getBegin()) == 0)
			{
				if(range.getEnd().after(previous.getEnd()))
				{
					previous.setEnd(range.getEnd());
				}
			}
			else
			{
				result.add(previous);
				previous = range;
			}
		}
		
		// The last open range is never added inside the loop, so it is added here.
		result.add(previous);
		
		return result;
	}
	
	public static boolean isNotEmpty(String str)
	{
		return !StringUtil.isNullOrEmpty(str);
	}

	public static boolean equalsOrAfter(Date one, Date two)
	{
		return one.after(two) || one.compareTo(two) == 0;
	}
	
	public static boolean equalsOrBefore(Date one, Date two)
	{
		return one.before(two) || one.compareTo(two) == 0;
	}
	
	public static void checkNull(Object obj, String name) throws EngineException
	{
		if(obj == null)
		{
			throw new EngineException(ErrorMessages.makeNullOrEmptyError(name));
		}
	}
	
	/**
	 * 
	 * Validates a time expression, throws an exception on an invalid time expression.
	 *
	 */
	public static void validate(String timeExpression, String businessIntervalName) throws EngineException
	{
		// A null expression passes without any check, while an empty one is rejected.
		if(timeExpression != null)
		{
			if(timeExpression.length() > 0)
			{
				char last = 0;
				char[] chars = timeExpression.toCharArray();
				
				for(int i = 0; i < chars.length; i++)
				{
					char c = chars[i];
				
					// From the second character on, a 'b' is rejected unless the character before
					// it is 'e' or 'E', and an 'h' unless it comes after 't' or 'T'. So "^y@thu"
					// passes this scan but "+1h" fails. The first character is not checked.
					if(i > 0 && ((last != 'e' && last != 'E') && (c == 'b') || (last != 't' && last != 'T') && (c == 'h')))
					{
						throw new EngineException(ErrorMessages.makeBusinessIntervalInvalidTimeExpressionError(businessIntervalName));
					}
				
					last = c;
				}
			
				Date now = new Date();
				Date appliedTime = Factory.makeInstance().makeEngineHelper().applyTimeExpression(now, timeExpression, null, null);
			
				// The expression must not move time backwards: applied to now, the result may
				// equal now but not come before it.
				if(appliedTime.before(now))
				{
					throw new EngineException(ErrorMessages.makeNegativeTimeExpressionError(businessIntervalName));
				}
			}
			else
			{
				throw new EngineException(ErrorMessages.makeInvalidTimeExpressionError(timeExpression));
			}
		}
	}
	
	/**
	 * Returns false only when both interval ends lie strictly before the range or both lie
	 * strictly after it. Touching counts as within, so [5,10] against the range [10,20] gives
	 * true.
	 */
	public static boolean isWithinRange(Date begintRange, Date endRange, Date startInterval, Date endInterval)
	{
		final boolean before = (startInterval.before(begintRange) && endInterval.before(begintRange));
		final boolean after = (startInterval.after(endRange) && endInterval.after(endRange));
		return !(before || after);
	}
	
	 // flattern nested trees into one linear tree
	public static void addElement(AllowableBusinessInterval bi, BusinessIntervalOperation operation, List elements)
	{
		// A null interval adds nothing. Set nodes add their own elements instead of themselves,
		// which keeps the list flat. Any other interval is wrapped together with the operation.
		if(bi != null)
		{
			if(bi instanceof AbstractBusinessIntervalSet)
			{
				//flattern nested trees into one linear tree
				((AbstractBusinessIntervalSet)bi).addElements(elements);
			}
			else if(bi instanceof Biz_Interval)
			{
				elements.add(new BusinessIntervalElementImpl(operation, (Biz_Interval)bi));
			}
			else
			{
				elements.add(new BusinessIntervalElementImpl(operation, (AllowableBusinessIntervalDev)bi));
			}
		}
	}
	
	/**
	 * Searches the current nodes business intervals and those on deeper levels of the tree for the specified
	 * component.  If the specified component is found it returns true and fills up the path parameter with
	 * the path to that component.
	 * 
	 */
	public static boolean search(BusinessIntervalNode current, AllowableBusinessInterval component, List path)
	{
		// Direct children are checked first, by reference identity, before any deeper level is
		// searched.
		List elements = current.getBusinessIntervalElements();
		BusinessIntervalElement element;
		boolean found = false;
		
		for(Iterator it = elements.iterator();it.hasNext();)
		{
			element = (BusinessIntervalElement)it.next();
			
			if(element.getComponent() == component)
			{
				path.add(element);
				return true;
			}
		}
		
		if(!found)
		{
			for(Iterator it = elements.iterator();it.hasNext();)
			{
				element = (BusinessIntervalElement)it.next();
				
				if(element.getComponent() instanceof InternalBusinessIntervalNode)
				{
					InternalBusinessIntervalNode node = (InternalBusinessIntervalNode)element.getComponent();
					// The element is added before the descent and removed again if the target is
					// not found below it, so on success the path holds only the chain that leads
					// to the component.
					path.add(element);
					
					if(node.findPathToComponent(component, path))
					{
						return true;
					}
					else
					{
						path.remove(element);
					}
				}
			}
		}
		
		return false;
	}

	/*
	 * Finds path containing only internal nodes to the target
	 */
	public static boolean findFullPath(InternalBusinessIntervalNode current, AllowableBusinessInterval target, List path)
	{
		// The path ends up holding this node, any internal nodes that current.findFullPath adds,
		// and then the target. On failure this node is removed again.
		path.add(current);
		
		if(current.contains(target))
		{
			path.add(target);
			return true;
		}
		
		if(!current.findFullPath(target, path))
		{
			path.remove(current);
			return false;
		}

		return true;		
	}
	
}
