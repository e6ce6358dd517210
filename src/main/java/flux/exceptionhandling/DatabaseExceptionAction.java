/*
 * Describes an action that holds database connection settings, a query, positional typed arguments
 * and an exception condition. The connection settings come in three forms: a builtin-connection
 * flag, JDBC driver, URL and credentials, and a data source with its own initial-context settings.
 * Arguments are addressed by an int slot, and each supported Java type has a paired setter and
 * getter. The nested result classes each hold one boolean and are Cloneable and Serializable.
 */
package flux.exceptionhandling;

import flux.Action;
import flux.EngineException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public interface DatabaseExceptionAction extends Action {

    /**
     * Declared to throw EngineException, so callers must handle it here, as for most slot getters.
     */
    public Object getArgument( int slot ) throws EngineException;

    public int getArgumentCount();

    /**
     * This getter and getDoubleArgument are the only slot getters that declare no checked
     * exception.
     */
    public BigDecimal getBigDecimalArgument( int slot );

    public boolean getBuiltinDatabaseConnection();

    public byte[] getBytesArgument( int slot ) throws EngineException;

    public String getDataSource();

    public String getDataSourceInitialContextFactory();

    public String getDataSourceInitialContextPassword();

    public String getDataSourceInitialContextProviderUrl();

    public String getDataSourceInitialContextUsername();

    public String getDataSourcePassword();

    public String getDataSourceUsername();

    /**
     * Date here is java.sql.Date from the imports, not java.util.Date, and the same holds for
     * setDateArgument.
     */
    public Date getDateArgument( int slot ) throws EngineException;

    public Double getDoubleArgument( int slot );

    public String getExceptionCondition();

    public Float getFloatArgument( int slot ) throws EngineException;

    public Integer getIntegerArgument( int slot ) throws EngineException;

    public String getJdbcDriver();

    public String getJdbcPassword();

    public String getJdbcUrl();

    public String getJdbcUsername();

    public Long getLongArgument( int slot ) throws EngineException;

    public String getQuery();

    public Short getShortArgument( int slot ) throws EngineException;

    public String getStringArgument( int slot ) throws EngineException;

    public Time getTimeArgument( int slot ) throws EngineException;

    public Timestamp getTimestampArgument( int slot ) throws EngineException;

    public boolean isNullArgument( int slot ) throws EngineException;

    /**
     * Every slot setter declares EngineException, while the connection, query and condition
     * setters declare none.
     */
    public void setArgument( int slot, Object arg ) throws EngineException;

    public void setBigDecimalArgument( int slot, BigDecimal arg ) throws EngineException;

    public void setBuiltinDatabaseConnection( boolean builtinDatabaseConnection );

    public void setBytesArgument( int slot, byte[] arg ) throws EngineException;

    /**
     * If set, forces the open of the database by JNDI lookup.
     * 
     * @param dataSource
     */
    public void setDataSource( String dataSource );

    public void setDataSourceInitialContextFactory( String dataSourceInitialContextFactory );

    public void setDataSourceInitialContextPassword( String dataSourceInitialContextPassword );

    public void setDataSourceInitialContextProviderUrl( String dataSourceInitialContextProviderUrl );

    public void setDataSourceInitialContextUsername( String dataSourceInitialContextUsername );

    public void setDataSourcePassword( String dataSourcePassword );

    public void setDataSourceUsername( String dataSourceUsername );

    public void setDateArgument( int slot, Date date ) throws EngineException;

    /**
     * The numeric setters take primitives, which cannot carry null, whereas the matching getters
     * return wrapper types such as Double.
     */
    public void setDoubleArgument( int slot, double arg ) throws EngineException;

    public void setExceptionCondition( String exceptionCondition );

    public void setFloatArgument( int slot, float arg ) throws EngineException;

    public void setIntegerArgument( int slot, int arg ) throws EngineException;

    public void setJdbcDriver( String jdbcDriver );

    public void setJdbcPassword( String jdbcPassword );

    public void setJdbcUrl( String jdbcUrl );

    public void setJdbcUsername( String jdbcUsername );

    public void setLongArgument( int slot, long arg ) throws EngineException;

    public void setNullArgument( int slot ) throws EngineException;

    public void setQuery( String query );

    public void setShortArgument( int slot, short arg ) throws EngineException;

    public void setStringArgument( int slot, String arg ) throws EngineException;

    public void setTimeArgument( int slot, Time time ) throws EngineException;

    public void setTimestampArgument( int slot, Timestamp ts ) throws EngineException;

    /**
     * toString yields the boolean's String form, for example "true", and clone is the shallow copy
     * made by Object.clone.
     */
    public static class Database_Exception_Action_Result implements Cloneable, Serializable {

        public String toString() {
            return String.valueOf( result );
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public boolean result;
    }

    /**
     * Declares its own result field, which hides the inherited one, so a reference typed as the
     * parent class reads the parent's field, while this class's toString prints its own.
     */
    public static class DatabaseExceptionActionResult extends Database_Exception_Action_Result implements Cloneable, Serializable {

        public String toString() {
            return String.valueOf( result );
        }

        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public boolean result;
    }
}
