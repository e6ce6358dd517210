/*
 * Operations that UserTransaction delegates to for the real transaction; commit's internal flag is
 * passed through from UserTransaction.commit.
 */
package prisato.database;

import java.sql.SQLException;

public interface UserTransactionAdapter {

	void begin() throws SQLException;

	void commit(boolean internal) throws SQLException;

	TransactionStatus getStatus() throws SQLException;

	void rollback() throws SQLException;

	void setRollbackOnly() throws SQLException;
	
}
