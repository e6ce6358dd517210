/*
 * Drives one cron column to a value that both its position's sequence and the inherited validity
 * checks accept. It steps through values from position.next and hands the carry to super.roll when
 * the sequence runs out. The field nextPossible holds the value currently chosen for the column,
 * and isValid rejects any calendar that disagrees with it; findNext relies on init or setToStart
 * having set it. Advancing lower columns is delegated to previous, and reset lets a fresh
 * setToStart value survive one findNext.
 */
package prisato.time_expression;

import flux.EngineException;

import prisato.ErrorMessages;
import prisato.time_expression.cronposition.CronPosition;

public class HardEvaluator extends CronEvaluator
{
    /**
     * Column value last taken from position; null until init or setToStart finds one, and while
     * null isValid skips the column comparison.
     */
    private       Integer nextPossible;
    /**
     * Set by setToStart; the next findNext without a previous evaluator consumes it and keeps
     * nextPossible instead of asking position for another value.
     */
    private boolean       reset;
    /**
     * This assumes that nextPossible is set.
     */
    void findNext( CalendarMap candidate, CronDirection direction )
            throws EngineException
    {
        // We do this to establish the current position as valid. The
        // calculations below assume that the current position is valid.
        candidate.set( position.getCronColumn(), nextPossible );
        // If the candidate with nextPossible written back fails validation, search onward through
        // position values until one passes.
        if( !isValid( candidate.buildCalendar( position.getCronColumn() ), candidate, direction ) )
        {
            findValidCandidate( candidate, direction );
        }

        // Only the evaluator without a previous one advances its own column; otherwise the step is
        // handed down to previous.
        if( previous==null )
        {
            if( reset )
            {
                candidate.set( position.getCronColumn(), nextPossible );
                reset = false;
            }
            else
            {
                // A null from position means the sequence is exhausted for this candidate, so
                // super.roll carries and the column is rewritten with nextPossible.
                final Integer temp=position.next( candidate );
                if( temp==null )
                {
                    super.roll( candidate, direction );
                    candidate.set( position.getCronColumn(), nextPossible );
                }
                else
                {
                    nextPossible = temp;
                    candidate.set( position.getCronColumn(), nextPossible );
                }
            }
        }
        else
        {
            previous.findNext( candidate, direction );
        }
    }

    /**
     * Picks the first position value that lies past cal's column value in the direction of travel,
     * or equals it, then either restarts lower columns (future) or lets the superclass initialise
     * them from cal. Example: forward, cal column 10, position yields 5 then 10, so nextPossible
     * is 10 and future is false; if it yields 5 then 12, nextPossible is 12 and future is true.
     */
    void init( CalendarMap cal, CalendarMap candidate, CronDirection direction )
            throws EngineException
    {
        recalculate( candidate, direction );

        final int           i = cal.get( position.getCronColumn() );
        boolean future = false;
        for( Integer cur = position.next( candidate ); cur!=null; cur=position.next( candidate ) )
        {
            if( direction==CronDirection.FORWARD && cur.intValue()>i )
            {
                nextPossible = cur;
                future = true;
                break;
            }
            else if( direction==CronDirection.BACKWARD && cur.intValue()<i )
            {
                nextPossible = cur;
                future = true;
                break;
            }
            else if( cur.intValue()==i )
            {
                nextPossible = cur;
                future = false;
                break;
            }
        }

        // No value matched; after carrying with super.roll, a still-null nextPossible means no
        // valid value exists and the search fails.
        if( nextPossible==null )
        {
            super.roll( candidate, direction );
            future = true;
            if( nextPossible==null )
            {
                throw new EngineException( ErrorMessages.makeValidCronDayNotFound(odometer.getCronString(),cal.getTime()) );
            }
        }

        candidate.set( position.getCronColumn(), nextPossible );
        // With a future value, lower columns restart from their first value, and if they cannot,
        // this column rolls on.
        if( isValid( candidate.buildCalendar( position.getCronColumn() ), candidate, direction ) )
        {
            if( future )
            {
                if( !super.setToStart( candidate, direction ) )
                {
                    roll( candidate, direction );
                }
            }
            else
            {
                super.init( cal, candidate, direction );
            }
        }
        else
        {
            // The chosen value is rejected, so search onward and restart lower columns as for a
            // future value.
            findValidCandidate( candidate, direction );
            if( !super.setToStart( candidate, direction ) )
            {
                roll( candidate, direction );
            }
        }
    }

    boolean isValid( CronCalendar cal, CalendarMap candidate, CronDirection direction )
            throws EngineException
    {
        // maximumReached runs on every check, before any early return.
        odometer.maximumReached( cal,direction );

        if( nextPossible!=null )
        {
            final int calValue = cal.get( position.getCronColumn() );
            if( nextPossible.intValue()!=calValue )
            {
                return false;
            }
        }

        return super.isValid( cal, candidate, direction );
    }

    /**
     * Advances this column once, then restarts previous; each time previous cannot start at this
     * value, the column is advanced again.
     */
    protected void roll( CalendarMap candidate, CronDirection direction )
            throws EngineException
    {
        rollOneTime( candidate, direction );

        if( previous!=null )
        {
            while( !previous.setToStart( candidate, direction ) )
            {
                rollOneTime( candidate, direction );
            }
        }
    }

    /**
     * Takes the next position value and keeps advancing until isValid accepts. When the sequence
     * ends and there is no next evaluator to carry into, it fails with the maximum-year or
     * minimum-year error, depending on direction.
     */
    private final void rollOneTime( CalendarMap candidate, CronDirection direction )
            throws EngineException
    {
        Integer temp=position.next( candidate );

        if( temp==null && next==null )
        {
            if( direction.equals( CronDirection.FORWARD ) )
            {
                throw new EngineException( ErrorMessages.makeMaximumYearError() );
            }
            else
            {
                throw new EngineException( ErrorMessages.makeMinimumYearError() );
            }
        }
        else if( temp!=null )
        {
            nextPossible = temp;
            candidate.set( position.getCronColumn(), nextPossible );

            // Inside the loop an exhausted sequence carries via super.roll, and the loop re-checks
            // the resulting candidate.
            while( !isValid( candidate.buildCalendar( position.getCronColumn() ), candidate, direction ) )
            {
                temp=position.next( candidate );
                if( temp==null )
                {
                    super.roll( candidate, direction );
                }
                else
                {
                    nextPossible = temp;
                    candidate.set( position.getCronColumn(), nextPossible );
                }
            }
        }
        else
        {
            // Sequence exhausted but a next evaluator exists, so carry into it.
            super.roll( candidate, direction );
        }
    }

    /**
     * Places this column at its first position value counted from the column minimum. It then
     * retries super.setToStart, advancing the column with rollOneTime each time that fails. It
     * returns false when position yields nothing from the minimum.
     */
    protected boolean setToStart( CalendarMap candidate, CronDirection direction )
            throws EngineException
    {
        // Tells findNext to keep this start value once instead of advancing past it.
        reset = true;

        recalculate( candidate, direction );
        candidate.setToMinimum( position.getCronColumn() );
        final Integer temp=position.next( candidate );
        if( temp==null )
        {
            return false;
        }
        nextPossible = temp;
        candidate.set( position.getCronColumn(), nextPossible );

        while( !super.setToStart( candidate, direction ) )
        {
            rollOneTime( candidate, direction );
        }
        return true;
    }

    /**
     * On exhaustion it carries with super.roll and writes nextPossible back into the column before
     * re-checking.
     */
    private final void findValidCandidate( CalendarMap candidate, CronDirection direction )
            throws EngineException
    {
        while( !isValid( candidate.buildCalendar( position.getCronColumn() ), candidate, direction ) )
        {
            final Integer temp=position.next( candidate );
            if( temp==null )
            {
                super.roll( candidate, direction );
                candidate.set( position.getCronColumn(), nextPossible );
            }
            else
            {
                nextPossible = temp;
                candidate.set( position.getCronColumn(), nextPossible );
            }
        }
    }

    public HardEvaluator( CronPosition position, BusinessFilter bizCal, CronOdometer odometer )
    {
        super( position, bizCal, odometer );
    }

}
