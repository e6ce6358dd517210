/*
 * Combines two child business intervals into one node of a binary expression tree, where an
 * operation supplied by a subclass decides how the children's allowed time ranges join. Range
 * building expands both children, hands the two sorted range sets to the subclass's
 * combineRangeSets, then merges overlaps. The search for the next allowed start reuses the static
 * loop in Biz_Interval, driven by this node's makeRanges. The editing methods (remove,
 * moveBackward, moveForward, updateReference, setPointer) rewire child references by object
 * identity, often together with the parent and grandparent nodes passed in, so callers must pass
 * the nodes that actually hold this one.
 */
package prisato.variables.businessinterval;

import flux.AllowableBusinessInterval;
import flux.BusinessIntervalOperation;
import flux.EngineException;
import flux.dev.AllowableBusinessIntervalDev;

import prisato.businessinterval.BusinessIntervalUtils;
import prisato.businessinterval.InternalBusinessIntervalNode;
import prisato.dev.BusinessIntervalNode;
import prisato.util.ObjectCloner;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;

abstract public class AbstractBusinessIntervalSet
    implements InternalBusinessIntervalNode, Cloneable, Serializable
{
    /**
     * Left operand. updateReference, getOtherChild, contains and the tree moves all compare
     * against it by identity, and setPointer overwrites it.
     */
    public AllowableBusinessInterval left_arg;
    public AllowableBusinessInterval right_arg;

    /**
     * Operation recorded at construction. Only addElements reads it, pairing it with the right
     * child; the name uses getOperation instead.
     */
    private BusinessIntervalOperation operation;

    /**
     * Copies both children by reflection, so tree edits on the clone, which reassign or rearrange
     * child nodes, do not reach the original tree. The operation reference is shared.
     */
    protected Object clone()
        throws CloneNotSupportedException
    {
        AbstractBusinessIntervalSet clone =
            (AbstractBusinessIntervalSet) super.clone();

        clone.left_arg = (AllowableBusinessInterval)
        ObjectCloner.cloneByReflection( left_arg );
        clone.right_arg = (AllowableBusinessInterval)
        ObjectCloner.cloneByReflection( right_arg );

        return clone;
    }

    public AllowableBusinessInterval getLeftArg()
    {
        return left_arg;
    }

    public void setLeftArg(AllowableBusinessInterval left_arg)
    {
        this.left_arg = left_arg;
    }

    public AllowableBusinessInterval getRightArg()
    {
        return right_arg;
    }

    public void setRightArg(AllowableBusinessInterval right_arg)
    {
        this.right_arg = right_arg;
    }

    /**
     * Replaces whichever child is the same object as childToReplace, checking the left child
     * first. If neither child matches, nothing changes, so an equal but distinct object has no
     * effect.
     */
    public void updateReference(AllowableBusinessInterval childToReplace,
                                AllowableBusinessInterval newChild)
    {
        if (left_arg == childToReplace)
        {
            left_arg = newChild;
        }
        else if (right_arg == childToReplace)
        {
            right_arg = newChild;
        }
    }

    /**
     * Returns the right child only when the argument is the left child by identity. Any other
     * argument, including one that is not a child at all, yields the left child.
     */
    public AllowableBusinessInterval
        getOtherChild(AllowableBusinessInterval child)
    {
        if (left_arg == child)
        {
            return right_arg;
        }
        else
        {
            return left_arg;
        }
    }

    /**
     * Detaches a child whose name matches and hands its sibling to the parent through setPointer,
     * so the parent bypasses this node. When a child does not match, the search recurses into it
     * with this node as the parent.
     */
    public void remove(String name, AllowableBusinessInterval parent)
    {
        BusinessIntervalNode parentNode =
            (BusinessIntervalNode) parent;

        if (null != left_arg &&
            left_arg.getName().equals(name))
        {
            left_arg = null;
            parentNode.setPointer(right_arg);
        }
        else
        {
            // A left child that is not a BusinessIntervalNode makes the cast fail; the exception
            // is swallowed, which ends the descent on that side.
            try
            {
                ((BusinessIntervalNode) left_arg).
                    remove(name, this);
            }
            catch (ClassCastException cce)
            {

            }
        }

        // The right child is checked even when the left child already matched.
        if (null != right_arg &&
            right_arg.getName().equals(name))
        {
            right_arg = null;
            parentNode.setPointer(left_arg);
        }
        else
        {
            try
            {
                ((BusinessIntervalNode) right_arg).
                    remove(name, this);
            }
            catch (Exception cce)
            {

            }
        }
    }

    /**
     * Always writes the left slot, whichever slot previously held the calling child.
     */
    public void setPointer(AllowableBusinessInterval interval)
    {
        left_arg = interval;
    }

    public boolean isAllowed(Date thisTime)
        throws EngineException
    {
        // Delegates to the subclass's two-argument check with a null time zone.
        return isAllowed(thisTime, null);
    }

    public String getName()
    {
        return calculateName();
    }

    /**
     * Left empty because the name is always derived from the children by calculateName.
     */
    public void setName(String name)
    {

    }

    /**
     * Wraps each child's name around the operation text. For example, children named A and B with
     * operation text X give "(<A> X <B>)", and nested sets nest their parentheses. Both children
     * must be set, because each is asked for its name.
     */
    final private String calculateName()
    {
        return new StringBuffer().append("(").
            append("<").
            append(left_arg.getName()).append("> ").
            append(getOperation()).append(" <").
            append(right_arg.getName()).append(">)").toString();
    }

    protected abstract String getOperation();

    final public Date findStartOfNextAllowedRange(Date currentStart,
                                                  TimeZone timeZone)
        throws EngineException
    {
        // Runs the shared search loop with this set as the range source, so the composite
        // makeRanges below determines each step.
        return Biz_Interval.findStartOfNextAllowedRange(this, currentStart,
            timeZone);
    }

    abstract protected SortedSet combineRangeSets(SortedSet set1, SortedSet set2,
                                                  Date currentStart)
        throws EngineException;

    public SortedSet makeRanges(Date currentStart, TimeZone timeZone)
        throws EngineException
    {
        // The end expression is passed as null because MakeRangeWithOutEnd never reads it.
        return new MakeRangeWithOutEnd().makeRanges(currentStart, null,
            timeZone);
    }

    public SortedSet makeRanges(Date currentStart, String intervalToMakeRanges,
                                TimeZone timeZone)
        throws EngineException
    {
        return new MakeRangeWithEnd().makeRanges(currentStart, intervalToMakeRanges,
            timeZone);
    }

    /**
     * Template for range building. Both children are expanded with the same arguments and then
     * combined by the enclosing subclass. The two concrete subclasses differ only in which
     * makeRanges overload they call on a child. Each child must implement
     * AllowableBusinessIntervalDev, or the cast fails.
     */
    private abstract class MakeRanges
    {
        public SortedSet makeRanges(Date currentStart,
                                    String intervalToMakeRanges,
                                    TimeZone timeZone)
            throws EngineException
        {
            SortedSet set1 = makeRange((AllowableBusinessIntervalDev)left_arg,
                currentStart, intervalToMakeRanges, timeZone);
            SortedSet set2 = makeRange((AllowableBusinessIntervalDev)right_arg,
                currentStart, intervalToMakeRanges, timeZone);

            SortedSet set3 = combineRangeSets(set1, set2, currentStart);

            // Avoid overlapping Ranges.
            return BusinessIntervalUtils.mergeRanges(set3);
        }

        abstract protected SortedSet makeRange(
            AllowableBusinessIntervalDev range, Date currentStart,
            String intervalToMakeRanges, TimeZone timeZone)
            throws EngineException;
    }

    protected class MakeRangeWithOutEnd extends MakeRanges
    {
        protected SortedSet makeRange(AllowableBusinessIntervalDev range,
                                      Date currentStart,
                                      String intervalToMakeRanges,
                                      TimeZone timeZone)
            throws EngineException
        {
            return range.makeRanges(currentStart, timeZone);
        }
    }

    protected class MakeRangeWithEnd extends MakeRanges
    {
        protected SortedSet makeRange(AllowableBusinessIntervalDev range,
                                      Date currentStart,
                                      String intervalToMakeRanges,
                                      TimeZone timeZone)
            throws EngineException
        {
            return range.makeRanges(currentStart, intervalToMakeRanges,
                timeZone);
        }
    }

    /**
     * Returns a new list that addElements fills, so the caller owns it.
     */
    public List getBusinessIntervalElements()
    {
        List list = new LinkedList();
        addElements(list);
        return list;
    }

    /**
     * The left child goes to addElement with INCLUDE, while the right child is wrapped together
     * with this node's operation. The list therefore holds the left operand's entries first, then
     * the operation applied to the right operand.
     */
    public void addElements(List list)
    {
        BusinessIntervalUtils.addElement(left_arg,
            BusinessIntervalOperation.INCLUDE, list);
        list.add(new BusinessIntervalElementImpl(operation, right_arg));
    }

    /**
     * Moves this node one step earlier. If the component is the left child, the children swap.
     * Otherwise this node and its parent rotate. With parent P holding this node T, whose left
     * child is L: T's left becomes P, P's slot for T receives L, and the grandparent, when given,
     * replaces its reference to P with T. T thus rises one level above P.
     */
    public
    void moveBackward(AllowableBusinessInterval componentToMove,
                      InternalBusinessIntervalNode parent,
                      InternalBusinessIntervalNode grandparent)
    {
        if (left_arg == componentToMove)
        {
            switchChildren();
        }
        else if (parent != null)
        {
            AllowableBusinessInterval temp = left_arg;
            left_arg = parent;
            parent.updateReference(this, temp);
            if (grandparent != null)
            {
                grandparent.updateReference(parent, this);
            }
        }
    }

    /**
     * Moves this node one step later. When the left child is a set S, S rotates above this node T:
     * T takes S's left child, S's left becomes T, and the parent's slot for T now holds S. In this
     * branch the parent must be non-null. When the left child is not a set, the children just
     * swap.
     */
    public void moveForward(AllowableBusinessInterval componentToMove,
                            InternalBusinessIntervalNode parent)
    {
        if (left_arg instanceof AbstractBusinessIntervalSet)
        {
            AbstractBusinessIntervalSet leftTemp =
                (AbstractBusinessIntervalSet) left_arg;
            left_arg = leftTemp.left_arg;
            leftTemp.left_arg = this;
            parent.updateReference(this, leftTemp);
        }
        else
        {
            switchChildren();
        }
    }

    private final void switchChildren()
    {
        AllowableBusinessInterval tempLeft = left_arg;
        left_arg = right_arg;
        right_arg = tempLeft;
    }

    public boolean
        findPathToComponent(AllowableBusinessInterval abi, List accumulator)
    {
        return BusinessIntervalUtils.search(this, abi, accumulator);
    }

    /**
     * Searches the left subtree first and returns true at once on success. Otherwise it returns
     * the right subtree's answer, or false when neither child is a BusinessIntervalNode.
     */
    public boolean findFullPath(AllowableBusinessInterval component,
                                List accumulator)
    {
        if (left_arg instanceof BusinessIntervalNode)
        {
            InternalBusinessIntervalNode bizInterval =
                (InternalBusinessIntervalNode) left_arg;
            if (BusinessIntervalUtils.findFullPath(bizInterval, component,
                accumulator))
            {
                return true;
            }
        }

        if (right_arg instanceof BusinessIntervalNode)
        {
            InternalBusinessIntervalNode bizInterval =
                (InternalBusinessIntervalNode) right_arg;
            return BusinessIntervalUtils.findFullPath(bizInterval, component,
                accumulator);
        }
        return false;
    }

    /**
     * Checks only the two direct children, by identity.
     */
    public boolean contains(AllowableBusinessInterval subComponent)
    {
        return (right_arg == subComponent || left_arg == subComponent);
    }

    public abstract boolean isAllowed(Date thisTime,
                                      String repeatExpression,
                                      boolean isTotal,
                                      TimeZone timeZone)
        throws EngineException;

    public abstract boolean isAllowed(Date thisTime,
                                      TimeZone timeZone)
        throws EngineException;

    /**
     * Any AllowableBusinessInterval is accepted here, but range building later casts both children
     * to AllowableBusinessIntervalDev.
     */
    protected AbstractBusinessIntervalSet(BusinessIntervalOperation bop,
                                          AllowableBusinessInterval left_arg,
                                          AllowableBusinessInterval right_arg)
    {
        this.operation = bop;
        this.left_arg = left_arg;
        this.right_arg = right_arg;
    }
}
