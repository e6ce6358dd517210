package com.dratetro.asf.machDep;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the base class for all native APIs. It detects the Java VM and
 * current operating system's version and loads the accurate native
 * libraries.
 * 
 */
public class MachineDependantApi
{

    private static final String libraryBaseName = "wgframework";

    private static final Logger logger =
        Logger.getLogger(MachineDependantApi.class.getName());

    private static double javaVersion;
    private static boolean x64bits;
    private static int osType;
    private static int osVersion;

    public static final int OS_UNKNOWN = 0;
    public static final int OS_WINDOWS = 1;
    public static final int OS_MAC = 2;

    static
    {
        // get java version
        try
        {
            // If this parse throws, osVersion keeps its default 0 and the Windows branch below
            // falls through to the default library choice.
            javaVersion =
                Double.parseDouble(System.getProperty(
                    "java.specification.version", "0.0"));
            // build a pseudo version number padded with one fractional number
            // to already integer, e.g. for Windows 5.0 -> 50 ; 5.1 -> 51
            osVersion =
                (int)(10 * Double.parseDouble(System.getProperty(
                    "os.version", "0")));
        }
        catch(NumberFormatException nfe)
        {
            // The message names only the Java version, but a bad os.version lands here too.
            logger.log(Level.FINE,
                "Unable to determine java specification version.");
        }
        // get java architecture
        x64bits = "64".equals(System.getProperty("sun.arch.data.model", "32"));

        // get OS type
        String type = System.getProperty("os.name", "").toLowerCase();
        if(type.startsWith("windows"))
        {
            osType = OS_WINDOWS;
        }
        else if(type.startsWith("mac os x"))
        {
            osType = OS_MAC;
        }
        else
        {
            osType = OS_UNKNOWN;
        }

        // now load the native library according to the platform and architectures
        logger.log(Level.FINE, "Initializing machine dependant libraries.");
        // Mac and unknown systems always load the unsuffixed library name.
        if(osType != OS_WINDOWS)
        {
            // Throws UnsatisfiedLinkError from class initialization if the library cannot be
            // found, making every subclass unusable.
            System.loadLibrary(libraryBaseName);
        }
        else
        {
            switch(osVersion)
            {
                // 50 is os.version "5.0" scaled by ten.
                case 50:
                    // Windows 2000 uses its own library variant
                    System.loadLibrary(libraryBaseName + "2k");
                    break;
    
                default:
                    if(x64bits)
                    {
                        System.loadLibrary(libraryBaseName + "64");
                    }
                    else
                    {
                        System.loadLibrary(libraryBaseName);
                    }
            }
        }
    }


    protected MachineDependantApi()
    {}


    protected final double getJavaRuntimeVersion()
    {
        return javaVersion;
    }


    protected final boolean is64bitJvm()
    {
        return x64bits;
    }


    protected final int getOsPlatform()
    {
        return osType;
    }


    protected final int getOsVersion()
    {
        return osVersion;
    }

}
