package com.dratetro.asf.machDep;

import java.io.File;

/**
 * This is the file system API interface.
 * 
 */
public interface IFsApi
{

    /**
     * Returns the machine independant "Program Data" folder path. This folder
     * follows the system's users, e.g. the same for all users of the system.
     * 
     */
    public File getProgramAppDataDir();


    /**
     * Returns the machine independant current user's "Application Data" folder
     * path. This folder is user dependant, e.g. has a specific folder for each
     * user of the system.
     * 
     */
    public File getUserAppDataDir();


    /**
     * Returns the current user's home path 
     * 
     *  
     */
    public File getUserHomeDir();

}
