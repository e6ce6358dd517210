package prisato.database;

import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Looks up the data source named by a database action, trigger or exception action through JNDI
 * and opens a connection from it. The initial context is built from the action's initial context
 * factory, provider URL and credentials, where set; otherwise the environment's defaults apply.
 */
public class DatabaseExceptionActionDataSourceLookupImpl
    implements DatabaseExceptionActionDataSourceLookup, DatabaseTriggerDataSourceLookup {

    public Connection getConnection(DatabaseAction action) throws Exception {
        // Only non-empty settings are put, so unset ones fall back to the environment's JNDI
        // defaults.
        Hashtable environment = new Hashtable();
        put(environment, Context.INITIAL_CONTEXT_FACTORY, action.getDataSourceInitialContextFactory());
        put(environment, Context.PROVIDER_URL, action.getDataSourceInitialContextProviderUrl());
        put(environment, Context.SECURITY_PRINCIPAL, action.getDataSourceInitialContextUsername());
        put(environment, Context.SECURITY_CREDENTIALS, action.getDataSourceInitialContextPassword());
        Context context = new InitialContext(environment);
        try {
            // An object bound under this name that is not a DataSource throws ClassCastException.
            DataSource dataSource = (DataSource) context.lookup(action.getDataSource());
            String username = action.getDataSourceUsername();
            // Without a user name the data source's own credentials are used.
            if (DatabaseActionImpl.notEmpty(username)) {
                return dataSource.getConnection(username, action.getDataSourcePassword());
            }
            return dataSource.getConnection();
        } finally {
            // Closing the context leaves the returned connection open, so the caller must close
            // it.
            context.close();
        }
    }

    private static void put(Hashtable environment, String key, String value) {
        if (DatabaseActionImpl.notEmpty(value)) {
            environment.put(key, value);
        }
    }
}
