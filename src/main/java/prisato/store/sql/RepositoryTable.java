/*
 * Maps the REPOSITORY table and turns its rows into RepositoryElementImpl objects. Lookups by pk
 * and by namespace select the same column list and pass the result set to makeRepositoryElement.
 * That method reads the first row by column name, converts the CLOB columns to strings, strips the
 * group name from the namespace, and resolves the owner pk to a user name through USER_TABLE. size
 * counts rows whose namespace matches a LIKE pattern. The constructor declares this table's own
 * identity pk and makes NAMESPACE unique.
 */
package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Attribute;
import prisato.Master;
import prisato.Util;
import prisato.enginecommands.CommandUtil;
import prisato.repository.RepositoryElementImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Object representation of REPOSITORY table
 */
public class RepositoryTable extends Table {
    public final Column pk;
    public final Column namespace;
    public final Column content;
    public final Column description;
    public final Column owner;
    public final Column creation;
    public final Column last_modified;
    public final Column type;

    /**
     * Returns the element with the given pk, or null when no row exists.
     */
    public RepositoryElementImpl getRepositoryById(Master master, Connection con,
            long pk) throws SQLException, EngineException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
                "SELECT ").append(namespace).append(", ").append(content)
                .append(", ").append(description).append(", ").append(owner)
                .append(", ").append(creation).append(", ").append(
                        last_modified).append(",").append(type).append(",")
                .append(this.pk).append(" FROM ").append(this).append(
                        " WHERE ").append(this.pk).append(" = ?").toString());
        ps.setLong(1, pk);
        ResultSet rs = ps.executeQuery();
        return makeRepositoryElement(rs, master, con);
    }

    /**
     * The name argument is compared for equality with the NAMESPACE column. Because the
     * constructor makes NAMESPACE unique, at most one row can match.
     */
    public RepositoryElementImpl getRepositoryElementByName(Master master,
            Connection con, String name) throws SQLException, EngineException {
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
                "SELECT ").append(namespace).append(", ").append(content)
                .append(", ").append(description).append(", ").append(owner)
                .append(", ").append(creation).append(", ").append(
                        last_modified).append(",").append(type).append(",")
                .append(pk).append(" FROM ").append(this).append(" WHERE ")
                .append(namespace).append(" = ?").toString());
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        return makeRepositoryElement(rs, master, con);
    }

    /**
     * Reads only the first row of rs and returns null when it is empty. Columns are read by name,
     * so the order in the SELECT list does not matter, but every column read here must appear in
     * it.
     */
    private final RepositoryElementImpl makeRepositoryElement(ResultSet rs,
            Master master, Connection con) throws SQLException, EngineException {
        if (rs.next()) {
            String namespace = rs.getString(this.namespace.toString());
            String content = DatabaseUtils.convertClobToString(rs
                    .getObject(this.content.toString()));
            String description = DatabaseUtils.convertClobToString(rs
                    .getObject(this.description.toString()));

            // OWNER is nullable, and getLong returns 0 for SQL NULL, so an unowned element is
            // looked up as owner pk 0.
            long owner = rs.getLong(this.owner.toString());
            Timestamp creation = rs.getTimestamp(this.creation.toString());
            Timestamp last_modified = rs.getTimestamp(this.last_modified
                    .toString());
            // The element is built with the namespace after CommandUtil removes the group name,
            // not with the raw stored value.
            String flowChartNameWithoutGroup = CommandUtil.removeGroupName(
                    master, con, namespace);
            String ownerName = master.getStore().getTableValidator().USER_TABLE
                    .getUserNameByPk(con, owner);
            // TYPE is stored as a SMALLINT code and converted back to an element type by
            // Util.convertIntToRepositoryElementType.
            int type = rs.getInt(this.type.toString());
            long pk = rs.getLong(this.pk.toString());
            return new RepositoryElementImpl(flowChartNameWithoutGroup,
                    content, description, ownerName, creation, last_modified,
                    pk, Util.convertIntToRepositoryElementType(type));
        }
        return null;
    }

    /**
     * Returns the total number of repository elements that exist for a given namespace. This routine returns the
     * number of repository elements of any type.
     * 
     * @param namespace
     *            The namespace that the user is interested in finding the number of repository elements for.
     * 
     * @param con
     *            The connection to execute this operation on.
     * 
     * @return A long representing the number of repository elements that exist under a namespace
     */
    public long size(Connection con, String namespace) throws SQLException {
        // Uses LIKE, so wildcards in the argument widen the match: "%" matches any sequence and
        // "_" any single character, even when "_" is part of a literal namespace.
        PreparedStatement ps = con.prepareStatement(new StringBuffer().append(
                "SELECT COUNT(").append(pk.toString()).append(") FROM ")
                .append(toString()).append(" WHERE ").append(
                        this.namespace.toString()).append(" LIKE ?").toString());

        ps.setString(1, namespace);

        ResultSet rs = ps.executeQuery();

        // Stays 0 if the COUNT query returns no row.
        long returnSize = 0;
        if (rs.next()) {
            returnSize = rs.getLong(1);
        }

        ps.close();

        return returnSize;
    }

    /**
     * Unlike the other tables, this one declares its own pk column with the IDENTITY attribute and
     * passes false to the Table constructor.
     */
    public RepositoryTable(final DatabaseInfo dbInfo, final String prefix, Logger log) {
        super(dbInfo, "REPOSITORY", prefix, log, false);
        this.pk = makeColumn(dbInfo, "PK", Types.BIGINT,
                new Attribute[] { Attribute.IDENTITY }, log);
        this.namespace = makeColumn(dbInfo, "NAMESPACE", Types.VARCHAR,
                TableValidator.NOT_NULL, log);
        // Makes NAMESPACE unique, which is what lets getRepositoryElementByName expect at most one
        // row.
        makeUnique(dbInfo, this.namespace.toString());
        this.content = makeColumn(dbInfo, "CONTENT", Types.CLOB,
                TableValidator.NOT_NULL, log);
        this.description = makeColumn(dbInfo, "DESCRIPTION", Types.CLOB, null,
                log);
        this.owner = makeColumn(dbInfo, "OWNER", Types.BIGINT, null, log);
        this.creation = makeColumn(dbInfo, "CREATION", Types.TIMESTAMP,
                TableValidator.NOT_NULL, log);
        this.last_modified = makeColumn(dbInfo, "LAST_MODIFIED",
                Types.TIMESTAMP, TableValidator.NOT_NULL, log);
        this.type = makeColumn(dbInfo, "TYPE", Types.SMALLINT,
                TableValidator.NOT_NULL, log);
    }
}
