package com.dratetro.asf.machDep;

import java.io.File;

/**
 * This is the native file system API binding re-dispatching to the 
 * OS native library.
 * 
 */
public final class FsApi
extends MachineDependantApi
implements IFsApi
{

    /**
     * The three root kinds are passed as-is to the native getFsRoot, so their values must stay in
     * step with the native library.
     */
    private static final int COMMON_APP_DATA = 0;
    private static final int USER_APP_DATA = 1;
    private static final int USER_DATA = 2;

    /**
     * Native; the owning class's static initializer must have loaded the library before this is
     * first called.
     */
    private final static native String getFsRoot(int rootType);


    /**
     * Returns the machine independant "Program Data" folder path. This folder
     * follows the system's users, e.g. the same for all users of the system.
     * 
     *  
     */
    public final File getProgramAppDataDir()
    {
        // Wraps whatever path the native side returns; nothing here checks that it exists.
        return new File(getFsRoot(COMMON_APP_DATA));
    }


    /**
     * Returns the machine independant current user's "Application Data" folder
     * path. This folder is user dependant, e.g. has a specific folder for each
     * user of the system.
     * 
     *  
     */
    public File getUserAppDataDir()
    {
        return new File(getFsRoot(USER_APP_DATA));
    }


    /**
     * Returns the current user's home path 
     * 
     *  
     */
    public File getUserHomeDir()
    {
        return new File(getFsRoot(USER_DATA));
    }
    
}
