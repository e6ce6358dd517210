/*
 * Declares an action that carries its own database connection settings: a boolean flag, a JDBC
 * driver, URL and credentials, and a data source name with its own credentials plus an initial
 * context factory, provider URL and login. Each setting has a matching getter and setter, and
 * nothing here decides which group of settings is used.
 */
package prisato.database;

import flux.Action;

/**
 * Because this extends Action, an implementation must satisfy that contract as well as these
 * accessors.
 */
public interface DatabaseAction extends Action {
    public boolean getBuiltinDatabaseConnection();

    public String getDataSource();

    public String getDataSourceInitialContextFactory();

    public String getDataSourceInitialContextPassword();

    public String getDataSourceInitialContextProviderUrl();

    public String getDataSourceInitialContextUsername();

    /**
     * Data source credentials are kept apart from the initial context username and password, so
     * the two logins can differ.
     */
    public String getDataSourcePassword();

    public String getDataSourceUsername();

    public String getJdbcDriver();

    public String getJdbcPassword();

    public String getJdbcUrl();

    public String getJdbcUsername();

    public void setBuiltinDatabaseConnection(boolean builtinDatabaseConnection);

    public void setDataSource(String dataSource);

    public void setDataSourceInitialContextFactory(String dataSourceInitialContextFactory);

    public void setDataSourceInitialContextPassword(String dataSourceInitialContextPassword);

    public void setDataSourceInitialContextProviderUrl(String dataSourceInitialContextProviderUrl);

    public void setDataSourceInitialContextUsername(String dataSourceInitialContextUsername);

    public void setDataSourcePassword(String dataSourcePassword);

    public void setDataSourceUsername(String dataSourceUsername);

    public void setJdbcDriver(String jdbcDriver);

    public void setJdbcPassword(String jdbcPassword);

    public void setJdbcUrl(String jdbcUrl);

    public void setJdbcUsername(String jdbcUsername);
}
