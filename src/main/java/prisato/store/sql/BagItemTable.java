package prisato.store.sql;

import flux.logging.Logger;

import prisato.store.sql.persist.CollectionItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;

/**
 * One row for each element of a stored bag: the bag it belongs to and the element's position in
 * it. The element's own data is stored under the row's pk.
 */
public class BagItemTable extends Table {

    //columns
    private Column bagId;

    private Column elementPosition;

    /**
     * Returns the items of the collection as CollectionItems, in element order.
     */
    public List findByCollectionId(final Connection con, final long collectionId)
            throws SQLException {
        return find(con, collectionId, "");
    }

    /**
     * Like findByCollectionId, with the store's update text appended so the rows stay locked.
     */
    public List findByCollectionIdForUpdate(final Connection con, final long collectionId,
            final SqlStore store) throws SQLException {
        return find(con, collectionId, store.getUpdateText());
    }

    private List find(final Connection con, final long collectionId, final String lockingText)
            throws SQLException {
        // The locking text goes last, after ORDER BY, so the store's update text must be valid at
        // the end of the query.
        final PreparedStatement ps = con.prepareStatement("SELECT " + this.pk + ", "
                + this.elementPosition + " FROM " + this.toString() + " WHERE " + this.bagId
                + " = ? ORDER BY " + this.elementPosition + lockingText);
        ps.setLong(1, collectionId);
        final ResultSet rs = ps.executeQuery();
        final List items = new LinkedList();
        // The bag id is not read back; collectionId is taken from the argument.
        while (rs.next()) {
            final CollectionItem item = new CollectionItem();
            item.pk = rs.getLong(1);
            item.collectionId = collectionId;
            item.elementPosition = rs.getInt(2);
            // An unknown bag gives an empty list.
            items.add(item);
        }
        // Closing the statement also closes its result set.
        ps.close();
        return items;
    }

    /**
     * The pk comes from the caller and is not generated here. It is the pk the element's data is
     * stored under.
     */
    public Statement getInsertStatement(final long pk, final long collectionId,
            final int elementPosition) {
        final Statement s = new Statement(this.dbInfo, "INSERT INTO "
                + this.toString() + "(" + this.pk + "," + this.bagId + ","
                + this.elementPosition + ")" + " VALUES (?,?,?)");
        s.setLong(1, pk);
        s.setLong(2, collectionId);
        s.setInt(3, elementPosition);
        return s;
    }

    public BagItemTable(final DatabaseInfo dbInfo, final String prefix,
            final Logger log) {
        // No pk column is made here, so this.pk comes from Table through this four-argument
        // constructor.
        super(dbInfo, "BAG_ITEM", prefix, log);
        this.bagId = makeColumn(dbInfo, "BAG_ID", Types.BIGINT,
                TableValidator.NOT_NULL, log);
        this.elementPosition = makeColumn(dbInfo, "ELEMENT_POSITION", Types.INTEGER,
                TableValidator.NOT_NULL, log);
    }
}
