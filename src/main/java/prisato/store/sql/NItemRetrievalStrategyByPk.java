package prisato.store.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * Pages through items in pk order, continuing after the given pk.
 */
public interface NItemRetrievalStrategyByPk {

    /**
     * Returns an iterator containing the next n items.
     * 
     * @param con -- the connection
     * @param pk -- the pk of the item used to paginate in sequential order
     * @return -- an iterator containing the next items
     */
    public Iterator getNextNItems(Connection con, long pk)
            throws SQLException;

}
