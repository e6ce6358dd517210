package flux;

import java.util.Date;
import java.util.List;

/**
 * A named tree of business intervals. Intervals are included, excluded or intersected in turn,
 * for example all days, then excluding weekends, then excluding holidays.
 *
 * @see BusinessIntervalFactory
 */
public interface BusinessInterval extends AllowableBusinessInterval
{
    /**
     * A name lets the interval be told apart when it is combined or looked up.
     */
    public void setName(String name);

    /**
     * Returns the top node of the tree, or <code>null</code> if it is empty.
     */
    public AllowableBusinessInterval getInterval();

    public void setInterval(AllowableBusinessInterval interval);

    /**
     * Includes the ranges that start at the date of <code>startTimeExpression</code>, last for
     * <code>duration</code> and repeat by <code>repeatTimeExpression</code> until the date of
     * <code>stopTimeExpression</code> or <code>repeatCount</code> times.
     */
    public void include(String name, String startTimeExpression, String stopTimeExpression, String duration,
                        String repeatTimeExpression, int repeatCount) throws EngineException;

    /**
     * This is the six-argument include with a start date and no stop or repeat count. The ranges
     * last for duration and repeat by the expression.
     */
    public void include(String name, Date rangeStart, String duration, String repeatingTimeExpression)
        throws EngineException;

    /**
     * The ranges end at stop or after repeatCount repeats.
     */
    public void include(String name, Date rangeStart, Date stop, String duration, String repeatingTimeExpression,
                        int repeatCount) throws EngineException;

    /**
     * This includes the single day given by day. The three-argument form repeats it by the
     * expression.
     */
    public void includeDay(String name, Date day) throws EngineException;

    public void includeDay(String name, Date day, String repeatingTimeExpression) throws EngineException;

    /**
     * Includes every moment.
     */
    public void includeAll();

    /**
     * Excludes every moment included so far.
     */
    public void excludeAll();

    /**
     * Calls combine in order. A range excluded here comes back if a later include covers it.
     */
    public void exclude(String name, String startTimeExpression, String stopTimeExpression, String duration,
                        String repeatTimeExpression, int repeatCount) throws EngineException;

    public void exclude(String name, Date rangeStart, String duration, String repeatingTimeExpression)
        throws EngineException;

    public void exclude(String name, Date rangeStart, Date stop, String duration, String repeatingTimeExpression,
                        int repeatCount) throws EngineException;

    public void excludeDay(String name, Date day) throws EngineException;

    public void excludeDay(String name, Date day, String repeatingTimeExpression) throws EngineException;

    /**
     * Combines a new interval with the whole tree.
     */
    public void addNewInterval(AllowableBusinessInterval newInterval, BusinessIntervalOperation newOperation);

    /**
     * Combines a new interval with a component already in the tree.
     */
    public void addNewInterval(AllowableBusinessInterval newInterval, AllowableBusinessInterval previousInterval,
                               BusinessIntervalOperation newOperation);

    /**
     * This changes how the component combines with those before it, and so every result after it.
     */
    public void changeOperation(AllowableBusinessInterval componentToChange, BusinessIntervalOperation newOperation);

    public void replace(AllowableBusinessInterval original, AllowableBusinessInterval newInterval,
                        BusinessIntervalOperation newOperation);

    /**
     * Returns the path of {@link BusinessIntervalElement} objects down to the component.
     */
    public List findPathToComponent(AllowableBusinessInterval component);

    /**
     * Returns the {@link BusinessIntervalElement} objects of the top of the tree.
     */
    public List getBusinessIntervalElements();

    public boolean isFirstComponent(AllowableBusinessInterval component);

    public boolean isLastComponent(AllowableBusinessInterval component);

    /**
     * Moving a component changes the order the operations are applied in, and so the result.
     */
    public void moveForward(AllowableBusinessInterval child);

    public void moveBackward(AllowableBusinessInterval child);

    /**
     * Removes the component with the given name.
     */
    public void remove(String name);

    /**
     * This removes this component itself. remove(String) finds one by name.
     */
    public void remove(AllowableBusinessInterval component);
}
