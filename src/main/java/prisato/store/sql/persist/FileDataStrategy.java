/*
 * find runs the superclass find and then stores pkForContent, as a Long, in the result's
 * userVariable. ConditionalMapStrategy, the map persistor that makeMapPersistorForFind returns,
 * records the key of the "content" entry in pkForContent and returns false for it, while every
 * other key returns true.
 */
package prisato.store.sql.persist;

import prisato.MapPersistor;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;
import prisato.variables.businessprocessmanagement.FileDataImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * A composite variable strategy with a different implementation for "find":
 * the "content" entry is not loaded, only its primary key is kept.
 */
public class FileDataStrategy extends VariableStrategy {

    /**
     * Shared between find and the inner map strategy; if no "content" key is seen it keeps its
     * earlier value, 0 on a fresh instance.
     */
    private long pkForContent;

    public Object find(Connection con, SqlStore store,
                       long pk, Class type, List referenceList)
    throws SQLException {

        FileDataImpl data = (FileDataImpl) super.find(con, store, pk, type, referenceList);

        data.userVariable = new Long(pkForContent);

        return data;
    }

    protected PersistanceStrategy makeMapPersistorForFind() {
        return new ConditionalMapStrategy(tv);
    }

    public FileDataStrategy(TableValidator tv) {
        super(tv);
    }

    private class ConditionalMapStrategy extends MapPersistor {
        protected boolean loadValueForKey(Object key, MapPersistor.VariableInfo info) {

            // Comparing from the literal side lets a null key simply fall through to true.
            if("content".equals(key)) {
                pkForContent = info.pk;
                return false;
            }

            return true;
        }

        public ConditionalMapStrategy(TableValidator tv) {
            super(tv);
        }
    }

}
