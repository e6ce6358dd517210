/*
 * Pages through groups whose names match a pattern by passing each request for the items after a
 * given group name to the SqlStore.
 */
package prisato.store.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

public class GroupRetrievalStrategy implements NItemRetrievalStrategy {

    private SqlStore store;
    private String pattern;


    public Iterator getNextNItems(Connection con, String lastGroupName) throws SQLException {
        return store.getNextNGroupsByPattern(con, pattern, lastGroupName);
    }



    public GroupRetrievalStrategy(SqlStore store, String pattern) {
        this.store = store;
        this.pattern = pattern;
    }


}
