/*
 * Iterates a JDBC ResultSet one row ahead: rsHasNext records whether the current row exists, and
 * postNext advances to the next row. Closing releases the result set and then the connection, and
 * the connection is closed even if closing the result set fails.
 */
package prisato;

import prisato.store.DatabaseIterator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class ResultSetIterator extends DatabaseIterator {
    protected ResultSet rs;
	private boolean rsHasNext;
    protected final Connection con;
    
    /**
     * Subclasses may override this to report more items once the rows run out; by default it adds
     * none.
     */
    protected boolean checkHasNext() {
        return false;
    }
     
    protected void doResultSetNext() throws SQLException
    {
        rsHasNext = rs.next();
    }

    protected void closePrivately() throws SQLException {
        try {
            rs.close();
        }
        finally {
            con.close();
        }	
    }

    protected boolean hasNextPrivately() {
        return rsHasNext || checkHasNext();
    }

    protected void postNext() {
        try {
			doResultSetNext();
		}
		catch (SQLException e) {
		    // A failed advance ends the iteration instead of throwing.
		    rsHasNext = false;	
		}
    }
    
    public boolean isRsHasNext() {
        return rsHasNext;
    }
        
    public ResultSetIterator(Master master, Connection con, ResultSet rs) throws SQLException
    {
        super(master, false);
        this.rs = rs;
        rsHasNext = rs.next();
        this.con = con;
    }
}
