/*
 * Error event that the active watch dog drops when the chooser is no longer alive; it carries
 * fixed message text and reports the EngineMainStopped interface name.
 */
package prisato.core.heartbeat;

import flux.audittrail.status.EngineMainStopped;

import prisato.Master;
import prisato.audittrail.AuditTrailConstants;

public class EngineMainStoppedImpl extends ErrorConditionImpl implements EngineMainStopped
{
    private static Class engineMainStoppedClass;

    public String getName()
    {
        // The Class is looked up on the first call and cached in a static field, and later calls
        // reuse it.
        return ( ( engineMainStoppedClass != null ) ? engineMainStoppedClass : ( engineMainStoppedClass = classForName( "flux.audittrail.status.EngineMainStopped" ) ) ).getName();
    }

    public String toString()
    {
        return AuditTrailConstants.format( AuditTrailConstants.ENGINE_MAIN_STOPPED, new String[] {} );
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

    public EngineMainStoppedImpl( Master master )
    {
        super( master );
    }
}
