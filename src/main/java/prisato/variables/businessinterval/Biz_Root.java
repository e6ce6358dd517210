/*
 * Keeps a single top node of a binary tree of interval sets and offers synchronized operations to
 * grow, reshape, query and copy it. The include, exclude and day variants validate their
 * expressions, build a leaf through the shared factory and hand it to addNewInterval. That method
 * picks a Union, Difference or Intersection factory from the operation and splices a new set node
 * in where the earlier component sat. Edits aimed at an inner component first compute the node
 * path from this root, then act on the parent, grandparent or great-grandparent found at fixed
 * offsets from the end of that path. The time queries return false, null or an empty sorted set
 * while the tree is empty.
 */
package prisato.variables.businessinterval;

import flux.AllowableBusinessInterval;
import flux.BusinessInterval;
import flux.BusinessIntervalElement;
import flux.BusinessIntervalFactory;
import flux.BusinessIntervalOperation;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.dev.AllowableBusinessIntervalDev;
import flux.dev.AllowableBusinessIntervalRange;

import prisato.ErrorMessages;
import prisato.businessinterval.AllowableBusinessIntervalRangeComparator;
import prisato.businessinterval.BusinessIntervalFactoryImpl;
import prisato.businessinterval.BusinessIntervalUtils;
import prisato.businessinterval.InternalBusinessIntervalNode;
import prisato.dev.BusinessIntervalNode;
import prisato.util.ObjectCloner;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Root of a tree of business intervals.  Defines a synchronized api to manage the tree.
 */
public class Biz_Root implements InternalBusinessIntervalNode, BusinessInterval, Serializable, Cloneable {
    /**
     * Top node of the interval tree.
     */
    public AllowableBusinessInterval biz_interval = null;

    /**
     * Root name; it is passed to BusinessIntervalUtils.validate with every expression this root
     * checks, and the one-argument interval constructor copies it from the interval.
     */
    public String name = "";


    /**
     * Static, so one instance serves every root; it builds the range and day leaves for the
     * include and exclude variants.
     */
    private static final BusinessIntervalFactory biFactory = new BusinessIntervalFactoryImpl();


    /**
     * super.clone copies only the references, so the top node is then replaced with ObjectCloner's
     * reflective copy instead of the reference the clone would otherwise share; the lock keeps the
     * tree from changing during the copy.
     */
    public synchronized Object clone() throws CloneNotSupportedException {
        Biz_Root copy = (Biz_Root) super.clone();
        copy.biz_interval = (AllowableBusinessInterval) ObjectCloner.cloneByReflection(biz_interval);
        return copy;
    }

    public synchronized String getName() {
        return name;
    }

    /**
     * Returns the live top node, not a copy, so changes made through it alter this tree.
     */
    public synchronized AllowableBusinessInterval getInterval() {
        return biz_interval;
    }

    public synchronized void setInterval(AllowableBusinessInterval biz_interval) {
        this.biz_interval = biz_interval;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    /**
     * Sends newInterval through addNewInterval against the current top node, giving
     * Difference(top, newInterval); on an empty tree the Difference factory pairs it with an
     * "Exclude All" leaf instead.
     */
    private synchronized final void exclude(AllowableBusinessInterval newInterval) {
        addNewInterval(newInterval, biz_interval, BusinessIntervalOperation.EXCLUDE);
    }

    /**
     * Turns the expressions into dates, then defers to the Date overload. A blank start expression
     * falls back to a fixed default start date, and a blank stop expression leaves the stop null
     * so the range has no stop date.
     */
    public synchronized void exclude(String name,
                                     String startTimeExpression,
                                     String stopTimeExpression,
                                     String duration,
                                     String repeatTimeExpression,
                                     int repeatCount) throws EngineException {
        EngineHelper helper = Factory.makeInstance().makeEngineHelper();
        Date startDate, aStopDate = null;
        if (BusinessIntervalUtils.isNotEmpty(startTimeExpression)) {
            startDate = helper.applyTimeExpression(startTimeExpression, null, null);
        } else {
            startDate = helper.makeDate("2002 January 1 0:0:0.0 GMT");
        }
        if (BusinessIntervalUtils.isNotEmpty(stopTimeExpression)) {
            aStopDate = helper.applyTimeExpression(stopTimeExpression, null, null);
        }
        exclude(name, startDate, aStopDate, duration, repeatTimeExpression, repeatCount);
    }

    /**
     * Add a new interval to the tree specifying the location to add in the tree.
     *
     * @param newInterval      The new interval being added.
     * @param previousInterval The component already in the tree that newInterval is combined with.
     * @param newOperation     Operation to apply to the new interval.
     */
    public synchronized void addNewInterval(AllowableBusinessInterval newInterval,
                                            AllowableBusinessInterval previousInterval,
                                            BusinessIntervalOperation newOperation) {
        final SetFactory setFactory = findSetFactory(newOperation);
        // The path runs from this root down to previousInterval, so its second-to-last entry is
        // the node that holds previousInterval; it is computed before any change so the offsets
        // still match the tree.
        List parentFullPath = findFullPathToComponent(previousInterval);
        final InternalBusinessIntervalNode parent = findParent(parentFullPath);
        AllowableBusinessInterval theNewNode = newInterval;
        // Empty-tree case: a union adds the new interval bare, while a difference or an
        // intersection pairs it with an "Exclude All" leaf on the left.
        if (previousInterval == null) {
            theNewNode = setFactory.makeNodeWhenParentIsNull(newInterval);
        }
        if (previousInterval != null) {
            // Calls through the two-argument overload pass the top node, whose parent is this
            // root, so they take the else branch; this branch only serves previousInterval values
            // that sit inside a set node.
            if (parent instanceof AbstractBusinessIntervalSet) {
                final AbstractBusinessIntervalSet parentSet = (AbstractBusinessIntervalSet) parent;
                // previousInterval is the right argument, so the whole parent set becomes the left
                // side of a new node that replaces the parent in the grandparent. Example:
                // Union(A,B) with B as previousInterval and EXCLUDE C gives Difference(Union(A,B),
                // C).
                if (parentSet.getLeftArg() != previousInterval) {
                    theNewNode = createBiSet(parent, newInterval, setFactory);
                    findGrandparent(parentFullPath).updateReference(parent, theNewNode);
                    return;
                }
                // previousInterval is the left argument: it is paired with the new interval, and
                // the pair is passed to the parent's updateReference in place of previousInterval.
                // For A and C with EXCLUDE, the pair is Difference(A,C).
                theNewNode = createBiSet(previousInterval, newInterval, setFactory);
            } else {
                // The parent is the root. Example: top node A plus INCLUDE B yields Union(A,B),
                // which the root's updateReference then installs as the new top node.
                theNewNode = setFactory.makeNodeWhenParentIsNotNull(previousInterval, newInterval);
            }
        }
        parent.updateReference(previousInterval, theNewNode);
    }

    /**
     * Argument order is kept: the existing part goes left and the newly added interval goes right.
     */
    private final AbstractBusinessIntervalSet createBiSet(AllowableBusinessInterval left,
                                                          AllowableBusinessInterval right,
                                                          SetFactory setFactory) {
        final AbstractBusinessIntervalSet biSet = setFactory.makeNode();
        biSet.setLeftArg(left);
        biSet.setRightArg(right);
        return biSet;
    }

    /**
     * Needs a path of at least two entries; the last entry is the component itself, so the one
     * before it is its parent.
     */
    private final InternalBusinessIntervalNode findParent(List path) {
        return (InternalBusinessIntervalNode) path.get(path.size() - 2);
    }

    /** Add a new interval to the tree. */
    public synchronized void addNewInterval(AllowableBusinessInterval newInterval,
                                            BusinessIntervalOperation newOperation) {
        // Always combines with the current top node, so successive adds build a left-leaning chain
        // such as Difference(Union(A,B), C).
        addNewInterval(newInterval, biz_interval, newOperation);
    }

    /** Find the interval elements component in this tree. */
    public synchronized List findPathToComponent(AllowableBusinessInterval component) {
        // search fills the list with BusinessIntervalElement entries, the form isExpectedPosition
        // casts to, whereas the full-path lookups yield nodes.
        List biPath = new LinkedList();
        BusinessIntervalUtils.search(this, component, biPath);
        return biPath;
    }

    public synchronized boolean findPathToComponent(AllowableBusinessInterval component, List biPath) {
        return BusinessIntervalUtils.search(this, component, biPath);
    }

    /**
     * Identity check against the top node only; any component deeper in the tree gives false.
     */
    public synchronized boolean contains(AllowableBusinessInterval component) {
        return biz_interval == component;
    }

    /** Search for component in the tree, filling biPath with the component reference and its parent references. */
    public synchronized boolean findFullPath(AllowableBusinessInterval component, List biPath) {
        // The search starts at the top node rather than at this root. A top node that is not an
        // InternalBusinessIntervalNode, including null, gives false without searching.
        if (biz_interval instanceof InternalBusinessIntervalNode) {
            final InternalBusinessIntervalNode node = (InternalBusinessIntervalNode) biz_interval;
            return BusinessIntervalUtils.findFullPath(node, component, biPath);
        }
        return false;
    }

    /**
     * Starts the search at this root, which is why the parent found for the top node can be the
     * root itself; changeOperation and remove test for that case.
     */
    private final List findFullPathToComponent(AllowableBusinessInterval component) {
        final List path = new LinkedList();
        BusinessIntervalUtils.findFullPath(this, component, path);
        return path;
    }

    /** Add a new interval defined by time expressions. */
    public synchronized void include(String name,
                                     String startTimeExpression,
                                     String stopTimeExpression,
                                     String duration,
                                     String repeatTimeExpression,
                                     int repeatCount) throws EngineException {
        EngineHelper helper = Factory.makeInstance().makeEngineHelper();
        Date startDate, aStopDate = null;
        // Same date resolution as the expression-based exclude: a blank start gives the fixed
        // default start, and a blank stop leaves the range without a stop date.
        if (BusinessIntervalUtils.isNotEmpty(startTimeExpression)) {
            startDate = helper.applyTimeExpression(startTimeExpression, null, null);
        } else {
            startDate = helper.makeDate("2002 January 1 0:0:0.0 GMT");
        }
        if (BusinessIntervalUtils.isNotEmpty(stopTimeExpression)) {
            aStopDate = helper.applyTimeExpression(stopTimeExpression, null, null);
        }
        include(name, startDate, aStopDate, duration, repeatTimeExpression, repeatCount);
    }

    /**
     * Defines a new interval.  New interval has a beginning and possibly has a number of repetitions depending upon
     * the values in repeatingTimeExpression.
     * @param name Name of interval.
     * @param rangeStart Date defining start date of this interval.
     * @param duration How long the duration is within a range.
     * @param repeatingTimeExpression If empty then there are no
     * 					repetitions.
     * @throws EngineException If time expressions do not make sense internally or don't match each other logically.
     */
    public synchronized void include(String name,
                                     Date rangeStart,
                                     String duration,
                                     String repeatingTimeExpression) throws EngineException {
        // Open-ended form: no stop date and a repeat count of -1.
        include(name, rangeStart, null, duration, repeatingTimeExpression, -1);
    }

    /**
     * Defines a new interval.  New interval has a beginning and possibly has a number of repetitions depending upon
     * the values in repeatingTimeExpression.
     * @param name              Name of interval.
     * @param rangeStart        Date defining start date of this interval.
     * @param stop              Date defining stop date of this interval.
     * @param duration          How long the duration is within a range.
     * @param repeatingTimeExpression If empty then there are no repetitions.
     * @throws EngineException If time expressions do not make sense internally or don't match each other logically.
     */
    public synchronized void include(String name,
                                     Date rangeStart,
                                     Date stop,
                                     String duration,
                                     String repeatingTimeExpression,
                                     int repeatCount) throws EngineException {
        // Both checks run before the leaf is built, so a bad expression, or a missing start
        // together with a missing repetition, leaves the tree unchanged.
        verifyTimeExpression(duration, repeatingTimeExpression);
        checkDateAndTimeExpression(rangeStart, repeatingTimeExpression);
        final AllowableBusinessInterval newComponent = biFactory.makeBusinessIntervalForRange(name,
                                                                                              rangeStart,
                                                                                              stop,
                                                                                              duration,
                                                                                              repeatingTimeExpression,
                                                                                              repeatCount);
        // INCLUDE resolves to the Union factory: the leaf becomes Union(top, leaf), or is passed
        // bare when the tree is empty.
        addNewInterval(newComponent, BusinessIntervalOperation.INCLUDE);
    }

    /**
     * Include a day. It includes the complete day from 00:00:00.0 to 23:59:59.999 of the specified
     * day.
     * @param name          Name of the interval to be added.
     * @param day           Date to be included.
     * @throws EngineException
     */
    public synchronized void includeDay(String name, Date day) throws EngineException {
        // Unlike the repeating overload, nothing is validated before the day leaf is built.
        final AllowableBusinessInterval newComponent = biFactory.makeBusinessIntervalForDay(
                name,
                day);
        addNewInterval(newComponent, BusinessIntervalOperation.INCLUDE);
    }

    /**
     * Include a day. It includes the complete day from 00:00:00.0 to 23:59:59.999 of the specified
     * day.
     * @param name                      Name of the interval to be added.
     * @param day                       Date to be included.
     * @param repeatingTimeExpression   If empty then there are no repetitions.
     * @throws EngineException
     */
    public synchronized void includeDay(String name, Date day, String repeatingTimeExpression)
            throws EngineException {
        // Only the repetition expression is really in play; a null day is rejected only when the
        // repetition is also null.
        verifyTimeExpression(null, repeatingTimeExpression);
        checkDateAndTimeExpression(day, repeatingTimeExpression);
        final AllowableBusinessInterval newComponent = biFactory.makeBusinessIntervalForDay(
                name,
                day,
                repeatingTimeExpression);
        addNewInterval(newComponent, BusinessIntervalOperation.INCLUDE);
    }

    public synchronized void includeAll() {
        EngineHelper helper = Factory.makeInstance().makeEngineHelper();
        // Uses the engine helper's factory rather than the shared biFactory; the forever leaf is
        // unioned with whatever is already in the tree.
        final AllowableBusinessInterval newComponent = helper.makeBusinessIntervalFactory()
                .makeBusinessIntervalForever();
        addNewInterval(newComponent, BusinessIntervalOperation.INCLUDE);
    }

    public synchronized void excludeAll() {
        // An empty tree first gets a bare Biz_Interval, so the Difference below always receives a
        // non-null right argument.
        if (biz_interval == null) {
            biz_interval = new Biz_Interval();
        }
        // The existing tree moves to the right argument under a fresh Biz_Interval on the left;
        // unlike exclude, no factory, path lookup or validation is involved.
        biz_interval = new Difference(new Biz_Interval(), biz_interval);
    }

    /**
     * Defines a new exclude interval.  New interval has a beginning and possibly has a number of repetitions depending
     * upon the values in repeatingTimeExpression definition.
     * @param name                      Name of interval.
     * @param rangeStart                Date defining start date of this interval.
     * @param duration                  How long the duration is within a range.
     * @param repeatingTimeExpression   If empty then there are no repetitions.
     * @throws EngineException If time expressions do not make sense internally or don't match each other logically.
     */
    public synchronized void exclude(String name,
                                     Date rangeStart,
                                     String duration,
                                     String repeatingTimeExpression) throws EngineException {
        // Open-ended exclusion: no stop date and a repeat count of -1.
        exclude(name, rangeStart, null, duration, repeatingTimeExpression, -1);
    }

    /**
     * Defines a new exclude interval.  New interval has a beginning and possibly has a number of repetitions depending
     * upon the values in repeatingTimeExpression definition.
     * @param name                      Name of interval.
     * @param rangeStart                Date defining start date of this interval.
     * @param stop                      Date defining stop date of this interval.
     * @param duration                  How long the duration is within a range.
     * @param repeatingTimeExpression   If empty then there are no repetitions.
     * @param repeatCount               The number of repetitions.
     * @throws EngineException If time expressions do not make sense internally or don't match each other logically.
     */
    public synchronized void exclude(String name,
                                     Date rangeStart,
                                     Date stop,
                                     String duration,
                                     String repeatingTimeExpression,
                                     int repeatCount) throws EngineException {
        // Validation precedes construction, so a rejected exclusion never reaches the tree.
        verifyTimeExpression(duration, repeatingTimeExpression);
        checkDateAndTimeExpression(rangeStart, repeatingTimeExpression);
        final AllowableBusinessInterval newExclusion =
                biFactory.makeBusinessIntervalForRange(name, rangeStart, stop, duration, repeatingTimeExpression, repeatCount);
        // Produces Difference(current top, newExclusion) through the private exclude.
        exclude(newExclusion);
    }

    /**
     * Exclude a day. It excludes the complete day from 00:00:00.0 to 23:59:59.999 of the specified
     * day.
     * @param name  Name of interval.
     * @param day   Date to be excluded.
     * @throws flux.EngineException
     */
    public synchronized void excludeDay(String name, Date day) throws EngineException {
        // Whole-day exclusion with no validation, appended as the right argument of a Difference.
        exclude(biFactory.makeBusinessIntervalForDay(name, day));
    }

    /**
     * Exclude a day. It excludes the complete day from 00:00:00.0 to 23:59:59.999 of the specified
     * day.
     * @param name                      Name of interval.
     * @param day                       Date to be excluded.
     * @param repeatingTimeExpression   If empty then there are no repetitions.
     * @throws EngineException
     */
    public synchronized void excludeDay(String name, Date day, String repeatingTimeExpression)
            throws EngineException {
        verifyTimeExpression(null, repeatingTimeExpression);
        checkDateAndTimeExpression(day, repeatingTimeExpression);
        exclude(biFactory.makeBusinessIntervalForDay(name, day, repeatingTimeExpression));
    }

    /**
     * Check whether instant is allowed by this tree; false when the tree is empty.
     * @param timeZone TimeZone for checking.
     */
    public synchronized boolean isAllowed(Date instant, TimeZone timeZone) throws EngineException {
        // The empty check comes before the null check, so a null instant on an empty tree returns
        // false instead of failing validation.
        if (biz_interval == null) {
            return false;
        }
        BusinessIntervalUtils.checkNull(instant, "instant");
        return biz_interval.isAllowed(instant, timeZone);
    }

    public synchronized boolean isAllowed(Date start, String duration, boolean includeEntireSpan, TimeZone timeZone)
            throws EngineException {
        // With includeEntireSpan false, any allowed range inside the span is enough. With true,
        // exactly one range must cover the span from start to start plus duration.
        if (biz_interval == null) {
            return false;
        }
        BusinessIntervalUtils.checkNull(start, "start");
        BusinessIntervalUtils.checkNull(duration, "duration");
        BusinessIntervalUtils.validate(duration, name);
        final AllowableBusinessIntervalDev bizDev = (AllowableBusinessIntervalDev) biz_interval;
        final Set ranges = bizDev.makeRanges(start, duration, timeZone);
        if (includeEntireSpan == false) {
            return ranges.size() > 0;
        }
        // Two or more ranges give false, however they lie, because only a lone range is tested.
        // Example: start 09:00 with a one-hour duration gives stop 10:00; a lone range 08:00–17:00
        // passes, while a lone range 09:30–17:00 fails the begin check.
        if (ranges.size() == 1) {
            AllowableBusinessIntervalRange range = (AllowableBusinessIntervalRange) ranges.iterator().next();
            Date startDate = range.getBegin();
            Date endDate = range.getEnd();
            EngineHelper helper = Factory.makeInstance().makeEngineHelper();
            // End of the requested span: the duration expression applied to start in the given
            // time zone.
            Date stop = helper.applyTimeExpression(start, duration, null, timeZone);
            return BusinessIntervalUtils.equalsOrBefore(startDate, start)
                    && BusinessIntervalUtils.equalsOrAfter(endDate, stop);
        }
        return false;
    }

    /**
     * Position is judged inside the parent's element list; last means the final index, for example
     * 2 for [A,B,C].
     */
    public synchronized boolean isLastComponent(AllowableBusinessInterval component) {
        ExpectedIndex expectedIndex = new ExpectedIndex() {
            public final int get(List parentElements) {
                return parentElements.size() - 1;
            }
        };
        return isExpectedPosition(component, expectedIndex);
    }

    /**
     * First means index 0 of the parent's element list.
     */
    public synchronized boolean isFirstComponent(AllowableBusinessInterval component) {
        ExpectedIndex expectedIndex = new ExpectedIndex() {
            public final int get(List parentElements) {
                return 0;
            }
        };
        return isExpectedPosition(component, expectedIndex);
    }

    public synchronized void changeOperation(AllowableBusinessInterval componentToChange,
                                             BusinessIntervalOperation newOperation) {
        // Rejoins the component to its sibling under a set node of the new operation's kind; a
        // component that is not found is ignored.
        List path = findFullPathToComponent(componentToChange);
        if (path.isEmpty()) {
            return;
        }

        final BusinessIntervalNode parent = findParent(path);
        // A component directly under the root has no operation to change, so the call is ignored.
        // This guard also keeps the size-3 grandparent lookup below in range.
        if (path.size() <= 2 || parent instanceof Biz_Root) {
            return;
        }

        final AbstractBusinessIntervalSet parentSet = (AbstractBusinessIntervalSet) parent;
        final AbstractBusinessIntervalSet newGrandparent = findSetFactory(newOperation).makeNode();
        // Right argument: a new node of the new kind takes over both arguments and replaces the
        // old parent in the grandparent. Example: Union(A,B) with B and EXCLUDE becomes
        // Difference(A,B).
        if (componentToChange == parentSet.right_arg) {
            newGrandparent.setLeftArg(parentSet.getLeftArg());
            newGrandparent.setRightArg(parentSet.getRightArg());
            InternalBusinessIntervalNode oldGrandparent
                    = (InternalBusinessIntervalNode) path.get(path.size() - 3);
            oldGrandparent.updateReference(parentSet, newGrandparent);
        } else {
            // Left argument: the component is wrapped as a new node with an "Exclude All" leaf on
            // its left and is written straight into the parent's left_arg, while the parent's own
            // kind stays unchanged.
            newGrandparent.setLeftArg(makeExcludeAll());
            newGrandparent.setRightArg(componentToChange);
            parentSet.left_arg = newGrandparent;
        }
    }

    public synchronized void replace(AllowableBusinessInterval original,
                                     AllowableBusinessInterval newInterval,
                                     BusinessIntervalOperation newOperation) {
        // The path is computed for the original component. After the swap, changeOperation
        // searches again, this time for newInterval.
        List path = findFullPathToComponent(original);
        if (path.isEmpty()) {
            return;
        }
        final InternalBusinessIntervalNode parent = findParent(path);
        parent.updateReference(original, newInterval);
        changeOperation(newInterval, newOperation);
    }

    private final boolean isExpectedPosition(AllowableBusinessInterval component, ExpectedIndex expectedIndex) {
        List path = findPathToComponent(component);
        if (path.isEmpty()) {
            return false;
        }
        final BusinessIntervalNode parent;
        // A one-entry path means the component is the top node, so the root's own element list is
        // used.
        if (path.size() == 1) {
            parent = this;
        } else {
            // Otherwise the parent is the component held by the element just before the last
            // entry.
            BusinessIntervalElement parentElement = (BusinessIntervalElement) path.get(path.size() - 2);
            parent = (BusinessIntervalNode) parentElement.getComponent();
        }
        List parentElements = parent.getBusinessIntervalElements();
        // Guards the index lookup; on an empty list the last-index strategy would ask for index
        // -1.
        if (parentElements.isEmpty()) {
            return false;
        }
        AllowableBusinessInterval expectedInterval =
                ((BusinessIntervalElement) parentElements.get(expectedIndex.get(parentElements))).getComponent();
        // Identity comparison, so an equal but distinct interval does not count as being in
        // position.
        return component == expectedInterval;
    }

    public synchronized List getBusinessIntervalElements() {
        List biElements = new LinkedList();
        // Built by passing the single top node with INCLUDE to BusinessIntervalUtils.addElement.
        BusinessIntervalUtils.addElement(biz_interval, BusinessIntervalOperation.INCLUDE, biElements);
        return biElements;
    }

    public synchronized void moveBackward(AllowableBusinessInterval child) {
        MoveMethod method = new MoveMethod() {
            public final boolean isEligibleToMove(AllowableBusinessInterval componentToMove) {
                // A component that is already last in its parent stops the move early.
                return isLastComponent(componentToMove);
            }

            public final void doMove(AllowableBusinessInterval componentToMove,
                                     final InternalBusinessIntervalNode parent,
                                     final InternalBusinessIntervalNode grandparent,
                                     final InternalBusinessIntervalNode greatgrandparent) {
                // Delegates to the parent node, passing the grandparent and great-grandparent that
                // move found.
                parent.moveBackward(componentToMove, grandparent, greatgrandparent);
            }
        };
        move(child, method);
    }

    public synchronized void moveForward(AllowableBusinessInterval child) {
        MoveMethod method = new MoveMethod() {
            public final boolean isEligibleToMove(AllowableBusinessInterval componentToMove) {
                // A component that is already first in its parent stops the move early.
                return isFirstComponent(componentToMove);
            }

            public final void doMove(AllowableBusinessInterval componentToMove,
                                     final InternalBusinessIntervalNode parent,
                                     final InternalBusinessIntervalNode grandparent,
                                     final InternalBusinessIntervalNode greatgrandparent) {
                // Only the grandparent is passed; the great-grandparent is unused for this
                // direction.
                parent.moveForward(componentToMove, grandparent);
            }
        };
        move(child, method);
    }

    /**
     * No-op: when the root is the parent it holds a single child, so there is nothing to reorder.
     */
    public synchronized void moveForward(AllowableBusinessInterval componentToMove, InternalBusinessIntervalNode parent) {
    }

    /**
     * No-op for the same reason: the root has a single child slot.
     */
    public synchronized void moveBackward(AllowableBusinessInterval componentToMove,
                                          InternalBusinessIntervalNode parent,
                                          InternalBusinessIntervalNode grandparent) {
    }

    private final void move(AllowableBusinessInterval child, MoveMethod method) {
        // A true answer ends the call without moving, because the checks report that the component
        // already sits at the end it would move toward.
        if (method.isEligibleToMove(child)) {
            return;
        }

        List path = findFullPathToComponent(child);
        if (path.isEmpty()) {
            return;
        }
        final InternalBusinessIntervalNode parent = findParent(path);
        // Taken without a length check, so the path must have at least three entries here.
        final InternalBusinessIntervalNode grandparent = findGrandparent(path);
        InternalBusinessIntervalNode greatgrandparent = null;
        // Only a path of four or more entries has a great-grandparent; otherwise null is passed.
        if (path.size() > 3) {
            greatgrandparent = (InternalBusinessIntervalNode) path.get(path.size() - 4);
        }
        method.doMove(child, parent, grandparent, greatgrandparent);
    }

    private final InternalBusinessIntervalNode findGrandparent(List path) {
        return (InternalBusinessIntervalNode) path.get(path.size() - 3);
    }

    public synchronized void remove(String name) {
        // The short-circuit keeps getName from running on an empty tree; a name match at the top
        // clears the whole tree.
        if (biz_interval == null || biz_interval.getName().equals(name)) {
            biz_interval = null;
            return;
        }
        // A top leaf with a different name is left alone; a node receives this root as its parent
        // argument.
        if (biz_interval instanceof BusinessIntervalNode) {
            BusinessIntervalNode root = (BusinessIntervalNode) biz_interval;
            root.remove(name, this);
        }
    }

    public synchronized void remove(AllowableBusinessInterval component) {
        List path = findFullPathToComponent(component);
        if (path.isEmpty()) {
            return;
        }
        // Removing the top node empties the tree.
        if (biz_interval == component) {
            biz_interval = null;
            return;
        }
        final InternalBusinessIntervalNode parent = findParent(path);
        // The parent found on the path is a root, which is cleared directly.
        if (parent instanceof Biz_Root) {
            final Biz_Root parentRoot = (Biz_Root) parent;
            parentRoot.biz_interval = null;
        } else {
            // Otherwise the binary parent collapses and its other child takes the parent's place
            // in the grandparent. Example: root→Union(A,B) with B removed gives root→A.
            final InternalBusinessIntervalNode grandparent = findGrandparent(path);
            final AllowableBusinessInterval other = parent.getOtherChild(component);
            grandparent.updateReference(parent, other);
        }
    }

    public synchronized AllowableBusinessInterval getOtherChild(AllowableBusinessInterval child) {
        // Always null, since the root holds only one child and has no second one to return.
        return null;
    }

    /**
     * Ignores childToReplace: the root has one slot, so any replacement becomes the new top node.
     * addNewInterval and remove rely on this whenever the root is the parent.
     */
    public synchronized void updateReference(AllowableBusinessInterval childToReplace,
                                             AllowableBusinessInterval newChild) {
        biz_interval = newChild;
    }

    /**
     * Same effect as setInterval.
     */
    public synchronized void setPointer(AllowableBusinessInterval child) {
        this.biz_interval = child;
    }

    /**
     * The parent argument is ignored; removal by name always starts from this root's top node.
     */
    public synchronized void remove(String name,
                                    @SuppressWarnings("unused")
                                    AllowableBusinessInterval parent) {
        remove(name);
    }

    public synchronized SortedSet makeRanges(Date start, TimeZone timeZone) throws EngineException {
        if (biz_interval != null) {
            // A null start means the current time.
            if (start == null) {
                start = new Date();
            }
            return ((AllowableBusinessIntervalDev) biz_interval).makeRanges(start, timeZone);
        }
        // An empty tree yields an empty set ordered by the range comparator rather than null.
        return new TreeSet(new AllowableBusinessIntervalRangeComparator());
    }

    public synchronized SortedSet makeRanges(Date start, String duration, TimeZone timeZone) throws EngineException {
        if (biz_interval != null) {
            if (start == null) {
                start = new Date();
            }
            // The duration is checked only when a tree exists; an empty tree returns an empty set
            // even for a null duration.
            BusinessIntervalUtils.checkNull(duration, "duration");
            BusinessIntervalUtils.validate(duration, name);
            return ((AllowableBusinessIntervalDev) biz_interval).makeRanges(start, duration, timeZone);
        }
        return new TreeSet(new AllowableBusinessIntervalRangeComparator());
    }

    public synchronized Date findStartOfNextAllowedRange(Date start, TimeZone timeZone) throws EngineException {
        // Null on an empty tree; a null start means the current time.
        if (biz_interval == null) {
            return null;
        }
        if (start == null) {
            start = new Date();
        }
        return ((AllowableBusinessIntervalDev) biz_interval).findStartOfNextAllowedRange(start, timeZone);
    }

    protected synchronized void verifyTimeExpression(String duration,
                                                     String repeatingTimeExpression) throws EngineException {
        // Run by the include and exclude variants before any leaf is built; the day variants pass
        // null as the duration.
        BusinessIntervalUtils.validate(duration, name);
        BusinessIntervalUtils.validate(repeatingTimeExpression, name);
    }

    private final void checkDateAndTimeExpression(Date rangeStart, String repeatingTimeExpression)
            throws EngineException {
        // Only the combination of no start and no repetition is rejected; either one alone is
        // enough, and an empty repetition string counts as present here.
        if (rangeStart == null && repeatingTimeExpression == null) {
            throw new EngineException(ErrorMessages.makeBizIntervalMissingData());
        }
    }

    private final SetFactory findSetFactory(BusinessIntervalOperation operation) {
        // INTERSECTION gives Intersection and EXCLUDE gives Difference; INCLUDE and any other
        // operation fall through to Union. A new factory object is made on each call.
        if (operation.equals(BusinessIntervalOperation.INTERSECTION)) {
            return new IntersectFactory();
        } else if (operation.equals(BusinessIntervalOperation.EXCLUDE)) {
            return new DifferenceFactory();
        } else {
            return new UnionFactory();
        }
    }

    private final Biz_Interval makeExcludeAll() {
        // Used as the left side when an exclusion starts an empty tree, and by changeOperation for
        // a left-argument component.
        Biz_Interval allExclude = new Biz_Interval();
        allExclude.setName("Exclude All");
        return allExclude;
    }

    public Biz_Root() {
    }

    public Biz_Root(String name) {
        this.name = name;
    }

    public Biz_Root(AllowableBusinessInterval biz_interval) {
        // The interval must be non-null, because its name becomes the root's name.
        setInterval(biz_interval);
        setName(biz_interval.getName());
    }

    private interface ExpectedIndex {
        /**
         * Chooses which index of a parent's element list isFirstComponent and isLastComponent
         * compare against.
         */
        int get(List parentElements);
    }

    /**
     * Factory for creating nodes.
     */
    private interface SetFactory {
        /**
         * Combines an existing component and a new one; the existing one becomes the left
         * argument.
         */
        AllowableBusinessInterval makeNodeWhenParentIsNotNull(AllowableBusinessInterval parent,
                                                                     AllowableBusinessInterval componentToAdd);

        /**
         * Used when there is no previous component; the result is what the parent's
         * updateReference receives.
         */
        AllowableBusinessInterval makeNodeWhenParentIsNull(AllowableBusinessInterval componentToAdd);

        /**
         * Empty node of the factory's kind, filled by createBiSet.
         */
        AbstractBusinessIntervalSet makeNode();
    }

    private class UnionFactory implements SetFactory {
        public AllowableBusinessInterval makeNodeWhenParentIsNotNull(AllowableBusinessInterval parent,
                                                                            AllowableBusinessInterval componentToAdd) {
            return new Union(parent, componentToAdd);
        }

        public AllowableBusinessInterval makeNodeWhenParentIsNull(AllowableBusinessInterval componentToAdd) {
            // Union starts an empty tree with the bare interval, whereas the other two factories
            // add an "Exclude All" left side.
            return componentToAdd;
        }

        public AbstractBusinessIntervalSet makeNode() {
            return new Union();
        }
    }

    private class DifferenceFactory implements SetFactory {
        public AllowableBusinessInterval makeNodeWhenParentIsNotNull(AllowableBusinessInterval parent,
                                                                            AllowableBusinessInterval componentToAdd) {
            return new Difference(parent, componentToAdd);
        }

        public AllowableBusinessInterval makeNodeWhenParentIsNull(AllowableBusinessInterval componentToAdd) {
            // The empty-tree form puts an "Exclude All" leaf on the left and the new interval on
            // the right.
            final Biz_Interval allExclude = makeExcludeAll();
            return new Difference(allExclude, componentToAdd);
        }

        public AbstractBusinessIntervalSet makeNode() {
            return new Difference();
        }
    }

    private class IntersectFactory implements SetFactory {
        public AllowableBusinessInterval makeNodeWhenParentIsNotNull(AllowableBusinessInterval parent,
                                                                            AllowableBusinessInterval componentToAdd) {
            return new Intersection(parent, componentToAdd);
        }

        public AllowableBusinessInterval makeNodeWhenParentIsNull(AllowableBusinessInterval componentToAdd) {
            // Same shapes as the Difference factory but with Intersection nodes; it builds its
            // "Exclude All" leaf inline instead of through makeExcludeAll.
            Biz_Interval allExclude = new Biz_Interval();
            allExclude.setName("Exclude All");
            return new Intersection(allExclude, componentToAdd);
        }

        public AbstractBusinessIntervalSet makeNode() {
            return new Intersection();
        }
    }

    private interface MoveMethod {
        /**
         * Strategy for move: the check decides whether to stop early, and doMove hands the
         * component and up to three ancestors to the parent node.
         */
        boolean isEligibleToMove(AllowableBusinessInterval componentToMove);

        void doMove(AllowableBusinessInterval componentToMove,
                    InternalBusinessIntervalNode parent,
                    InternalBusinessIntervalNode grandparent,
                    InternalBusinessIntervalNode greatgrandparent);
    }
}
