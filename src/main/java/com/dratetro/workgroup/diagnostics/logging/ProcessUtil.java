/*
 * Determines, once at class load, the process ID, process name and host name of the running JVM
 * and exposes them through package-level getters. The static initializer picks a native library
 * from os.name, os.arch and os.version, loads it and then calls the two native methods. On
 * non-Windows systems, or when loading fails, the PID stays INVALID_PID and the name stays empty.
 * Failures are collected as message/throwable pairs and reported later on a daemon thread instead
 * of being thrown, so class initialization still completes.
 */
package com.dratetro.workgroup.diagnostics.logging;

import com.dratetro.workgroup.diagnostics.logging.resources.LoggingResources;
import com.dratetro.workgroup.remoting.JiniConfigUtility;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessUtil {

    private static final long m_lPID;    // process ID of the current Java VM
    private static final String m_strProcessName;   // process name of the current Java VM
    private static final String m_strHostName;   // host name of the machine running this Java VM
    private static final String PROCESS_ID_LIB = "wgframework";
    private static final String PROCESS_ID_LIB_WIN2K = "wgframework2k";
    private static final String PROCESS_ID64_LIB = "wgframework64";
    /**
     * Value that getPID returns when the native lookup was skipped or did not succeed.
     */
    public static final long INVALID_PID = -1L;

    static {
        //initialization errors to be reported
        final List listInitializationErrors = new ArrayList();

        // Results are held in locals and copied into the blank finals once, after the try, because
        // assigning the finals inside a try whose catch paths may also run would not satisfy
        // Java's definite-assignment rules.
        long lPID = INVALID_PID;
        String strProcessName = "";
        try {
            String os = System.getProperty("os.name").toLowerCase();
            Boolean isWindowsFlag = new Boolean(os.indexOf("windows") != -1);
            String model = System.getProperty("os.arch").toLowerCase();
            // Plain substring test: any os.arch containing "64", for example "amd64", selects the
            // 64-bit library.
            Boolean isWin64Flag = new Boolean(model.indexOf("64") != -1);
            if (isWindowsFlag) {
                if(isWin64Flag) {
                    try {
                        //we're on a 64 bit machine
                        System.loadLibrary(PROCESS_ID64_LIB);
                        // The native methods can be called only after the matching
                        // System.loadLibrary succeeds; a failed load or an unbound native method
                        // throws UnsatisfiedLinkError, which is caught below.
                        lPID = getCurrentProcessId();
                        strProcessName = getCurrentProcessName();
                    }
                    catch(UnsatisfiedLinkError ule) {
                        // Errors go into the list in pairs, message or key first and then its
                        // Throwable; the reporting loop reads index i as the String and i + 1 as
                        // the Throwable, so both adds must stay together and in this order.
                        listInitializationErrors.add("LoadFrameworkLibraryError64");
                        listInitializationErrors.add(ule);
                    }
                } // 64 bit windows
                else {
                    // 32 bit windows
                    String osVer = System.getProperty("os.version").toLowerCase();
                    // On 32-bit Windows an os.version containing "5.0" selects a separate library;
                    // any other version loads the default one.
                    Boolean isWin2000Flag = new Boolean(osVer.indexOf("5.0") != -1);
                    if(isWin2000Flag) {
                        try {
                            System.loadLibrary(PROCESS_ID_LIB_WIN2K);
                            lPID = getCurrentProcessId();
                            strProcessName = getCurrentProcessName();
                        }
                        catch(UnsatisfiedLinkError ule) {
                            listInitializationErrors.add("LoadFrameworkLibraryError");
                            listInitializationErrors.add(ule);
                        }
                    }
                    else {
                        try {
                            System.loadLibrary(PROCESS_ID_LIB);
                            lPID = getCurrentProcessId();
                            strProcessName = getCurrentProcessName();
                        }
                        catch(UnsatisfiedLinkError ule) {
                            listInitializationErrors.add("LoadFrameworkLibraryError");
                            listInitializationErrors.add(ule);
                        }
                    }
                } // 32 bit windows
            }

        }
        catch (SecurityException se) {
            listInitializationErrors.add("Process ID and name not set due to security exception (ignored for now) attempting to load the framework's native library. You are probably running with restricted security (e.g. in LoadRunner).");
            listInitializationErrors.add(se);
        }
        catch (Throwable se) {
            // Any other Throwable from the block above is recorded rather than rethrown, which
            // leaves the PID and name at their defaults.
            listInitializationErrors.add("Process ID and name not set due to exception (ignored for now) attempting to load the framework's native library.");
            listInitializationErrors.add(se);
        }
        
        m_lPID = lPID;
        m_strProcessName = strProcessName;

        String strHostName = "";
        try {
            // The host name lookup runs whether or not the PID lookup succeeded; on
            // UnknownHostException the host name stays empty.
            strHostName = JiniConfigUtility.getNonCanonicalHostName();
        }
        catch ( UnknownHostException uhe ) {
            listInitializationErrors.add("UnknownHostError");
            listInitializationErrors.add(uhe);
        }        

        m_strHostName = strHostName;

        // Reporting happens on a separate thread that first waits about 10 seconds on a private
        // monitor; an interrupt only ends the wait early and the errors are still logged.
        if (listInitializationErrors.size() > 0) {
            final Thread thdReportErrors = new Thread(new Runnable() {
                public void run() {
                    Object mutex = new Object();
                    synchronized (mutex) {
                        try {
                            mutex.wait(10000);   //wait 10 seconds before reporting
                        } catch (InterruptedException e) {
                        }
                    }
                    // The logger is named after this package plus ".X" and carries the
                    // LoggingResources bundle, so short entries such as
                    // "LoadFrameworkLibraryError" can be resolved as bundle keys when the record
                    // is formatted, while the longer messages print as they are if no key matches.
                    Logger logX = Logger.getLogger(ProcessUtil.class.getPackage().getName() + ".X", LoggingResources.NAME);
                    for (int nErrorIdx = 0; nErrorIdx < listInitializationErrors.size(); nErrorIdx += 2) {
                        logX.log(Level.WARNING, (String)listInitializationErrors.get(nErrorIdx), (Throwable)listInitializationErrors.get(nErrorIdx + 1));
                    }
                }
            });
            // As a daemon, this thread does not keep the JVM running if everything else exits
            // during the wait.
            thdReportErrors.setDaemon(true);
            thdReportErrors.setName(ProcessUtil.class.getName() + " - report init errors");
            thdReportErrors.start();
        }
    }

    /**
     * Implemented by whichever native library the static initializer loaded, and called only from
     * that initializer.
     */
    private static native long getCurrentProcessId();
    private static native String getCurrentProcessName();

    /** make constructor private. Make it impossible to instantiate the utility. */
    private ProcessUtil() {
    }

    /**
     * Fixed at class load: INVALID_PID when the native lookup did not run or failed.
     */
    static long getPID()
    {
      return m_lPID;
    }
    
    static String getProcessName()
    {
      return m_strProcessName;
    }
    
    static String getHostName()
    {
      return m_strHostName;
    }
}
