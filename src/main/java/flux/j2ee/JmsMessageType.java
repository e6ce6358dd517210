/*
 * Fixed set of six JMS message kinds, looked up case-insensitively by name. Each constructor
 * registers its instance in a static map under its uppercase name, getInstance reads that map
 * under a lock on the class object, and clone and readResolve return the registered object, so
 * each name has one instance.
 */
package flux.j2ee;

import prisato.ErrorMessages;
import prisato.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JmsMessageType implements Cloneable, Serializable {

    /**
     * Must be declared before the constants, whose constructors put themselves here during static
     * initialization.
     */
    private static final Map instances = new HashMap();

    public static final JmsMessageType BYTES = new JmsMessageType("BYTES");
    public static final JmsMessageType MAP = new JmsMessageType("MAP");
    public static final JmsMessageType MESSAGE = new JmsMessageType("MESSAGE");
    public static final JmsMessageType OBJECT = new JmsMessageType("OBJECT");
    public static final JmsMessageType STREAM = new JmsMessageType("STREAM");
    public static final JmsMessageType TEXT = new JmsMessageType("TEXT");

    /**
     * E.g. "text" uppercases to TEXT and returns that constant; an unknown name throws
     * IllegalArgumentException naming this class.
     */
    public static JmsMessageType getInstance(String enumeration) {
        JmsMessageType result = null;
        StringUtil.verifyString(enumeration, "enumeration");
        synchronized(jmsMessageTypeClass != null ? jmsMessageTypeClass : (jmsMessageTypeClass = loadClass("flux.j2ee.JmsMessageType"))) {
            result = (JmsMessageType)instances.get(enumeration.toUpperCase());
        }
        if(result == null) {
            throw new IllegalArgumentException(
                ErrorMessages.makeIllegalEnumerationError(enumeration,
                    (jmsMessageTypeClass != null ? jmsMessageTypeClass : (jmsMessageTypeClass = loadClass("flux.j2ee.JmsMessageType"))).getName()
                )
            );
        }
        return result;
    }

    public String toString() {
        return name;
    }

    /**
     * Returns itself, so cloning never creates a second instance.
     */
    public Object clone() throws CloneNotSupportedException {
        return this;
    }

    private String name;

    /**
     * Maps a deserialized copy back to the registered constant by name.
     */
    private final Object readResolve() {
        return getInstance(name);
    }

    /**
     * Cached Class object, loaded on first use and used as the map lock.
     */
    static private Class jmsMessageTypeClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException nfe) {
            throw new NoClassDefFoundError(nfe.getMessage());
        }
    }

    private JmsMessageType(String name) {
        this.name = name;
        synchronized(jmsMessageTypeClass != null ? jmsMessageTypeClass : (jmsMessageTypeClass = loadClass("flux.j2ee.JmsMessageType"))) {
            instances.put(name, this);
        }
    }

}
