/*
 * Saves and reloads maps through the variable table: each entry becomes up to two variable rows
 * named KEY and VALUE, owned by the entry's collection item primary key. Loading reads the KEY and
 * VALUE rows for all items in one query and groups them by owner into two-slot arrays. It then
 * fetches each variable and puts the pair into the map, and subclasses may skip values through
 * loadValueForKey.
 */
package prisato;

import prisato.store.sql.AddSubquery;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;
import prisato.store.sql.persist.CollectionItem;
import prisato.store.sql.persist.CollectionPersistor;
import prisato.store.sql.persist.RetrieveFromVariableTable;
import prisato.store.sql.persist.VariableDeleter;
import prisato.store.sql.persist.VariableFinder;
import prisato.store.sql.persist.VariableInserter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapPersistor extends CollectionPersistor
{
    private static final String KEY   = "KEY";
    private static final String VALUE = "VALUE";

    
    protected void deleteElement(Connection con, VariableDeleter vd, DatabaseScript script, CollectionItem itemToDelete, Set pkSet) throws SQLException
    {
        // Rows are removed by name, so the KEY row and the VALUE row each need their own call.
        vd.remove(con, script, itemToDelete.pk, KEY, pkSet);
        vd.remove(con, script, itemToDelete.pk, VALUE, pkSet);
    }


    protected Iterator getIterator(Object collection)
    {
        return ((Map)collection).entrySet().iterator();
    }


    protected void insertAnItemInTheCollection(Connection con, DatabaseScript script, VariableInserter vp, long collectionItemPk, Object item, List referenceList) throws SQLException
    {
        Map.Entry entry = (Map.Entry)item;
        // A null key or value is not written; on load the empty slot makes loadVariable return
        // null, so the null comes back.
        if (entry.getKey() != null)
        {
            vp.insert(con, script, collectionItemPk, KEY, entry.getKey(), referenceList);
        }
        if (entry.getValue() != null)
        {
            vp.insert(con, script, collectionItemPk, VALUE, entry.getValue(), referenceList);
        }
    }


    protected void loadCollection(Connection con, SqlStore store, VariableFinder vr, Object collection, List collectionItems, List referenceList) throws SQLException
    {
        // With no items there is nothing to query and the map is left as it is.
        if (collectionItems.isEmpty())
        {
            return ;
        }
        Map ownerToKeyValuePair = loadAllVariableTableEntries(collectionItems, con);
        Map map = (Map)collection;
        // Owners come out in HashMap order; if two entries load with equal keys, the later put
        // wins and that order is not fixed.
        Iterator it = ownerToKeyValuePair.values().iterator();
        while (it.hasNext())
        {
            VariableInfo[] mapItems = (VariableInfo[])it.next();
            Object key = loadVariable(con, store, mapItems[0], vr, referenceList);
            // The key is always loaded, but the hook can skip loading and storing the value.
            if (loadValueForKey(key, mapItems[1]))
            {
                Object value = loadVariable(con, store, mapItems[1], vr, referenceList);
                map.put(key, value);
            }
        }
    }


    // hook for subclasses
    protected boolean loadValueForKey(Object key, VariableInfo info)
    {
        // By default every value is loaded.
        return true;
    }


    /**
     * Creates the owner's two-slot array on first use: slot 0 holds KEY, slot 1 holds VALUE.
     */
    private final VariableInfo[] getMapItemArray(Map ownerToKeyValuePair, Long ownerPk)
    {
        if (ownerToKeyValuePair.containsKey(ownerPk) == false)
        {
            ownerToKeyValuePair.put(ownerPk, new VariableInfo[2]);
        }
        return (VariableInfo[])ownerToKeyValuePair.get(ownerPk);
    }


    /**
     * Left empty because this class fills the map in bulk in loadCollection.
     */
    protected void addToCollection(Connection con, SqlStore store, VariableFinder vr, Object collection, CollectionItem collectionItem, List referenceList) throws SQLException
    {
    }


    private final Map loadAllVariableTableEntries(List collectionItems, Connection con) throws SQLException
    {
        // load all key-value pairs for all collections
        String sql = new StringBuffer().append("SELECT ").append(tv.VARIABLE_TABLE_PK).append(", ").append(tv.VARIABLE_TABLE_TYPE).append(", ").append(tv.VARIABLE_TABLE_USER_VARIABLE).append(", ").append(tv.VARIABLE_TABLE_NAME).append(", ").append(tv.VARIABLE_TABLE_OWNER).append(" FROM ").append(tv.VARIABLE_TABLE).append(" WHERE ").append(tv.VARIABLE_TABLE_OWNER).append(listToCommaSeparatedString(collectionItems)).append(" AND ").append(tv.VARIABLE_TABLE_NAME).append(addNames()).toString();
        // The owner list has one placeholder per item, which loadParameters fills in.
        PreparedStatement prepstmt = con.prepareStatement(sql);
        prepstmt = loadParameters(prepstmt, collectionItems);
        ResultSet rs = prepstmt.executeQuery();
        Map ownerToKeyValuePair = new HashMap();
        while (rs.next())
        {
            Class type = RetrieveFromVariableTable.getClass(rs.getString(tv.VARIABLE_TABLE_TYPE.toString()));
            String name = rs.getString(tv.VARIABLE_TABLE_NAME.toString());
            // The variable's pk is read from the user-variable column, and that is the pk passed
            // to retrieveVariable.
            long pk = rs.getLong(tv.VARIABLE_TABLE_USER_VARIABLE.toString());
            Long ownerPk = new Long(rs.getLong(tv.VARIABLE_TABLE_OWNER.toString()));
            VariableInfo[] array = getMapItemArray(ownerToKeyValuePair, ownerPk);
            
            VariableInfo mapItem = new VariableInfo(pk, type);
            // Any name other than KEY goes to slot 1; the query allows only KEY and VALUE. A
            // second row with the same name for one owner overwrites the first.
            if (name.equals(KEY))
            {
                array[0] = mapItem;
            } else
            {
                array[1] = mapItem;
            }
        }
        prepstmt.close();
        return ownerToKeyValuePair;
    }


    private final String addNames()
    {
        List list = new LinkedList();
        list.add(KEY);
        list.add(VALUE);
        // The subquery is built from the literal names KEY and VALUE, since getValue returns each
        // item unchanged.
        return new AddSubquery()
        {
            {
                init(MapPersistor.this);
            }


            protected final Object getValue(Object object)
            {
                return object;
            }


            private final void init(MapPersistor mappersistor)
            {
            }


        }.createSubQuery(list, true);
    }


    private final Object loadVariable(Connection con, SqlStore store, VariableInfo mapItem, VariableFinder vr, List referenceList) throws SQLException
    {
        // An empty slot, such as a null value that was never stored, loads as null.
        if (mapItem != null)
        {
            return vr.retrieveVariable(con, store, mapItem.type, mapItem.pk, referenceList);
        } else
        {
            return null;
        }
    }


    private final String listToCommaSeparatedString(List collectionItems)
    {
        // Each collection item becomes one "?" placeholder, in list order, matching the parameters
        // bound in loadParameters.
        return new AddSubquery()
        {
            {
                init(MapPersistor.this);
            }


            protected final Object getValue(Object object)
            {
                return "?";
            }


            private final void init(MapPersistor mappersistor)
            {
            }


        }.createSubQuery(collectionItems, false);
    }
    
    
    private final PreparedStatement loadParameters(PreparedStatement prepstmt, List collectionItems) throws SQLException
    {
        for (int i = 0; i < collectionItems.size(); i++)
        {
            // JDBC parameters start at 1 and follow list order to match the placeholders. For
            // items with pk 7 and 9, 7 goes to parameter 1 and 9 to parameter 2. The owner
            // column is a BIGINT, so the pks are bound as numbers.
            prepstmt.setLong(i + 1, ((CollectionItem)collectionItems.get(i)).pk);
        }
        return prepstmt;
    }


    public MapPersistor(TableValidator tv)
    {
        super(tv);
    }
    
    
    /**
     * Holds what retrieveVariable needs for one stored variable: its pk and its Java type.
     */
    public static final class VariableInfo
    {
        public long  pk;
        Class type;

        public VariableInfo(long pk, Class type)
        {
            this.pk = pk;
            this.type = type;
        }
    }
    
    
    public static class Map_Item
    {
        public String map_id;
    }
}
