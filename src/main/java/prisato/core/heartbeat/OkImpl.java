/*
 * Represents a healthy heartbeat: the inherited engine snapshot plus a log text fixed at
 * construction.
 */
package prisato.core.heartbeat;

import flux.audittrail.status.Ok;

import prisato.ErrorMessages;
import prisato.Master;

public class OkImpl extends HeartbeatImpl implements Ok
{
    private String toString;

    private static Class okClass;

    /**
     * @return a canonical representation of the Java class name, including the package
     */
    public String getName()
    {
        return ( ( okClass != null ) ? okClass : ( okClass = classForName( "flux.audittrail.status.Ok" ) ) ).getName();
    }

    public boolean isErrorCondition()
    {
        return false;
    }

    public String toString()
    {
        return toString;
    }

    /**
     * Turns the checked lookup failure into an error so getName needs no throws clause.
     */
    static Class classForName( String className )
    {
        try
        {
            return ( Class.forName( className ) );
        }
        catch( ClassNotFoundException cnfe )
        {
            throw new NoClassDefFoundError( cnfe.getMessage() );
        } // closes catch block
    } // closes method classForName

    public OkImpl( Master master )
    {
        super( master );

        // Built once, after super has filled the snapshot, so toString returns the same text for
        // the object's whole life even if it is read long afterwards.
        toString = ErrorMessages.makeHeartbeatLogMessage( this );
    }
}
