package prisato.database;

import java.sql.Connection;

/**
 * Data source lookup for database triggers and actions.
 *
 */
public interface DatabaseTriggerDataSourceLookup {
    /**
     * Get database connection to be used within database action or database
     * trigger. It is up to the implementation of the look up interface
     * whether the action's data source name or owning flow chart's data
     * source name is looked up.
     *
     * @param action database action or trigger
     * @return connection
     * @throws Exception data source name
     *                   could not be found or could not be looked up
     */
    Connection getConnection(DatabaseAction action) throws Exception;
}
