/*
 * Reads the database product version from the connection metadata on the first
 * checkVersion(Connection) call only, and hands it to the subclass's string check. The flag is
 * cleared first, so a metadata failure skips checking for good.
 */
package prisato.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public abstract class VersionChecker {

	private boolean checkVersion = true;
	
	public abstract void checkVersion(String version) throws SQLException;
	
	public void checkVersion(Connection con) throws SQLException {
	
		if(checkVersion) {
			this.checkVersion = false;
			String productVersion = null;
			try {

				DatabaseMetaData metaData = con.getMetaData();
				
				productVersion = metaData.getDatabaseProductVersion();

			} catch(SQLException e) {
				// metadata unavailable, skip the check
				return;
			}
			
			this.checkVersion(productVersion);
		} 
		
	}
	
}
