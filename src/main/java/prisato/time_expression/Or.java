/*
 * Combines cron slices so the result is the nearest date any component produces: the earliest when
 * searching forward, the latest when searching backward. Construction flattens nested Or and
 * Cron_Exp wrappers into one components list and rejects For_Loop slices. A component that throws
 * is skipped, and applyCron fails only if no component yields a date.
 */
package prisato.time_expression;

import flux.EngineException;

import prisato.ErrorMessages;
import prisato.time_expression.parser.Parse;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Or extends CompositeCron
{
    private static final String NAME = "Or";

    public Date applyCron( Date current, BusinessFilter biz, TimeZone timeZone, CronDirection direction )
            throws EngineException
    {
        Date ret = null;
        for( Iterator iterator = components.iterator(); iterator.hasNext(); )
        {
            CronSliceDev cronSliceDev = (CronSliceDev) iterator.next();
            // Any failure from a component, checked or unchecked, just drops that component from
            // the choice.
            try
            {
                Date candidate = cronSliceDev.applyCron( current,biz,timeZone,direction );
                ret = selectCandidateForReturn( ret, candidate, direction );
            }
            catch( Throwable e )
            {
            }
        }
        if( ret==null )
        {
            throw new EngineException( ErrorMessages.makeValidCronDayNotFound(toString(),new Date()) );
        }
        return ret;
    }

    public Object clone()
            throws CloneNotSupportedException
    {
        return super.clone();
    }

    public Date next( Date current, BusinessFilter biz, TimeZone timeZone )
            throws EngineException
    {
        return applyCron( current, biz, timeZone, CronDirection.FORWARD );
    }

    public Date previous( Date current, BusinessFilter biz, TimeZone timeZone )
            throws EngineException
    {
        return applyCron( current, biz, timeZone, CronDirection.BACKWARD );
    }

    /**
     * The first result seeds the choice; after that, forward keeps the earlier date and backward
     * the later one, and ties keep the existing date.
     */
    private final Date selectCandidateForReturn( Date currentCandidate, Date newCandidate, CronDirection direction )
    {
        Date selected = currentCandidate;
        if( currentCandidate==null )
        {
            selected = newCandidate;
        }
        else if( direction==CronDirection.FORWARD && newCandidate.compareTo( currentCandidate )<0 )
        {
            selected = newCandidate;
        }
        else if( direction==CronDirection.BACKWARD && newCandidate.compareTo( currentCandidate )>0 )
        {
            selected = newCandidate;
        }
        return selected;
    }


    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "(" );
        for( Iterator iterator = components.iterator(); iterator.hasNext(); )
        {
            CronSliceDev cronSliceDev = (CronSliceDev) iterator.next();
            sb.append( cronSliceDev );
            sb.append( " | " );
        }
        // Drops the last " | " so separators appear only between parts, giving (a | b).
        sb.delete( sb.length()-3, sb.length() );
        sb.append( ")" );
        return sb.toString();
    }

    /**
     * Flattening: an Or contributes its components and a Cron_Exp is unwrapped to its inner slice
     * and added again, so nested groups end up as one flat list.
     */
    private final void add( CronSliceDev slice )
    {
        if( slice instanceof Or )
        {
            components.addAll( ((Or)slice).components );
        }
        else if( slice instanceof Cron_Exp )
        {
            add( ((Cron_Exp)slice).slice );
        }
        else if( slice instanceof For_Loop )
        {
            throw new IllegalArgumentException( ErrorMessages.makeForLoopInAnOrError() );
        }
        else
        {
            components.add( slice );
        }
    }

    public Or()
    {
    }

    public Or( CronSliceDev slice1, CronSliceDev slice2 )
    {
        verifyEndsOfSlice( slice1, slice2, NAME );
        add( slice1 );
        add( slice2 );
    }

    /**
     * For each list entry, builds a string from init, the entry and trailing, reparses it and adds
     * the result, so the shared prefix and suffix apply to every alternative.
     */
    public Or( CronSliceDev init, List orList, CronSliceDev trailing )
    {
        Iterator it=orList.iterator();
        while( it.hasNext() )
        {
            CronSliceDev cronSliceDev=(CronSliceDev)it.next();
            add( Parse.parse( buildString( init, cronSliceDev, trailing ) ) );
        }
    }
}
