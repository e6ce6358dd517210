package com.dratetro.workgroup.remoting.setting;

import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.prefs.WindowsRegistryUtils;
import com.dratetro.workgroup.setup.WorkgroupProcessSetup;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.jini.core.discovery.LookupLocator;

/**
 * Object representing a Lookup Service locator as used by Workgroup.
 * 
 * <P>
 * When the <CODE>LookupLocatorSetting</CODE> is constructed it can not be modified, the host, port and whether it is expected
 * are all fixed.
 * 
 * @see GroupLocatorsSetting
 */
public class LookupLocatorSetting {

    // -----------------------
    // Static
    // -----------------------

    private static final Logger s_log = Logger.getLogger(LookupLocatorSetting.class.getPackage().getName());

    /**
     * Key under the locator's node holding the expected flag; read and write must use the same key
     * or stored values are lost.
     */
    private static final String KEY_EXPECTED = "expected";
    private static final String KEY_AUTO_DISCOVER = "autodiscover";

    // -----------------------
    // Fields
    // -----------------------
    private final boolean m_isExpected;
    /**
     * Zero means not auto-discovered; any positive value makes isAutoDiscovered true.
     */
    private final long m_autoDiscoverTime;
    private final LookupLocator m_lookupLocator;

    // -----------------------
    // Constructors
    // -----------------------
    private LookupLocatorSetting(Preferences node) throws PreferencesException {
        // Take instance from supplied node.

        // Extract host and port values for this locator.
        // The node name has the form "host:port".
        String sHostAndPort = node.name();
        // Any parse failure, such as a missing ":" or a non-numeric port, is reported as
        // PreferencesException naming the bad node.
        try {
            // Break name into host and port strings.
            StringTokenizer tokenizer = new StringTokenizer(sHostAndPort, ":");
            String sHost = tokenizer.nextToken();
            // A name with no ":" makes nextToken throw NoSuchElementException, which the catch
            // below turns into "Invalid locator". Any text after a second ":" is ignored.
            String sPort = tokenizer.nextToken();

            // Convert port string into a numeric port.
            int port = Integer.valueOf(sPort);

            // Have host and port, so construct locator.
            m_lookupLocator = new LookupLocator(sHost, port);
        } catch (Exception e) {
            throw new PreferencesException("Invalid locator: " + sHostAndPort, e);
        }

        // Locator is valid, so get the settings stored in the node.
        m_isExpected = node.getBoolean(KEY_EXPECTED, false);
        // Absent keys default to not expected and not auto-discovered.
        m_autoDiscoverTime = node.getLong(KEY_AUTO_DISCOVER, 0);
    }

    /**
     * Null is rejected here so that getLocator, write and toString can rely on a non-null locator.
     */
    private LookupLocatorSetting(LookupLocator locator, boolean isExpected, long autoDiscoverTime) {
        if (null == locator) {
            throw new NullPointerException("locator");
        }
        m_lookupLocator = locator;
        m_isExpected = isExpected;
        m_autoDiscoverTime = autoDiscoverTime;
    }

    // -----------------------
    // Public methods
    // -----------------------
    public boolean isExpected() {
        return m_isExpected;
    }

    public boolean isAutoDiscovered() {
        return m_autoDiscoverTime > 0;
    }

    public LookupLocator getLocator() {
        return m_lookupLocator;
    }

    // -----------------------
    // Factory methods
    // -----------------------
    public static LookupLocatorSetting makeInstance(LookupLocator locator, boolean isExpected) {
        // A time of zero marks the locator as configured rather than auto-discovered.
        return new LookupLocatorSetting(locator, isExpected, 0);
    }

    public static LookupLocatorSetting makeInstance(LookupLocator locator, boolean isExpected, long autoDiscoverTime) {
        return new LookupLocatorSetting(locator, isExpected, autoDiscoverTime);
    }

    public static LookupLocatorSetting read(Preferences node) throws PreferencesException {
        return new LookupLocatorSetting(node);
    }

    // -----------------------
    // Other public methods
    // -----------------------
    public void write(Preferences parentNode) throws PreferencesException {

        try {
            // The child node is named "host:port", the same form the reading constructor parses
            // back.
            String sHostAndPort = getPreferencesNodeName(m_lookupLocator);
            Preferences node = parentNode.node(sHostAndPort);
            // Stale keys are cleared first so that the node holds only the two values written
            // below.
            node.clear();

            node.putBoolean(KEY_EXPECTED, m_isExpected);
            node.putLong(KEY_AUTO_DISCOVER, m_autoDiscoverTime);

            if (WorkgroupProcessSetup.isWin64()) {
                try {
                    // A mirroring failure is only logged, so the preference write still succeeds
                    // on 64-bit Windows.
                    WindowsRegistryUtils.mirrorPreferencesInWindows(parentNode.absolutePath(), WindowsRegistryUtils.WOW_64TO32, WindowsRegistryUtils.WOW_ACTION_REPLACE);
                } catch (Throwable e) {
                    s_log.log(Level.WARNING, "Could not mirror preferences registry.  Details: " + e, e);
                }
            }
        } catch (Exception e) {
            // Any failure, including node creation or clear, is wrapped so that callers see a
            // single exception type.
            throw new PreferencesException("Unable to write locator setting.", e);
        }

    }

    /**
     * Updates only the flag in an existing node; the auto-discover time is left untouched.
     */
    public static void setExpected(Preferences node, boolean isExpected) {
        node.putBoolean(KEY_EXPECTED, isExpected);
    }

    // -----------------------
    // Misc
    // -----------------------
    static String getPreferencesNodeName(LookupLocator locator) {
        // For example host "lus1" and port 4160 give "lus1:4160".
        return locator.getHost() + ":" + locator.getPort();
    }

    @Override
    public String toString() {
        return m_lookupLocator.toString();
    }

}
