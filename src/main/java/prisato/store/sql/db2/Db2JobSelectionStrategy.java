/*
 * Selects jobs for DB2 by appending FETCH FIRST 200 ROWS ONLY and the store's read-only text to
 * the base query; countNotReached always returns true.
 */
package prisato.store.sql.db2;

import prisato.Master;
import prisato.store.sql.JobSelectionStrategy;
import prisato.store.sql.SupportsSubSelectOnTableBeingUpdated;

class Db2JobSelectionStrategy
extends JobSelectionStrategy
{
    protected String makeDatabaseSpecificQuery(String baseQuery)
    {
        return (baseQuery + " FETCH FIRST 200 ROWS ONLY" + master.getStore().getReadOnlyText());
    }

    protected boolean countNotReached(int count)
    {
        return true;
    }

    Db2JobSelectionStrategy(Master master)
    {
        super(master, new SupportsSubSelectOnTableBeingUpdated());
    }
}
