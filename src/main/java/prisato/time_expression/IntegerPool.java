/*
 * Caches boxed Integers from 0 through the year column maximum plus one, so repeated column values
 * share instances; values outside that range get a new Integer on each call.
 */
package prisato.time_expression;

import flux.CronColumn;

public class IntegerPool
{
    private static final Integer[] array=new Integer[CronColumn.YEAR.getMaximum()+2];

    static
    {
        for( int i=0; i<array.length; ++i )
        {
            array[i] = new Integer( i );
        }
    }

    public static Integer findInteger( final int i )
    {
        if( i<0 || i>array.length-1 )
        {
            return new Integer( i );
        }
        else
        {
            return array[i];
        }
    }
}
