package prisato.core;

import flux.EngineException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A command that is executed at a transaction break.
 */
public interface TransactionBreakCommand {
    
    /**
     * Executes the command.
     *
     * @param con A database connection.
     */
    public void execute(Connection con) throws SQLException, EngineException;
}
