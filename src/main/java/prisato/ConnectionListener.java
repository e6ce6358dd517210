package prisato;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Used by variable listeners to be notified when Connection 
 * is about to be committed or rolledback. A listener will not be
 * able to safely execute on the Connection, but can abort on its
 * own.
 *
 */
public interface ConnectionListener {
    /**
     * Called before commit with the connection being committed.
     */
    void isCommitting(Connection con, Master master) throws SQLException;
    void isRollingBack(Master master) throws SQLException;
    
}
