package prisato.store.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Pages through items in order of itemName. Each call continues after the given name.
 */
public interface NItemRetrievalStrategy {

    /**
     * Returns an iterator containing the next n items.
     * 
     * @param con
     *            -- the connection
     * @param itemName
     *            -- the name of the item used to paginate in sequential order
     * @return -- an iterator containing the next items
     */
    public Iterator getNextNItems(Connection con, String itemName)
            throws SQLException;

}
