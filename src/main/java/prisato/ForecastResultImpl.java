/*
 * Turns timer-trigger rows from a result set into forecast elements inside the window from
 * lowerBound up to upperBound. Each row's scheduled date is moved forward with its time expression
 * until it reaches lowerBound, and the row is kept only if that date is before both upperBound and
 * the end date. Elements are cached in a TreeSet that sorts them by predicted firing date. The
 * constructor's init fills the cache first, then each getNext reads more rows and returns the
 * earliest cached element. next casts the result of the inherited genericNext.
 */
package prisato;

import flux.AllowableBusinessInterval;
import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.ForecastElement;
import flux.ForecastIterator;
import flux.TimeExpression;
import flux.logging.Logger;

import prisato.database.UseAndCloseConnectionExternal;
import prisato.enginecommands.CommandUtil;
import prisato.logging.messages.ClientMessages;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

public class ForecastResultImpl
extends ResultSetIterator
implements ForecastIterator 
{
    private final  Date lowerBound;
    private final  Date upperBound;
    /**
     * Sorted by ForecastElementImpl.compareTo, so two rows that give the same date, flow chart and
     * trigger become one entry.
     */
    private final  SortedSet cachedElement = new TreeSet();
    private final  EngineHelper helper = Factory.makeInstance().makeEngineHelper();


    /**
     * Only the cache counts; getNext reads ahead in the result set so the cache stays filled while
     * in-range rows remain.
     */
    protected boolean checkHasNext() {
        return cachedElement.size() > 0;
    }

    protected Object getInforamtionForNext() throws SQLException, EngineException {
        return null;
    }

    /**
     * Adds rows to the cache until it holds at least two elements or the rows run out, then hands
     * out the earliest cached element, so the row order need not match firing order.
     */
    protected Object getNext() 
        throws RemoteException, EngineException, SQLException 
    {
        if (isRsHasNext())
        {
            // The current row is converted again on every call, and an element equal to one
            // already cached leaves the set unchanged.
            ForecastElement result = makeForecastElement(rs);
            if (result != null)
               cachedElement.add(result);
            while (cachedElement.size() < 2)
            {
                doResultSetNext();
                if (!isRsHasNext())
                    break;
                result = makeForecastElement(rs);
                if (result != null)
                   cachedElement.add(result);
            }
        }
        // Returns null once the rows are used up and the cache is empty.
        if (cachedElement.isEmpty())
           return null;
        Object o = cachedElement.first();
        cachedElement.remove(o);
        return o;
    }

    protected String getMessageForValidNext() {
        return ClientMessages.forecastNext();
    }

    protected String getInterfaceName() {
        return (forecastIteratorClass != null ? forecastIteratorClass : (forecastIteratorClass = classForName("flux.ForecastIterator"))).getName();
    }
    
    public ForecastElement next() throws EngineException,RemoteException {
        return (ForecastElement)genericNext();
    }

    /**
     * Reads rows from the current cursor position and caches each element. It stops after the
     * first element whose original scheduled date is not before lowerBound, or when the rows run
     * out. Rows that give a null element never stop the loop. The cursor is left one row past the
     * last row read.
     */
    private final void init(ResultSet rs) 
        throws SQLException, EngineException
    {
        if (!isRsHasNext())
            return;
        boolean stop = false;
        do
        {
            ForecastElementImpl element = makeForecastElement(rs);
            if (element != null)
            {
                cachedElement.add(element);
                stop = !element.getOriginalScheduledDate().before(lowerBound);
            }
            doResultSetNext();
        } while (!stop && isRsHasNext());
    }
    
    private final TimeExpression makeTimeExpression(long flowChartPk, String timerName, long te)
        throws SQLException
    {
        MakeTimeExpression time = new MakeTimeExpression(flowChartPk, timerName, te);
        time.execute(master, master.getClientLogger());
        return time.getResult();
    }
    
    private static class MakeTimeExpression
        extends UseAndCloseConnectionExternal
    {
        private TimeExpression result;
        private final long flowChartPk;
        private final String timerTriggerName;
        private final long timeExpressionPk;
        
        public void doDatabaseWork(Master master, Connection con, Logger log)
            throws SQLException
        {
            result = master.getStore().getTimeExpression(master, con, flowChartPk, timerTriggerName, timeExpressionPk);
        }
        public TimeExpression getResult()
        {
            return result;
        }    
        
        public MakeTimeExpression(long flowChartPk, String timerName, long te)
        {
            super(false);
            this.flowChartPk = flowChartPk;
            this.timerTriggerName = timerName;
            this.timeExpressionPk = te;
        }
    }
    

    private final ForecastElementImpl makeForecastElement(ResultSet rs)
    throws EngineException, SQLException
    {
        // Columns are read by position: scheduled time in milliseconds, remaining count, time
        // expression key, end time in milliseconds (negative means no end date), flow chart name,
        // flow chart key and trigger name.
        final Date scheduledTriggerDate = new Date(rs.getLong(1));
        long remainingCount = rs.getLong(2);
        long timeExpressionPk = rs.getLong(3);
        long millis = rs.getLong(4);
        Date endDate = (millis >= 0) ? new Date(millis) : null; 
        String flowChartName = CommandUtil.removeGroupName(master, con, rs.getString(5));
        long flowChartPk = rs.getLong(6);
        String timerTriggerName = rs.getString(7);
        boolean doSkip = false;
        
        TimeExpression te = makeTimeExpression(flowChartPk, timerTriggerName, timeExpressionPk);
        
        // A row whose time expression cannot be loaded gives no element.
        if (te == null)
            return null;    
        
        Date newDate = scheduledTriggerDate;
        AllowableBusinessInterval bi = te.getBusinessInterval();
        String timeExpression = te.toString();
        if (timeExpression != null)
        {
            TimeZone timeZone = te.getTimeZone();
            advance:
            {
                // Example with an hourly expression, a scheduled time of 08:00 and a lowerBound of
                // 10:00. With a count of 2, the loop gives 09:00 (count 1) and then 10:00 (count
                // 0), and 10:00 is kept. With a count of 1, it stops at 09:00, which is later
                // filtered out because it is before lowerBound. A count of 0 or -1 is never
                // decremented, so the loop advances without limit.
                do {
                    if (!newDate.before(lowerBound))
                        break advance;
                    newDate = helper.applyTimeExpression(newDate, timeExpression, bi, timeZone);
                    if (remainingCount != -1 && remainingCount > 0)
                    {
                        remainingCount--;
                        if (remainingCount == 0) // this was the last time
                        break advance;
                    }
                } while (!newDate.before(scheduledTriggerDate));
                // the next date fell before the scheduled date, so leave it out
                doSkip = true;
            }
        }
        // Keeps a date d only when lowerBound <= d < upperBound and, if an end date is set, d <
        // endDate.
        if (!doSkip && !newDate.before(lowerBound)
            && !newDate.equals(upperBound)
            && !newDate.after(upperBound)
            && !(endDate != null 
            && (newDate.after(endDate) || newDate.equals(endDate))))
            {
            // Stores the count left after advancing, and keeps the row's scheduled date as the
            // original date.
            return new ForecastElementImpl(flowChartName, timerTriggerName, newDate, endDate, remainingCount, te, scheduledTriggerDate);
        }
        return null;
    }

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException exception)
        {
            throw new NoClassDefFoundError( exception.getMessage() );
        }
    }
    private static Class forecastIteratorClass;
    
    public ForecastResultImpl(Master master, Connection con,
    ResultSet rs, Date lowerBound, Date upperBound)
    throws SQLException,EngineException {
        super(master, con, rs);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound; 
                // init runs only after both bounds are set, because makeForecastElement reads
                // them.
                init(rs);
    }
}
