/*
 * Records, for each stored bag, the name of its collection class and of an optional comparator
 * class, keyed by a bag id. Lookups return a Meta_Bag holding those two names and throw
 * SQLException when the id has no row. One lookup variant appends the store's update text to the
 * query. Insert and delete are returned as Statement objects for the caller to run.
 */
package prisato.store.sql;

import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.store.sql.persist.Meta_Bag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class MetaBagTable extends Table {

    //columns
    private Column bagId;

    private Column bagClass;

    private Column comparatorClass;

    /**
     * Only the two class names are filled in; a missing row is an error, never a null return.
     */
    public Meta_Bag findByCollectionId(final Connection con,
            final long collectionId) throws SQLException {
        final PreparedStatement ps = con.prepareStatement("SELECT * FROM "
                + this.toString() + " WHERE " + this.bagId + " = ?");
        ps.setLong(1, collectionId);
        final ResultSet rs = ps.executeQuery();

        if (rs.next()) {

            final Meta_Bag mc = new Meta_Bag();
            mc.BAG_CLASS = rs.getString(this.bagClass.toString());
            mc.comparator_class = rs.getString(this.comparatorClass.toString());
            return mc;

        }
        throw new SQLException(ErrorMessages
                .makeCannotFindMetaCollectionError(collectionId));
    }

    public Meta_Bag findByCollectionIdWithUpdateLock(final Connection con,
            final long collectionId, final SqlStore store) throws SQLException {
        // Same as findByCollectionId, except that store.getUpdateText() is appended to the query
        // so the store can add its update clause.
        final PreparedStatement ps = con.prepareStatement("SELECT * FROM "
                + this.toString() + " WHERE " + this.bagId + " = ?"
                + store.getUpdateText());
        ps.setLong(1, collectionId);
        final ResultSet rs = ps.executeQuery();

        if (rs.next()) {

            final Meta_Bag mc = new Meta_Bag();
            mc.BAG_CLASS = rs.getString(this.bagClass.toString());
            mc.comparator_class = rs.getString(this.comparatorClass.toString());
            return mc;

        }
        throw new SQLException(ErrorMessages
                .makeCannotFindMetaCollectionError(collectionId));
    }

    public Statement getInsertStatement(final long pk, final long collectionId,
            final Class collectionClass, final Class comparatorClass) {
        final Statement s = new Statement(this.dbInfo, "INSERT INTO "
                + this.toString() + "(" + this.pk + "," + this.bagId + ","
                + this.bagClass + "," + this.comparatorClass + ")"
                + " VALUES (?,?,?,?)");
        s.setLong(1, pk);
        s.setLong(2, collectionId);
        // The class is stored by its fully qualified name, for example java.util.ArrayList.
        s.setString(3, collectionClass.getName());

        // A null comparator is stored as a null string, which the nullable COMPARATOR_CLASS column
        // allows.
        if (comparatorClass == null) {
            s.setString(4, null);
        } else {
            s.setString(4, comparatorClass.getName());
        }

        return s;
    }

    public Statement getDeleteByCollectoinId(final long collectionId)
            throws SQLException {

        // Deletes by bag id, not by primary key.
        return getDeleteStatement(this.bagId, collectionId);

    }

    public MetaBagTable(final DatabaseInfo dbInfo, final String prefix,
            final Logger log) {
        super(dbInfo, "META_BAG", prefix, log);
        this.bagId = makeColumn(dbInfo, "BAG_ID", Types.BIGINT,
                TableValidator.NOT_NULL, log);
        this.bagClass = makeColumn(dbInfo, "BAG_CLASS", Types.VARCHAR,
                TableValidator.NOT_NULL, log);
        this.comparatorClass = makeColumn(dbInfo, "COMPARATOR_CLASS",
                Types.VARCHAR, null, log);
    };
}
