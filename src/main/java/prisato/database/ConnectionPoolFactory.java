/*
 * Picks the database component factory that supplies the connection pool's free pool, connection
 * adapter and version checker, and builds the pool from it. The choice follows the configuration:
 * engine-managed transactions, container user transactions over a data source, or plain internal
 * transactions. HSQL databases also get their own governor and version checker. Two of the three
 * factories are loaded by class name through reflection with a fixed three-argument constructor,
 * so any failure there reaches the caller as an EngineException.
 */
package prisato.database;

import flux.Configuration;
import flux.DatabaseType;
import flux.EngineException;

import prisato.ClassForName;
import prisato.EngineImpl;
import prisato.Master;
import prisato.database.generic.EmptyGovernor;
import prisato.database.generic.EmptyVersionChecker;
import prisato.database.hsql.HsqlGovernor;
import prisato.database.hsql.HsqlVersionChecker;
import prisato.database.j2se.J2seDatabaseComponentFactory;
import prisato.logging.messages.SystemMessages;
import prisato.store.sql.DatabaseInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates all sub-components required by <code>ConnectionPool</code>. Determines the required
 * components based on the environment in use.
 */
public class ConnectionPoolFactory {

    public static final ConnectionPool makeConnectionPool(Master master, Configuration config,
            DatabaseComponentFactory factory, DatabaseInfo dbInfo) throws EngineException {

        return new ConnectionPool(master, config, factory, dbInfo);
    }

    public static DatabaseComponentFactory makeDatabaseComponentFactory(Master master, Configuration config)
            throws EngineException {

        // Governor and checker are chosen before the branch, so every factory gets the same pair,
        // decided only by the database type.
        ConnectionGovernor governor = makeConnectionGovernor(config);
        VersionChecker versionChecker = makeVersionChecker(config);

        // Order matters: the engine-managed test wins even when a data source with user
        // transactions is also configured. The data source branch needs both of its conditions
        // true; anything else falls through to the plain J2SE factory.
        if (EngineImpl.isFluxManagingTransactions(config)) {
            master.getSystemLogger().finer(SystemMessages.usingInternalTransactions());
            return ConnectionPoolFactory.makeJ2seDataSourceFactory(config, governor, versionChecker);
        } else if (EngineImpl.isUsingDatasource(config) && config.getDataSourceUserTransactions()) {
            master.getSystemLogger().finer(SystemMessages.usingJ2eeManagedTransactions());
            return makeJ2eeFactory(config, governor, versionChecker);
        } else {
            master.getSystemLogger().finer(SystemMessages.usingInternalTransactions());
            return new J2seDatabaseComponentFactory(config, governor, versionChecker);
        }

    }

    private static final DatabaseComponentFactory makeJ2seDataSourceFactory(Configuration config,
            ConnectionGovernor governor, VersionChecker versionChecker) throws EngineException {

        // Loaded by name, so this class must offer a public constructor taking Configuration,
        // ConnectionGovernor and VersionChecker in that order.
        return makeFactory("prisato.database.j2se.J2seJndiDataSourceDatabaseComponentFactory", config, governor,
                versionChecker);
    }

    private static final DatabaseComponentFactory makeJ2eeFactory(Configuration config, ConnectionGovernor governor,
            VersionChecker versionChecker) throws EngineException {

        return makeFactory("prisato.database.j2ee.J2eeDatabaseComponentFactory", config, governor, versionChecker);
    }

    private static final DatabaseComponentFactory makeFactory(String className, Configuration config,
            ConnectionGovernor governor, VersionChecker versionChecker) throws EngineException {

        try {
            // Looks up the class, then its public constructor with exactly these three parameter
            // types, then invokes it with the matching arguments.
            Class aClass = ClassForName.forName(className);
            Constructor constructor = aClass.getConstructor(new Class[] { Configuration.class, ConnectionGovernor.class,
                    VersionChecker.class });
            return (DatabaseComponentFactory) constructor.newInstance(new Object[] { config, governor, versionChecker });
        } catch (ClassNotFoundException e) {
            throw new EngineException(e);
        } catch (NoSuchMethodException e) {
            throw new EngineException(e);
        } catch (SecurityException e) {
            throw new EngineException(e);
        } catch (InstantiationException e) {
            throw new EngineException(e);
        } catch (IllegalAccessException e) {
            throw new EngineException(e);
        } catch (IllegalArgumentException e) {
            throw new EngineException(e);
        } catch (InvocationTargetException e) {
            throw new EngineException(e);
        }
    }

    private static final ConnectionGovernor makeConnectionGovernor(Configuration config) {
        // HSQL gets a dedicated governor; every other database type gets the empty one.
        if (config.getDatabaseType() == DatabaseType.HSQL) {
            return new HsqlGovernor();
        } else {
            return new EmptyGovernor();
        }
    }

    private static final VersionChecker makeVersionChecker(Configuration config) {
        // The checker chosen here is what the pool runs on each raw connection it takes from the
        // free pool; non-HSQL databases get the empty checker.
        if (config.getDatabaseType() == DatabaseType.HSQL) {
            return new HsqlVersionChecker();
        } else {
            return new EmptyVersionChecker();
        }
    }
}
