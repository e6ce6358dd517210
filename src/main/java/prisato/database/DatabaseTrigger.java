package prisato.database;

import flux.EngineException;
import flux.Trigger;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Database trigger action.
 *
 */
public interface DatabaseTrigger extends DatabaseAction, Trigger {
    /**
     * Returns the stored value at a zero-based position; positional getters and setters use the
     * same zero-based index, while JDBC binding later shifts it to one-based.
     */
    Object getArgument(int i) throws EngineException;

    /**
     * Database trigger result.
     *
     */
    class Database_Trigger_Result implements Cloneable, Serializable {
        /**
         * Result.
         */
        public int result;

        /**
         * Get result string.
         *
         * @return result as string
         */
        public String toString() {
            // The result is the row count found by the trigger query, so the string form is just
            // that number, for example "3".
            return String.valueOf(this.result);
        }

        /**
         * Only the primitive result field is held, so the shallow copy from Object.clone fully
         * separates the copy from the original.
         */
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Database trigger result enhanced
     *
     */
    class DatabaseTriggerResult extends Database_Trigger_Result implements Cloneable, Serializable {
        /**
         * Get result string.
         *
         * @return result as string
         */
        public String toString() {
            // Delegates so both result classes print the same way; the subclass adds no state of
            // its own.
            return super.toString();
        }

        /**
         * Widened only to keep clone callable through this subclass; the copy is still shallow and
         * holds the same single int.
         */
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Get number of positional parameters of prepared statement.
     *
     * @return number of positional parameters
     */
    int getArgumentCount();

    /**
     * Get value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return parameter value
     */
    BigDecimal getBigDecimalArgument(int parameterIndex);

    /**
     * Get value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return parameter value
     * @exception IllegalArgumentException
     *                parameter value is not of type <code>byte[]</code>
     */
    byte[] getBytesArgument(int parameterIndex) throws EngineException;

    /**
     * Get value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return parameter value
     * @exception IllegalArgumentException
     *                parameter value is not of type
     *                <code>java.sql.Date</code>
     */
    Date getDateArgument(int parameterIndex) throws EngineException;

    /**
     * Get value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return parameter value
     * @exception IllegalArgumentException
     *                parameter value is not of type <code>Double</code>
     */
    Double getDoubleArgument(int parameterIndex);

    /**
     * Get value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return parameter value
     * @exception IllegalArgumentException
     *                parameter value is not of type <code>Float</code>
     */
    Float getFloatArgument(int parameterIndex) throws EngineException;

    /**
     * Get value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return parameter value
     * @exception IllegalArgumentException
     *                parameter value is not of type
     *                <code>Integer</code>
     */
    Integer getIntegerArgument(int parameterIndex) throws EngineException;

    /**
     * Get value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return parameter value
     * @exception IllegalArgumentException
     *                parameter value is not of type <code>Long</code>
     */
    Long getLongArgument(int parameterIndex) throws EngineException;

    /**
     * Get SQL query string of this database trigger.
     *
     * @return SQL query
     */
    String getQuery();

    /**
     * Get value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return parameter value
     * @exception IllegalArgumentException
     *                parameter value is not of type <code>Short</code>
     */
    Short getShortArgument(int parameterIndex) throws EngineException;

    /**
     * Get value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return parameter value
     * @exception IllegalArgumentException
     *                parameter value is not of type <code>String</code>
     */
    String getStringArgument(int parameterIndex) throws EngineException;

    /**
     * Get value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return parameter value
     * @exception IllegalArgumentException
     *                parameter value is not of type
     *                <code>java.sql.Time</code>
     */
    Time getTimeArgument(int parameterIndex) throws EngineException;

    /**
     * Get value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return parameter value
     * @exception IllegalArgumentException
     *                parameter value is not of type
     *                <code>java.sql.Timestamp</code>
     */
    Timestamp getTimestampArgument(int parameterIndex) throws EngineException;

    /**
     * Determine whether value of positional parameter of prepared statement
     * is <code>null</code> value.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return <code>true</code> if parameter value is <code>null</code>
     *         value - <code>false</code> otherwise
     */
    boolean isNullArgument(int parameterIndex) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement. Arbitrary
     * values - even <code>null</code> values - can be assigned to
     * parameters (values are not bound to a specific data type).
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     *
     * @see #setNullArgument
     */
    void setArgument(int parameterIndex, Object argument) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     */
    void setBigDecimalArgument(int parameterIndex, BigDecimal argument) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     */
    void setBytesArgument(int parameterIndex, byte[] argument) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     */
    void setDateArgument(int parameterIndex, Date argument) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     */
    void setDoubleArgument(int parameterIndex, double argument) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     */
    void setFloatArgument(int parameterIndex, float argument) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     */
    void setIntegerArgument(int parameterIndex, int argument) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     */
    void setLongArgument(int parameterIndex, long argument) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement to
     * <code>null</code> value.
     *
     * @param parameterIndex parameter index (beginning with 0)
     *
     * @see #setArgument
     */
    void setNullArgument(int parameterIndex) throws EngineException;

    /**
     * Set SQL query string of this database trigger.
     *
     * @param query SQL query
     */
    void setQuery(String query);

    /**
     * Set value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     */
    void setShortArgument(int parameterIndex, short argument) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     */
    void setStringArgument(int parameterIndex, String argument) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     */
    void setTimeArgument(int parameterIndex, Time argument) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     */
    void setTimestampArgument(int parameterIndex, Timestamp argument) throws EngineException;

    /**
     * Get value of positional parameter of prepared statement; the same as getArgument.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @return parameter value
     */
    Object getArguments(int parameterIndex) throws EngineException;

    /**
     * Get the values of all positional parameters of prepared statement.
     *
     * @return parameter values
     */
    Object[] getArguments() throws EngineException;

    /**
     * Set the values of all positional parameters of prepared statement.
     *
     * @param arguments parameter values
     */
    void setArguments(Object[] arguments) throws EngineException;

    /**
     * Set value of positional parameter of prepared statement; the same as setArgument.
     *
     * @param parameterIndex parameter index (beginning with 0)
     * @param argument parameter value
     */
    void setArguments(int parameterIndex, Object argument) throws EngineException;
}
