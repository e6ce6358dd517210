/*
 * Create with an owner key and an optional variable name, call queryTable once, then call hasNext
 * before each row; the getters read whichever row the cursor is on. Calling hasNext before
 * queryTable fails because resultSet is still null.
 */
package prisato.store.sql.persist;

import prisato.ClassForName;
import prisato.ErrorMessages;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Reads the rows of an owner's variables from the variable table.
 *
 */
public class RetrieveFromVariableTable {

    public final static String CLASS_NAME_FOR_NULL_VARIABLE = "NULL";

    private TableValidator tv;

    private long ownerPk;
    private String variableName;
    private ResultSet resultSet;


    public RetrieveFromVariableTable(TableValidator tv, long ownerPk, String variableName) {
        this.tv = tv;
        this.ownerPk = ownerPk;
        this.variableName = variableName;
    }

    void queryTable(Connection con, SqlStore store, boolean forUpdate)
    throws SQLException {

        // Reads the row key, stored type name and user-variable column for the owner given as the
        // first parameter.
        String sql = "SELECT "+tv.VARIABLE_TABLE_PK+", "+tv.VARIABLE_TABLE_TYPE+", "+
                     tv.VARIABLE_TABLE_USER_VARIABLE+
                     " FROM "+tv.VARIABLE_TABLE+" WHERE "+tv.VARIABLE_TABLE_OWNER+
                     " = ? ";

        // A null name selects every variable of the owner; a name such as "x" adds a second
        // parameter and narrows the result to that variable.
        if(variableName != null) {
            sql += " AND "+tv.VARIABLE_TABLE_NAME+" = ? ";
        }

        if(forUpdate) {
            // The store supplies the locking clause text that is appended for updates.
            sql += store.getUpdateText();
        }

        PreparedStatement prepstmt = con.prepareStatement(sql);

        prepstmt.setLong(1, ownerPk);

        if(variableName != null) {
            prepstmt.setString(2, variableName);
        }

        resultSet = prepstmt.executeQuery();
    }

    /**
     * Each call moves the cursor one row forward, so it is not a pure check; false means the rows
     * are exhausted.
     */
    boolean hasNext() throws SQLException {
        return resultSet.next();
    }

    Class getClassOfVariable() throws SQLException {
        String className = getClassName();
        return getClass(className);
    }

    String getClassName() throws SQLException {
        return resultSet.getString(tv.VARIABLE_TABLE_TYPE.toString());
    }

    /**
     * Static so callers can resolve a stored type name without a query; an unknown name becomes an
     * SQLException.
     */
    public static Class getClass(String className) throws SQLException {
        try{
            return ClassForName.forName(className);
        } catch(ClassNotFoundException e) {
            throw new SQLException(ErrorMessages.makeClassNotFoundError(className));
        }
    }

    long getVariablePk() throws SQLException {
        // Reads the user-variable column, the variable's own key, not the key of this table row.
        return resultSet.getLong(tv.VARIABLE_TABLE_USER_VARIABLE.toString());
    }

    public long getVariableTablePk() throws SQLException {
        // Key of the variable table row itself, unlike getVariablePk.
        return resultSet.getLong(tv.VARIABLE_TABLE_PK.toString());
    }

}
