package prisato.store.sql;

import prisato.core.Assigned;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * An interface for sql depending seal conditions.
 *
 */
public interface SealCondition
{
    /**
     * Binds the values for the placeholders of the clause built by getSealClause; the same info
     * list should be passed to both so that the parameter positions agree.
     */
    void bindParameterForSealClause(
        PreparedStatement ps,
        Assigned action,
        List info)
        throws SQLException;

    /**
     * Gives a portion of a sql statement which allows locking different action states
     *
     * @return The appropriate WHERE statement (without preceding WHERE keyword).
     */
    String getSealClause(List data);

    /**
     * Sets the object, relevant for some of the string generation in {@link #getSealClause(java.util.List)}.
     * @param validator Will be specified as target in the seal statement.
     */
    void setTableValidator(TableValidator validator);

    /**
     * The connection is supplied so that the check can query the database with the current action
     * and its info.
     */
    boolean checkParallelActions(
        Connection con,
        Assigned action,
        List info)
        throws SQLException;
}
