package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * LOCK
 * <br> - PK (long) <br>
 * - FK_USER_PK (long) (User that has the lock) <br>
 * - FK_USR_ROL_GRP_PK (long) <br>
 * - TYPE - indicates if we are locking a user, role or a group <br>
 * - CREATION (timestamp)
 */
public class LockTable extends Table {
    /* The alias name for the LockTable */
    public static final String TABLE_NAME = "LOCK";

    /* The name of the holder_pk column */
    public static final String holderPkColumnName = "FK_USER_PK";

    /* The name of the holdee_pk column */
    public static final String holdeePkColumnName = "FK_USR_ROL_GRP_PK";

    /* The name of the type column */
    public static final String holdeeTypeColumnName = "TYPE";

    /* The name of the start_time column */
    public static final String startTimeColumnName = "CREATION";

    /**
     * Lock rows use the entity type codes USER(0), ROLE(1) and GROUP(2), and an entity pk is only
     * meaningful together with its type.
     */
    public final Column holderPk;
    public final Column holdeePk;
    public final Column holdeeType;
    public final Column startTime;

    /* 
    * Check to see if the user/ group has a lock 
    * @param con Connection: database connection
    * @param entityId String: name of entety
    * @param groupName String: name of group (if any)
    * @param entityType USER(0), ROLE(1) or GROUP(2)
    */
    public boolean isLocked(final Connection con, 
                            final String entityId, 
                            final String groupName,
                            int entityType, 
                            final Master master) 
    throws SQLException, EngineException {
        boolean retVal = false;
        // A null pk means the entity could not be found or the type is not 0, 1 or 2, and the
        // entity is then reported as unlocked.
        final Long entityPk = getEntityPk(con, entityId, groupName, entityType, master);
        if (entityPk != null) {
            final StringBuffer sb = new StringBuffer();
            // Only locks created after the expiration time count, so a lock older than ten minutes
            // reads as unlocked even though its row remains until removed.
            sb.append("SELECT * FROM ")
            .append(this).append(" WHERE ").append(holdeeType).append(" = ? AND ")
            .append(holdeePk).append(" = ? AND ").append(startTime).append(" > ?");
            final String sql = sb.toString();

            final PreparedStatement ps = con.prepareStatement(sql);

            ps.setInt(1, entityType);
            ps.setLong(2, entityPk.longValue());
            ps.setTimestamp(3, getExpirationTime());
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                retVal = true;
        }
        return retVal;
    }
    
    /*
     * Check to see who has a lock on the user/group/role
     * @param con Connection: database connection
     * @param entityId String: name of entety
     * @param groupName String: name of group (if any)
     * @param entityType USER(0), ROLE(1) or GROUP(2)
     */
    public String getLockHolder(final Connection con, final String entityId, final String groupName, int entityType, final Master master) 
    throws SQLException, EngineException {
        String retVal = null;
        final Long entityPk = getEntityPk(con, entityId, groupName, entityType, master);
        if (entityPk != null)        {
            // The username is taken from the USER table by joining on the holder pk, because the
            // lock row stores only the holder's pk.
            final UserTable userTable = master.getStore().getTableValidator().USER_TABLE;
            final StringBuffer sb = new StringBuffer();
            sb.append("SELECT ").append(userTable.username.fqColumnName()).append(" FROM ")
            .append(userTable).append(",").append(this)
            .append(" WHERE ").append(holdeeType).append(" = ? AND ")
            .append(holdeePk).append(" = ? AND ")
            .append(startTime).append(" > ? AND ")
            .append(holderPk.fqColumnName()).append(" = ").append(userTable.pk.fqColumnName());
            final String sql = sb.toString();

            final PreparedStatement ps = con.prepareStatement(sql);

            ps.setInt(1, entityType);
            ps.setLong(2, entityPk.longValue());
            ps.setTimestamp(3, getExpirationTime());
            ResultSet rs = ps.executeQuery();
            // The holdee pk column is unique, so at most one row can match and the first one found
            // is the holder.
            if (rs.next())
                retVal = rs.getString(1);
        }
        return retVal;
    }
    
    /**
     * Lock a particular user/role/group.
     * 
     * @param con Connection: the database connection 
     * @param username String: the person doing the locking 
     * @param entityId String: the id of the user, role or group to be locked 
     * @param groupName String: the name of the group that the role is in 
     * @param entityType int: the type of lock User=0, Role=1, or Group=2 
     * @param master Master: the controller for the engine
     */
    public void lock(final Connection con, final String username, final String entityId, 
                     final String groupName, int entityType, final Master master) 
    throws SQLException, EngineException {
        final Long entityPk = getEntityPk(con, entityId, groupName, entityType, master);
        // The holder is always looked up as a user (type 0), whatever type of entity is being
        // locked.
        final Long userPk = getEntityPk(con, username, groupName, 0, master);

        if (entityPk != null && userPk != null) {
            // Stale locks on the entity are deleted first. Because the holdee pk column is unique,
            // a stale row left in place would make the insert fail.
            removeExpiredLock(con, entityId, groupName, entityType, master);

            // Columns are bound in declaration order: pk, holder, holdee, type, creation.
            final PreparedStatement ps = con.prepareStatement(makeInsertIntoTableSql());
            ps.setLong(1, master.getNextPk());
            ps.setLong(2, userPk.longValue());
            ps.setLong(3, entityPk.longValue());
            ps.setInt(4, entityType);
            // The creation time comes from this JVM's clock, and expiry is measured against the
            // same clock.
            ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        }        
    }

    /**
     * Unlock all locks of the given type held by the given user
     * 
     * @param con Connection: the database connection to use
     * @param username String: the name of the holder who's locking
     * @param type TYPE: the type of lock to release
     * @return int: the number of locks removed
     */
    public int unlock(final Connection con, final String username, int type, final Master master) 
    throws SQLException, EngineException {
        int retVal = 0;
        // A holder is always a user, so the name is resolved with type 0 and no group.
        final Long userPk = getEntityPk(con, username, null, 0, master);
        if (userPk != null)
        {
            final StringBuffer sb = new StringBuffer();
            sb.append("DELETE FROM ")
            .append(this).append(" WHERE ").append(holderPk).append(" = ? AND ")
            .append(holdeeType).append(" = ?");
            String sql = sb.toString();

            final PreparedStatement ps = con.prepareStatement(sql);

            ps.setLong(1, userPk.longValue());
            ps.setInt(2, type);
            retVal = ps.executeUpdate();
        }        
        return (retVal);
    }
    
    /**
     * Remove all locks held on the given user (type = USER)
     * 
     * @param con Connection: the database connection to use
     * @param username String: the name of the locked user
     * @return int: the number of locks removed
     */
    public int unlockAnotherUser(final Connection con, final String username, final Master master) 
    throws SQLException, EngineException {
        int retVal = 0;
        final Long userPk = getEntityPk(con, username, null, 0, master);
        if (userPk != null) {
            // Deletes only USER-type locks (type 0) whose holdee is this user, whoever holds them.
            // Role or group locks that share the same pk are left alone.
            String sql = 
                new StringBuffer().append("DELETE FROM ").
                append(this).append(" WHERE ").append(holdeePk).append(" = ? AND ").
                append(holdeeType).append(" = ?").
                toString();
            final PreparedStatement ps = con.prepareStatement(sql);
            ps.setLong(1, userPk.longValue());
            // Type 0 restricts the delete to locks held on users.
            ps.setInt(2, 0);
            retVal = ps.executeUpdate();
        }        
        return (retVal);
    }
    
    /**
     * Adds to the script the removal of all lock entries held by or on the given entity.
     *
     * @param script DatabaseScript: the script the statement is added to
     * @param entityPk long: pk of the user, group or role to be unlocked 
     */
    public void unlock(DatabaseScript script, long entityPk)
    throws SQLException {
        // Matching on either column removes both the locks held on this pk and the locks this pk
        // holds. The type is not checked, so a role or group whose pk equals a user's pk also
        // matches.
        final StringBuffer sb = new StringBuffer();
        sb.append("DELETE FROM ")
        .append(this).append(" WHERE ").append(holdeePk).append(" = ? OR ")
        .append(holderPk).append(" = ?");
        String sql = sb.toString();
        // The statement is only queued on the script and runs when the script is executed, not
        // here.
        Statement s = new Statement(dbInfo, sql);
        
        s.setLong(1, entityPk);
        s.setLong(2, entityPk);
        script.add(s);
    }
    
    /**
     * This removes the lock entries on the given user or role.
     * 
     * @param con Connection: the database connection to use
     * @param userOrRolePk long: pk of the user or role to be unlocked 
     */
    public void unlockUserOrRole(final Connection con, long userOrRolePk) throws SQLException {
        // Every lock on this pk is removed, whatever its type and whether or not it has expired.
        final PreparedStatement ps = con.prepareStatement(
            new StringBuffer().
            append("DELETE FROM ").append(this).append(" WHERE ").append(holdeePk).append(" = ?").
            toString()
        );
        ps.setLong(1, userOrRolePk);
        ps.executeUpdate();
    }
    
    /**
     * Adds to the script the removal of all locks of the given type.
     *
     * @param script DatabaseScript: the script the statement is added to
     * @param type int: the type of locks to remove
     */
    public void removeAllUserOrRoleLocks(DatabaseScript script, int type)
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("DELETE FROM ")
        .append(this).append(" WHERE ").append(holdeeType).append(" = ?");
        String sql = sb.toString();
        // This is queued on the script and clears every lock of this type from the table.
        Statement s = new Statement(dbInfo, sql);

        s.setInt(1, type);
        script.add(s);
    }
    
    /**
     * Checks if holderName holds an unexpired lock of the given type on an entity other
     * than exceptThisName.
     * 
     * @param con Connection: the connection to use to access the database
     * @param holderName String: the holder of the lock 
     * @param exceptThisName String: the locked entity to ignore 
     * @param groupName String: the name of the group if type is a role 
     * @param type TYPE_INT: the type of lock User=0, Role=1, or Group=2 
     * @param master Master: the controller for the engine 
     */
    public boolean hasAnotherLock(final Connection con, final String holderName,
                final String exceptThisName, final String groupName, int type, final Master master)
                throws SQLException, EngineException {
        boolean retVal = false;
        // The group name is passed to the user lookup as well, but the type 0 branch of
        // getEntityPk does not use it.
        final Long holderPk = getEntityPk(con, holderName, groupName, 0, master);
        // If the excluded entity cannot be resolved, false is returned even when the holder has
        // other locks.
        final Long holdeePk = getEntityPk(con, exceptThisName, groupName, type, master);
        if (holderPk != null && holdeePk != null)
        {        
            final StringBuffer sb = new StringBuffer();
            // Note that the field holderPk is hidden by the local of the same name here, so
            // "this." is needed to reach the column.
            sb.append("SELECT ")
            .append(pk).append(" FROM ").append(this)
            .append(" WHERE ").append(this.holderPk).append(" = ? AND ")
            .append(holdeeType).append(" = ? AND ")
            .append(this.holdeePk).append(" != ?").append(" AND ")
            .append(startTime).append(" > ?");

            final String sql = sb.toString();
            final PreparedStatement ps = con.prepareStatement(sql);

            ps.setLong(1, holderPk.longValue());
            ps.setInt(2, type);
            ps.setLong(3, holdeePk.longValue());
            ps.setTimestamp(4, getExpirationTime());
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                retVal = true;
        }        
        return retVal;
    }
    
    /**
     * Remove a lock if it has expired (more then 10 minutes)
     */
    private final void removeExpiredLock(final Connection con, final String entityId, 
                         final String groupName, int entityType, final Master master)
    throws SQLException, EngineException {
        // Only the entity's pk is matched. Because the holdee pk is unique, this removes at most
        // one row, of whatever type.
        final Long entityPk = getEntityPk(con, entityId, groupName, entityType, master);
        if (entityPk != null) {
            String sql = 
                new StringBuffer().
                append("DELETE FROM ").
                append(this).append(" WHERE ").append(holdeePk).append(" = ? AND ").
                append(startTime).append(" < ?").
                toString();
            final PreparedStatement ps = con.prepareStatement(sql);
            ps.setLong(1, entityPk.longValue());
            ps.setTimestamp(2, getExpirationTime());
            ps.executeUpdate();
        }
    }
    
     /**
     * Gets the pk for a given type (user, role, group)
     */
    private final Long getEntityPk(final Connection con, 
                                   final String entityId, 
                                   final String groupName, 
                                   int entityType, 
                                   final Master master) 
    throws SQLException, EngineException {
        // Any type other than 0, 1 or 2 returns null, and callers treat that as "entity not
        // found".
        Long retVal = null;
        if (entityType == 0)
            retVal = master.getStore().getTableValidator().USER_TABLE.getUserPk(con, entityId);
        else if (entityType == 1)
            retVal = master.getStore().getTableValidator().ROLE_TABLE.getRolePk(con, master, entityId, groupName);
        else if (entityType == 2)
            retVal = master.getStore().getTableValidator().GROUP_TABLE.getPk(con, entityId);
        return retVal;
    }
        
   /*
    * Get the expiration timestamp (locks expire after 10 minutes)
    */
    private final Timestamp getExpirationTime() {
        // 600000 ms is 10 minutes. A lock created before now minus 10 minutes counts as expired.
        return new Timestamp(System.currentTimeMillis() - 600000L);
    }
    
    public LockTable(final DatabaseInfo dbInfo, String prefix, final Logger log) {
        super(dbInfo, TABLE_NAME, prefix, log);
        holderPk = makeColumn(dbInfo, holderPkColumnName, Types.BIGINT, TableValidator.NOT_NULL, log);
        holdeePk = makeColumn(dbInfo, holdeePkColumnName, Types.BIGINT, TableValidator.NOT_NULL, log);
        holdeeType = makeColumn(dbInfo, holdeeTypeColumnName, Types.SMALLINT, TableValidator.NOT_NULL, log);        
        startTime = makeColumn(dbInfo, startTimeColumnName, Types.TIMESTAMP, TableValidator.NOT_NULL, log);
        // At most one lock can exist per holdee pk across all types, so a user and a role with the
        // same pk cannot both be locked.
        makeUnique(dbInfo, holdeePk.toString());
    }
}
