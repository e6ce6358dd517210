/*
 * Supplies the handler objects that map basic value types such as numbers, dates, strings and byte
 * arrays to their tables, one new BasicTypeTable handler per make method. All handlers share the
 * database info, prefix and logger given to the constructor; the byte, byte array, character,
 * string and both character-array handlers also receive the configuration. addCustom puts the two
 * character-array handlers straight into the given map, keyed by their array classes, instead of
 * returning them.
 */
package prisato.store.sql.persist;

import flux.Configuration;
import flux.logging.Logger;

import prisato.store.sql.BasicTypeTable;
import prisato.store.sql.DatabaseInfo;

import java.util.Map;

public class DatabaseTypeMapFactory extends AbstractTypeMapFactory {

    /**
     * The four fields are set once by the constructor and passed to every handler made afterwards.
     */
    private DatabaseInfo dbInfo;
    private String prefix;
    private Logger log;
    private Configuration config;

    /**
     * The keys are the Class objects of Character[] and char[], loaded by their JVM array names
     * and cached in the static fields below.
     */
    protected void addCustom(Map map) {
        map.put((characterArrayClass != null ? characterArrayClass : (characterArrayClass = loadClass("[Ljava.lang.Character;"))), new BasicTypeTable.CharacterArrayTable(dbInfo, prefix, log, config));
        map.put((charArrayClass != null ? charArrayClass : (charArrayClass = loadClass("[C"))), new BasicTypeTable.CharArrayTable(dbInfo, prefix, log, config));
    }

    protected Object makeShortHandler() {
        return new BasicTypeTable.ShortTable(dbInfo, prefix, log);
    }

    protected Object makeUtilDateHandler() {
        return new BasicTypeTable.DateTable(dbInfo, prefix, log);
    }

    protected Object makeSqlDateHandler() {
        return new BasicTypeTable.SqlDateTable(dbInfo, prefix, log);
    }

    protected Object makeTimeHandler() {
        return new BasicTypeTable.SqlTimeTable(dbInfo, prefix, log);
    }

    protected Object makeTimeStampHandler() {
        return new BasicTypeTable.TimestampTable(dbInfo, prefix, log);
    }

    protected Object makeBigDecimalHandler() {
        return new BasicTypeTable.BigDecimalTable(dbInfo, prefix, log);
    }

    protected Object makeBigIntegerHandler() {
        return new BasicTypeTable.BigIntegerTable(dbInfo, prefix, log);
    }

    /**
     * This handler and the byte, character and string handlers also take config, which the other
     * numeric and date handlers do not.
     */
    protected Object makeByteArrayHandler() {
        return new BasicTypeTable.ByteArrayTable(dbInfo, prefix, log, config);
    }

    protected Object makeByteHandler() {
        return new BasicTypeTable.ByteTable(dbInfo, prefix, log, config);
    }

    protected Object makeDoubleHandler() {
        return new BasicTypeTable.DoubleTable(dbInfo, prefix, log);
    }

    protected Object makeFloatHandler() {
        return new BasicTypeTable.FloatTable(dbInfo, prefix, log);
    }

    protected Object makeIntegerHandler() {
        return new BasicTypeTable.IntegerTable(dbInfo, prefix, log);
    }

    protected Object makeLongHandler() {
        return new BasicTypeTable.LongTable(dbInfo, prefix, log);
    }

    protected Object makeBooleanHandler() {
        return new BasicTypeTable.BooleanTable(dbInfo, prefix, log);
    }

    protected Object makeCharacterHandler() {
        return new BasicTypeTable.CharacterTable(dbInfo, prefix, log, config);
    }

    protected Object makeStringHandler() {
        return new BasicTypeTable.StringTable(dbInfo, prefix, log, config);
    }

    private static Class characterArrayClass;
    private static Class charArrayClass;

    /**
     * A missing class becomes a NoClassDefFoundError, so addCustom need not declare
     * ClassNotFoundException.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public DatabaseTypeMapFactory(DatabaseInfo dbInfo, String prefix, Logger log, Configuration config) {
        this.dbInfo = dbInfo;
        this.prefix = prefix;
        this.log = log;
        this.config = config;
    }

}
