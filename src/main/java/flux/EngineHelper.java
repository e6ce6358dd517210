package flux;

import flux.bpm.BusinessProcess;
import flux.messaging.MessagingHelper;
import flux.security.SecurityHelper;

import java.beans.BeanInfo;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;

/**
    Helps build flowcharts for the engine, and work with the
    dates, timestamps and objects they use. An engine helper is
    made by {@link Factory#makeEngineHelper()}.
*/
public interface EngineHelper
{
    /**
        Returns the persistent variable fields.
    */
    public SortedSet getPersistentVariableFields(Class persistentVariable);

    /**
        Returns whether the first date is after the second.
    */
    public boolean after(Date date1, Date date2);

    /**
        Returns whether the first date is before the second.
    */
    public boolean before(Date date1, Date date2);

    /**
        Compares two dates.
    */
    public int compareTo(Date date1, Date date2);

    /**
        Rebuilds an object from its serialized bytes.
    */
    public Object deserialize(byte[] serializedObject) throws IOException, ClassNotFoundException;

    /**
        Returns whether two dates are equal.
    */
    public boolean equals(Date date1, Date date2);

    /**
        Returns the action catalog.
    */
    public CatalogNode getActionCatalog() throws EngineException;

    /**
        Returns the application properties.
    */
    public Properties getApplicationProperties() throws EngineException;

    /**
        Returns the bean info.
    */
    public BeanInfo getBeanInfo(FlowChart flowChart);

    /**
        Returns the bean info.
    */
    public BeanInfo getBeanInfo(Action action);

    /**
        Returns the time zone.
    */
    public TimeZone getTimeZone(String timeZone);

    /**
        Makes a new date.
    */
    public String makeDate(Date date);

    /**
        Makes a new date.
    */
    public Date makeDate(String date);

    /**
        Makes a new date in default time zone.
    */
    public String makeDateInDefaultTimeZone(Date date);

    /**
        Makes a new date in default time zone.
    */
    public Date makeDateInDefaultTimeZone(String date);

    /**
        Makes an empty business interval.
    */
    public BusinessInterval makeBusinessInterval(String name);

    /**
        Makes a factory of business intervals.
    */
    public BusinessIntervalFactory makeBusinessIntervalFactory();

    /**
        Makes a cron that fires on every value of every column.
    */
    public Cron makeCron();

    /**
        Makes a cron from a slice.
    */
    public Cron makeCron(CronSlice slice);

    /**
     * The loop ends only when the end slice is reached, because this form takes no count.
     */
    public CronForLoop makeCronForLoop(CronSlice startConstraint, CronSlice endConstraint, CronSlice incrementConstraint);

    /**
     * The loop ends at the end slice or after count firings, whichever comes first.
     */
    public CronForLoop makeCronForLoop(CronSlice startConstraint, CronSlice endConstraint, CronSlice incrementConstraint, int count);

    /**
     * The loop ends by count only; with no end slice, getEndConstraint on the result gives null.
     */
    public CronForLoop makeCronForLoop(CronSlice startConstraint, CronSlice incrementConstraint, int count);

    /**
        Makes a cron that fires at the times of any of the slices.
    */
    public CronOr makeCronOr(Set cronSlices);

    /**
        Makes a slice over the columns from start to end.
    */
    public CronSlice makeCronSlice(CronColumn start, CronColumn end);





    /**
        Makes a new flow chart.
    */
    public FlowChart makeFlowChart();

    /**
        Makes a new flow chart.
    */
    public FlowChart makeFlowChart(String name);

    /**
        Makes a new flow charts from crontab.
    */
    public List makeFlowChartsFromCrontab(InputStream crontabInputStream) throws EngineException;

    /**
        Makes a new messaging helper.
    */
    public MessagingHelper makeMessagingHelper();

    /**
        Makes a new security helper.
    */
    public SecurityHelper makeSecurityHelper();

    /**
        Makes a new timestamp.
    */
    public Timestamp makeTimestamp(String timestamp);

    /**
        Makes a new timestamp.
    */
    public String makeTimestamp(Timestamp timestamp);

    /**
        Makes a new timestamp in default time zone.
    */
    public Timestamp makeTimestampInDefaultTimeZone(String timestamp);

    /**
        Makes a new timestamp in default time zone.
    */
    public String makeTimestampInDefaultTimeZone(Timestamp timestamp);

    /**
        Returns the later of two dates.
    */
    public Date max(Date date1, Date date2);

    /**
        Returns the earlier of two dates.
    */
    public Date min(Date date1, Date date2);

    /**
        Returns the expression that hands the previous action's result, or one of its fields, to the next action.
    */
    public String useLastResult();

    /**
        Returns the expression that hands the previous action's result, or one of its fields, to the next action.
    */
    public String useLastResult(String field);

    /**
        Returns the name components.
    */
    public List getNameComponents(String namespace);

    /**
        Serializes the object into bytes.
    */
    public byte[] serialize(Object object) throws IOException;

    /**
        Applies the time expression to the given date, or to now, within the business interval and time zone, and returns the date it gives; with a count, the expression is applied that many times.
    */
    public Date applyTimeExpression(Date relativeTo, String timeExpression, AllowableBusinessInterval businessInterval, TimeZone timeZone) throws EngineException;

    /**
        Applies the time expression to the given date, or to now, within the business interval and time zone, and returns the date it gives; with a count, the expression is applied that many times.
    */
    public Date applyTimeExpression(Date relativeTo, String timeExpression, AllowableBusinessInterval businessInterval, TimeZone timeZone, int count) throws EngineException;

    /**
        Applies the time expression to the given date, or to now, within the business interval and time zone, and returns the date it gives; with a count, the expression is applied that many times.
    */
    public Date applyTimeExpression(String timeExpression, AllowableBusinessInterval businessInterval, TimeZone timeZone) throws EngineException;

    /**
        Applies the time expression to the given date, or to now, within the business interval and time zone, and returns the date it gives; with a count, the expression is applied that many times.
    */
    public Date applyTimeExpression(String timeExpression, AllowableBusinessInterval businessInterval, TimeZone timeZone, int count) throws EngineException;

    /**
        Returns whether the date falls on the given unit, such as a day of the week, within the business interval.
    */
    public boolean fallsOn(Date date, String unit);

    /**
        Returns whether the date falls on the given unit, such as a day of the week, within the business interval.
    */
    public boolean fallsOn(Date date, String unit, AllowableBusinessInterval businessInterval, TimeZone timeZone);

    /**
        Makes a new relative.
    */
    public Relative makeRelative();

    /**
        Makes a new time expression.
    */
    public TimeExpression makeTimeExpression(String timeExpression) throws EngineException;

    /**
        Applies the time expression from the start date until it passes the limit, and returns the first date after the limit.
    */
    public Date skip(Date start, Date limit, String timeExpression, AllowableBusinessInterval businessInterval) throws EngineException;

    /**
        Applies the time expression from the start date until it passes the limit, and returns the first date after the limit.
    */
    public Date skip(Date start, Date limit, String timeExpression, AllowableBusinessInterval businessInterval, int count) throws EngineException;

    /**
        Makes a new business process.
    */
    public BusinessProcess makeBusinessProcess();

    /**
        Makes a new business process.
    */
    public BusinessProcess makeBusinessProcess(String name);

    /**
        Makes a new business process.
    */
    public BusinessProcess makeBusinessProcess(FlowChart flowChart);

}
