/*
 * Command-line entry point that turns a group name and a list of host[:port] arguments into lookup
 * locator settings and stores them for that group. Each argument is parsed into a LookupLocator
 * and wrapped as an expected LookupLocatorSetting, while arguments that fail to parse are reported
 * and skipped. The remaining settings are passed as an array to GroupLocatorsSetting and written.
 * The accepted strings are then echoed and the process exits with status 0, or with 1 on bad usage
 * or a preferences failure.
 */
package com.dratetro.workgroup.remoting.setting;

import com.dratetro.workgroup.prefs.PreferencesException;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import net.jini.core.discovery.LookupLocator;

/*
 * Utility to setup Lookup Service Locator settings under the Workgroup preferences repository for this group
 */

public class SetLookupServiceLocators {
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("Usage: SetLookupServiceLocators <group> <hostname[:port]> [...]");
            System.exit(1);
        }

        String group = args[0].trim();
        Vector<LookupLocatorSetting> settings = new Vector<LookupLocatorSetting>();
        Vector<String> strings = new Vector<String>(); // For echo output, prompt

        try {
            for (int i = 1; i < args.length; i++) {
                String hostAndPort = args[i].trim();
                if (hostAndPort.indexOf(':') < 0) {
                    // A bare host gets the default port, so "lookup1" becomes "lookup1:4160", and
                    // the echoed string includes the added port.
                    hostAndPort += ":4160"; // Convenience
                }

                try {
                    StringTokenizer tokens = new StringTokenizer(hostAndPort, ":");
                    LookupLocator locator = new LookupLocator(tokens.nextToken(), new Integer(tokens.nextToken()));
                    LookupLocatorSetting setting = LookupLocatorSetting.makeInstance(locator, true);
                    settings.addElement(setting);
                    strings.addElement(hostAndPort);
                } catch (Exception e) {
                    // A missing host or a non-numeric port ends up here; only this argument is
                    // dropped and the loop goes on with the next one.
                    System.err.println("Invalid Lookup Service Locator: " + hostAndPort + ", Details: " + e);
                }
            }

            // Get an array of entries to write to prefs
            int n = settings.size();
            LookupLocatorSetting[] locatorSettings = new LookupLocatorSetting[n];
            Enumeration<LookupLocatorSetting> locators = settings.elements();
            for (int i = 0; locators.hasMoreElements(); i++) {
                locatorSettings[i] = locators.nextElement();
            }

            GroupLocatorsSetting groupSettings = GroupLocatorsSetting.makeInstance(group, locatorSettings);
            groupSettings.write();
        } catch (PreferencesException e) {
            System.err.println("Can't set Lookup Service Locators, Details: " + e);
            System.exit(1);
        }

        System.out.print("Lookup Service Locators for Avid Workgroup: '" + group + "' set to: ");
        // With only the group argument, or when every locator was rejected, an empty array is
        // written and 'None' is printed.
        if (strings.size() > 0) {
            Enumeration<String> locators = strings.elements();
            for (int i = 0; locators.hasMoreElements(); i++) {
                if (i > 0) {
                    System.out.print(", ");
                }
                System.out.print("'" + locators.nextElement() + "'");
            }
            System.out.println("");
        } else {
            System.out.println("'None'");
        }
        System.exit(0);
    }
}
