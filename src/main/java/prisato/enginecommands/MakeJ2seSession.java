/*
 * Engine command that builds a J2seSessionImpl for a master and engine inside the transactional
 * command framework, and refuses to do so when the configured database is HSQL. The constructor
 * registers the call with no arguments and a result type of flux.TransactionalSession, looked up
 * once and cached. execute later stores the new session in the inherited result field.
 */
package prisato.enginecommands;

import flux.DatabaseType;
import flux.Engine;
import flux.EngineException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.J2seSessionImpl;
import prisato.Master;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.ClientNdcMessages;

import java.sql.Connection;
import java.sql.SQLException;

public class MakeJ2seSession extends TransactionalCommand
{
    private static final String METHOD_NAME = "flux.Engine.makeJ2seSession";
 
    /**
     * Handed to the session implementation; set only by the constructor.
     */
    private Engine engine;
    
    protected void execute(Connection con, Logger log) throws SQLException, EngineException 
    {
        try
        {
            log.info(ClientMessages.creatingJ2seSessionBegin());

            // The check runs before any session is built, so an HSQL configuration never yields a
            // partial session.
            if ( master.getConfiguration().getDatabaseType() == DatabaseType.HSQL )
                throw new EngineException(ErrorMessages.makeJ2seSessionError());

            result = new J2seSessionImpl(master, engine, log);
            
            log.info(ClientMessages.creatingJ2seSessionEnd());
        }
        catch ( Exception e )
        {
            // Every failure, including the HSQL rejection above, is logged at WARNING.
            // EngineExceptions pass through unchanged and anything else is wrapped, so callers
            // only ever see EngineException.
            log.log(Level.WARNING, e);
            if ( e instanceof EngineException )
                throw (EngineException) e;
            else
                throw new EngineException(e);
        }
    }

    protected void performSecurityChecks() {}

    static private Class transactionalSessionClass;
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so it can
     * be called inside the super(...) argument list.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch ( ClassNotFoundException e )
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public MakeJ2seSession(Master master, Engine engine)
    {
        super
        (
            master, 
            METHOD_NAME, 
            new Class[] {},
            new Object[] {},
            transactionalSessionClass != null ? transactionalSessionClass : (transactionalSessionClass = classForName("flux.TransactionalSession")),
            ClientNdcMessages.makeJ2seSessionNdc()
        );
        this.engine = engine;
    }
}
