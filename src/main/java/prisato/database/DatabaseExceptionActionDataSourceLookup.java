/*
 * Supplies a JDBC Connection built from a database action's settings.
 */
package prisato.database;

import java.sql.Connection;

public interface DatabaseExceptionActionDataSourceLookup {
    Connection getConnection(DatabaseAction databaseExceptionAction) throws Exception;
}
