/*
 * The contract the strategies here implement: insert, find and delete a variable keyed by pk.
 * insert and delete receive a DatabaseScript for their statements, and find receives a reference
 * list of objects already loaded.
 */
package prisato.store.sql.persist;

import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

interface PersistanceStrategy {

    public void insert(Connection con, DatabaseScript script, SqlStore store,
                       long pk, Object variable, List referenceList)
    throws SQLException;

    public Object find(Connection con, SqlStore store,
                       long pk, Class type, List referenceList)
    throws SQLException;

    public void delete(Connection con, DatabaseScript script, long pk,
                       Class type, Set pkSet, SqlStore store)
    throws SQLException;

}
