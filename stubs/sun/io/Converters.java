/*
 * Stand-in for sun.io.Converters, a JDK class that is gone since Java 8.
 * Only the member the project calls: the default encoding's name, taken from
 * the JVM's default charset.
 */
package sun.io;

import java.nio.charset.Charset;

public class Converters {

    public static String getDefaultEncodingName() {
        // This gives the java.nio canonical charset name, which may differ from the legacy
        // encoding name the JDK class returned.
        return Charset.defaultCharset().name();
    }
}
