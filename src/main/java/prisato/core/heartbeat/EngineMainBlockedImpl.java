/*
 * Error event that the active watch dog drops when the chooser is alive but stuck; it carries
 * fixed message text and reports the EngineMainBlocked interface name.
 */
package prisato.core.heartbeat;

import flux.audittrail.status.EngineMainBlocked;

import prisato.Master;
import prisato.audittrail.AuditTrailConstants;

public class EngineMainBlockedImpl extends ErrorConditionImpl implements EngineMainBlocked
{
    private static Class engineMainBlockedClass;

    public String getName()
    {
        // The Class is looked up on the first call and cached in a static field, and later calls
        // reuse it.
        return ( ( engineMainBlockedClass != null ) ? engineMainBlockedClass : ( engineMainBlockedClass = classForName( "flux.audittrail.status.EngineMainBlocked" ) ) ).getName();
    }

    public String toString()
    {
        return AuditTrailConstants.format( AuditTrailConstants.ENGINE_MAIN_BLOCKED, new String[] {} );
    }

    static Class classForName( String className )
    {
        try
        {
            return ( Class.forName( className ) );
        }
        catch( ClassNotFoundException cnfe )
        {
            // Rethrown as an unchecked error so getName needs no throws clause.
            throw new NoClassDefFoundError( cnfe.getMessage() );
        } // closes catch block
    } // closes method classForName

    public EngineMainBlockedImpl( Master master )
    {
        super( master );
    }
}
