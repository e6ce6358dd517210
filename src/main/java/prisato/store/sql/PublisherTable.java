package prisato.store.sql;

import flux.logging.Logger;

import prisato.messaging.PublisherImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Corresponds to a table in the sql database to confirm with
 * the PUBLISHER schema.
 *
 * <br><br>
 * <pre>
 * Notes:
 * name - name of the publisher and is unique;
 * style - style of the publisher
 * paused - whether the publisher is paused
 * max_messages - maximum number of messages to hold
 * expiration_timexp - a timex expression stored for the publisher
 * </pre>
 */
public class PublisherTable extends Table {
	private final Column name;
	public final Column style;
	private final Column paused;
	private final Column maxMessages;
	private final Column expirationTe;

	/**
	 * Delete the publisher's fields for the args passed in.
	 *
	 * @param con database connection to make changes
	 * @param name name of record to delete
	 *
	 * @exception SQLException if any error
	 */
	public void deleteByName(final Connection con, final String name) throws SQLException {
		// Names are unique per the constructor, so at most one row is removed.
		final PreparedStatement ps = con.prepareStatement(
		                                 "DELETE FROM " + this + " WHERE " + this.name + " = ?");
		ps.setString(1, name);
		ps.executeUpdate();
	}

	/**
	 * Find a publisher by pk.
	 *
	 * @param con the sql connection
	 * @param pk the primary key
	 *
	 * @return publisher object from pk, or null if not found
	 */
	public PublisherImpl find(final Connection con, final long pk) throws SQLException {
		final PreparedStatement ps = con.prepareStatement("SELECT * FROM " + this + " WHERE " + this.pk + " = ?");
		ps.setLong(1, pk);
		return getPublisherFromDatabase(ps);
	}

	/**
	 * Return a collection of all publishers.
	 *
	 * @param con the sql connection
	 *
	 * @return collection of publishers in the table
	 */
	public Collection findAll(final Connection con) throws SQLException {
		// Statement closed only after all rows are read, since closing it closes the result set
		// too.
		final PreparedStatement ps = con.prepareStatement("SELECT * FROM " + this);
		final ResultSet rs = ps.executeQuery();
		final List list = new LinkedList();
		while (rs.next())
			list.add(createPublisher(rs));
		ps.close();
		return list;
	}

	/**
	 * Search for a publisher by name.
	 *
	 * @param con database connection to make changes
	 * @param name name of record to search for
	 *
	 * @return PublisherImpl if exists in the table and null otherwise
	 *
	 * @exception SQLException if any error
	 */
	public PublisherImpl findByName(final Connection con, final String name) throws SQLException {
		final PreparedStatement ps = con.prepareStatement("SELECT * FROM "
		                             + toString() + " WHERE " + this.name + " = ?");
		ps.setString(1, name);
		return getPublisherFromDatabase(ps);
	}

	/**
	 * Insert a publisher in the sql database with the values passed in.
	 *
	 * @param con database connection to make changes
	 * @param pk	key for the record
	 * @param name name of record to insert
	 * @param style style of this publisher
	 * @param paused whether to start with this publisher paused
	 * @param maxMessages number of messages this publisher can hold
	 * @param expirationTe timex expression stored for this publisher
	 *
	 * @exception SQLException if any error
	 */
	public void insert(final Connection con, final long pk, final String name,
	                   final String style, final boolean paused, final long maxMessages,
	                   final String expirationTe) throws SQLException {
		final PreparedStatement ps = con.prepareStatement("INSERT INTO " + toString()
		                             + " (" + this.pk + "," + this.name + "," + this.style + ","
		                             + this.paused + "," + this.maxMessages + "," + this.expirationTe
		                             + ") VALUES(?,?,?,?,?,?)");
		ps.setLong(1, pk);
		ps.setString(2, name);
		ps.setString(3, style);
		ps.setBoolean(4, paused);
		ps.setLong(5, maxMessages);
		ps.setString(6, expirationTe);
		ps.executeUpdate();
	}

	/**
	 * Insert a publisher in the sql database with the values passed in.
	 *
	 * @param con the sql connection
	 * @param pk    database primary key
	 * @param publisher the publisher to insert into db
	 *
	 * @exception SQLException if any error
	 */
	public void insert(final Connection con, final long pk, final PublisherImpl publisher) throws SQLException {
		insert(con, pk, publisher.name, publisher.style, publisher.paused,
		       publisher.max_messages, publisher.expiration_timexp);
	}

	/**
	 * Modify the publisher's fields with the values passed from the name of the publisher.
	 *
	 * @param con the sql connection
	 * @param publisher contains all the information about the publisher
	 * @param oldName name of old record to modify
	 *
	 * @exception SQLException if any error
	 */
	public void updateByName(final Connection con, final PublisherImpl publisher, final String oldName) throws SQLException {
		final PreparedStatement ps = con.prepareStatement("UPDATE " + toString() + " SET " +
		                             this.name + " =?, " + this.style + " =?, " +
		                             this.paused + " = ?, " + this.maxMessages + " = ?, " +
		                             this.expirationTe + " = ? WHERE " + this.name + " = ?");

		ps.setString(1, publisher.name);
		ps.setString(2, publisher.style);
		ps.setBoolean(3, publisher.paused);
		ps.setLong(4, publisher.max_messages);
		ps.setString(5, publisher.expiration_timexp);
		// Matching on the old name lets the same call rename the publisher.
		ps.setString(6, oldName);
		ps.executeUpdate();
	}

	/**
	 * Return a publisher object with values assigned from the
	 * result set <code>rs</code>.
	 *
	 * @param rs result set
	 *
	 * @return Publisher object with values initiated from the result set
	 * @exception SQLException if any error
	 */
	private final PublisherImpl createPublisher(final ResultSet rs) throws SQLException {
		final PublisherImpl publisher = new PublisherImpl();
		// Columns are read by name here, so column order in the table does not matter.
		publisher.PK                = rs.getLong(pk.toString());
		publisher.name              = rs.getString(name.toString());
		publisher.style             = rs.getString(style.toString());
		publisher.paused            = rs.getBoolean(paused.toString());
		publisher.max_messages      = rs.getLong(maxMessages.toString());
		publisher.expiration_timexp = rs.getString(expirationTe.toString());
		return publisher;
	}

	/**
	 * Return the publisher from the database by executing the
	 * prepared statement.
	 *
	 * @param ps prepared statement
	 *
	 * @return publisher implementation, or null if no row matched
	 *
	 * @exception SQLException if any error
	 */
	private final PublisherImpl getPublisherFromDatabase(final PreparedStatement ps) throws SQLException {
		final ResultSet rs = ps.executeQuery();
		// Only the first row is used; names and pks are unique so at most one matches.
		if (rs.next())
			return createPublisher(rs);
		else
			return null;
	}

	/**
	 * Constructor.
	 *
	 * @param dbInfo information about the database
	 * @param prefix prefix string for the table name
	 * @param log for logging any information
	 */
	public PublisherTable(final DatabaseInfo dbInfo, final String prefix, final Logger log) {
		super(dbInfo, "PUBLISHER", prefix, log);
		name = makeColumn(dbInfo, "NAME", Types.VARCHAR, TableValidator.NOT_NULL, log);
		// Makes name a unique key, which deleteByName, findByName and updateByName rely on.
		makeUnique(dbInfo, "NAME");
		style = makeColumn(dbInfo, "STYLE", Types.VARCHAR, TableValidator.NOT_NULL, log);
		// Stored as VARCHAR yet written with setBoolean and read with getBoolean, leaving the
		// conversion to the driver.
		paused = makeColumn(dbInfo, "PAUSED", Types.VARCHAR, TableValidator.NOT_NULL, log);
		maxMessages = makeColumn(dbInfo, "MAX_MESSAGES", Types.BIGINT, TableValidator.NOT_NULL, log);
		// Only the expiration expression may be null.
		expirationTe = makeColumn(dbInfo, "EXPIRATION_TIMEXP", Types.VARCHAR, null, log);
	}
}
