/*
 * Abstract factory for the database layer's parts: subclasses build free pools, connection
 * adapters and user transaction adapters. The governor and version checker are fixed at
 * construction.
 */
package prisato.database;

import flux.logging.Logger;

import prisato.Master;
import prisato.store.sql.DatabaseInfo;

import java.sql.SQLException;

public abstract class DatabaseComponentFactory {

    protected ConnectionGovernor governor;

    public abstract FreePool makeFreePool(Master master, ConnectionPool connectionPool, DatabaseInfo databaseInfo);

    public abstract Adapter makeConnectionAdapter(Master master, ConnectionPool connectionPool);

    /**
     * Returns the checker given to the constructor, the same object on every call.
     */
    public VersionChecker makeVersionChecker() {
        return checker;
    }

    public abstract UserTransactionAdapter makeUserTransactionAdapter(ConnectionPool connectionPool, Logger logger, boolean isImplicitCommitEnabled) throws SQLException;

    protected DatabaseComponentFactory(ConnectionGovernor governor, VersionChecker checker) {
        this.governor = governor;
        this.checker = checker;
    }

    private VersionChecker checker;
}
