package prisato.store.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Implementing classes decide how many SQL statements get executed at the same time. 
 */
public interface Script {

    /**
     * Runs a collection of one or more SQL statements.
     * 
     * @param con A write connection to perform all database operations on.
     * 
     * @return The primary key if a node was inserted, -1 otherwise.
     * 
     * @throws SQLException If a database error appears.
     */
    public long execute(final Connection con) throws SQLException;
}
