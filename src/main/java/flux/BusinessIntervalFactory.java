package flux;

import flux.dev.AllowableBusinessIntervalDev;
import flux.dev.BusinessIntervalComponent;

import java.util.Date;

/**
 * Makes business intervals: empty ones, the common weekends and holidays, and combinations of
 * others.
 *
 * @see EngineHelper#makeBusinessIntervalFactory()
 */
public interface BusinessIntervalFactory
{
    /**
     * Makes an empty business interval with the given name.
     */
    public BusinessInterval makeBusinessInterval(String name);

    public BusinessInterval makeCustomBusinessInterval(AllowableBusinessIntervalDev customBusinessInterval);

    /**
     * Difference is not symmetric: swapping one and two gives a different interval.
     */
    public BusinessInterval makeDifference(BusinessInterval one, BusinessInterval two);

    /**
     * This works like the unnamed form, but the result carries the given name.
     */
    public BusinessInterval makeDifference(String name, BusinessInterval one, BusinessInterval two);

    public BusinessInterval makeIntersection(BusinessInterval one, BusinessInterval two);

    public BusinessInterval makeIntersection(String name, BusinessInterval one, BusinessInterval two);

    /**
     * Union and intersection give the same ranges in either argument order.
     */
    public BusinessInterval makeUnion(BusinessInterval one, BusinessInterval two);

    public BusinessInterval makeUnion(String name, BusinessInterval one, BusinessInterval two);

    /**
     * Makes the United States federal holidays.
     */
    public BusinessInterval makeUsFederalHolidays();

    /**
     * Each weekend interval covers the days in its name: Friday only, Saturday only, Saturday and
     * Sunday, or Sunday only.
     */
    public BusinessInterval makeFridayWeekend();

    public BusinessInterval makeSaturdayWeekend();

    public BusinessInterval makeSaturdaySundayWeekend();

    public BusinessInterval makeSundayWeekend();

    public BusinessIntervalComponent makeBusinessIntervalForDay(String name, Date day) throws EngineException;

    public BusinessIntervalComponent makeBusinessIntervalForDay(String name, Date day, String repeatTimeExpression)
        throws EngineException;

    public BusinessIntervalComponent makeBusinessIntervalForRange(String name, Date start, String duration,
                                                                  String repeatTimeExpression) throws EngineException;

    /**
     * Unlike the four-argument form, a stop date and a count bound the repeats.
     */
    public BusinessIntervalComponent makeBusinessIntervalForRange(String name, Date start, Date stop, String duration,
                                                                  String repeatTimeExpression, int count)
        throws EngineException;

    /**
     * Makes a component that allows every moment.
     */
    public BusinessIntervalComponent makeBusinessIntervalForever();
}
