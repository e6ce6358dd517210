/*
 * Persists an ErrorResult variable as one error table row keyed by the variable's pk. insert
 * writes the row at once through the connection, whereas delete only adds its statement to the
 * script.
 */
package prisato.store.sql.persist;

import flux.ErrorResult;

import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class ErrorResultStrategy implements PersistanceStrategy {

    private TableValidator tv;

    public void insert(Connection con, DatabaseScript script, SqlStore store,
                       long pk, Object variable, List referenceList)
    throws SQLException {

        // A variable of any other type fails here with a ClassCastException.
        ErrorResult error = (ErrorResult) variable;
        tv.ERROR_RESULT_TABLE.insert(con, pk, error.message, error.throwingAction, error.clazz, error.stackTrace, error.exception);
    }

    public Object find(Connection con, SqlStore store,
                       long pk, Class type, List referenceList)
    throws SQLException {

        // type and referenceList are not used; the row alone rebuilds the ErrorResult.
        return tv.ERROR_RESULT_TABLE.find(con, pk);
    }

    public void delete(Connection con, DatabaseScript script, long pk,
                       Class type, Set pkSet, SqlStore store)
    throws SQLException {

        script.add(tv.ERROR_RESULT_TABLE.getDeleteStatement(pk));
    }

    public ErrorResultStrategy(TableValidator tv) {
        this.tv = tv;
    }

}
