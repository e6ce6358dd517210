package com.dratetro.workgroup.prefs;

import com.dratetro.workgroup.setup.WorkgroupProcessSetup;
import com.jniwrapper.win32.registry.RegistryException;
import com.jniwrapper.win32.registry.RegistryKey;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mirrors preferences stored in the Windows registry between the 64-bit
 * and the 32-bit (Wow6432Node) views.
 *
 */
public class WindowsRegistryUtils
{
  private static final Logger s_logger
  = Logger.getLogger(WindowsRegistryUtils.class.getPackage().getName());

  /**
   * mirror from 64bit to 32bit
   */
  public static final int WOW_64TO32 = 1;
  /**
   * mirror from 32bit to 64bit
   */
  public static final int WOW_32TO64 = 2;
  /**
   * merge the registry entries from one location in the registry to another
   */
  public static final int WOW_ACTION_MERGE = 1;
  /**
   * replace the registry entries in one location of the registry to another
   */
  public static final int WOW_ACTION_REPLACE = 2;

  // 64-bit Registry
  private static final String WOW_WIN64PREFPATH = "SOFTWARE/JavaSoft/Prefs";
  // 32-bit Registry
  private static final String WOW_WIN32PREFPATH = "SOFTWARE/Wow6432Node/JavaSoft/Prefs";

  /**
   * 
   * **** Workaround ****
   * 
   * <pre>
   * Mirror the contents of the preference-path to and from where the Windows Registry resides
   * in Wow6432Node.
   * 
   * There are (2) parts of the Windows Registry that can store/retrieve preferences.
   * There is the standard (64 bit) Registry located as follows:
   *      HKEY_LOCAL_MACHINE/SOFTWARE/JavaSoft/Prefs
   *      
   * In addition to the standard (64 bit) registry, is a corresponding registry beneath the HKEY_LOCAL_MACHINE/SOFTWARE/Wow6432Node 
   * branch:
   *      HKEY_LOCAL_MACHINE/SOFTWARE/Wow6432Node/JavaSoft/Prefs
   * 
   * This function will mirror the contents of (1) Registry path to another.  Direction and action are specified by the arguments.
   * 
   * @param prefPath the preference-path to mirror
   * @param direction the direction (one of [64, 32 bit])
   * @param action the action {merge, clobber}.
   * 
   * </pre>
   */
  public static void mirrorPreferencesInWindows(PreferencesPath prefPath) throws Exception{
    // By default, the 64-bit view replaces the 32-bit one.
    mirrorPreferencesInWindows(prefPath, WOW_64TO32, WOW_ACTION_REPLACE);
  }
  
  public static void mirrorPreferencesInWindows(PreferencesPath prefPath, int direction, int action) throws Exception {
    // This does nothing unless isWin64 reports a 64-bit Windows.
    if(WorkgroupProcessSetup.isWin64()) {
      mirrorPreferencesInWOW3264(prefPath, direction, action);
    }
  }

  /**
   * 
   * Send in a String representing the Path to which you want to mirror.
   * 
   * @param prefPath the preference-path to mirror
   * @throws Exception if mirroring is not supported in the requested direction
   */
  public static void mirrorPreferencesInWindows(String prefPath) throws Exception{
    mirrorPreferencesInWindows(prefPath, WOW_64TO32, WOW_ACTION_REPLACE);
  }
  
  public static void mirrorPreferencesInWindows(String prefPath, int direction, int action) throws Exception {
    if(WorkgroupProcessSetup.isWin64()) {
      mirrorPreferencesInWOW3264(prefPath, direction, action);
    }
  }

  private static void mirrorPreferencesInWOW3264(PreferencesPath prefPath, int direction, int action) throws Exception{
    mirrorPreferencesInWOW3264( prefPath.getPathFromRoot(), direction, action );
  }
  
  private static void mirrorPreferencesInWOW3264(String prefPath, int direction, int action) throws Exception{
    // getPathFromRoot has no leading slash, and one is needed to separate the base registry path
    // from the preference path.
    if (!prefPath.startsWith("/")){
      prefPath = "/" + prefPath;
    }
    
    // mirror preferences between win-64 and win-32 in the requested direction
    switch( direction ) {
      case WOW_64TO32:{
        mirrorPreferences( WOW_WIN64PREFPATH + prefPath, WOW_WIN32PREFPATH + prefPath, action);
        break;
      }
      case WOW_32TO64:{
        mirrorPreferences( WOW_WIN32PREFPATH + prefPath, WOW_WIN64PREFPATH + prefPath, action);
        break;
      }
      default:{
        // This exception is reached only on 64-bit Windows. Elsewhere, an unknown direction is
        // ignored.
        throw new Exception("Support for anything except 64->32bit or 32->64bit mirroring is not yet supported in WindowsRegistryUtils");
      }
    }
  }

  /**
   * 
   * @param sourcePath the source location for the key
   * @param destPath the destination location
   * @param action merge into or replace the destination subkeys
   * 
   */
  private static void mirrorPreferences(String sourcePath, String destPath, final int action){
    try{
      // createSubKey opens or creates each segment, so a missing source is created empty and the
      // copy then has nothing to transfer.
      String[] sourceSubPaths = sourcePath.split("/");
      RegistryKey srcKey = RegistryKey.LOCAL_MACHINE;
      for( String subPath : sourceSubPaths ){
        srcKey = srcKey.createSubKey(subPath);
      }
      
      String[] destSubPaths = destPath.split("/");
      RegistryKey destKey = RegistryKey.LOCAL_MACHINE;
      for( String subPath : destSubPaths ){
        destKey = destKey.createSubKey(subPath, true);
      }
      
      // Any action value other than REPLACE behaves as a merge.
      if ( action == WOW_ACTION_REPLACE ) {
        // delete the existing registry nodes first
        for (Object subKey : destKey.getSubkeys()) {
          try {
            if (subKey instanceof RegistryKey) {
              destKey.deleteSubTree( ((RegistryKey) subKey).getName() );
            }
          }
          catch (RegistryException re) {
            // A failed deletion is logged and skipped, so a replace can leave some old subkeys in
            // place.
            s_logger.log(Level.WARNING, "Could not delete registry subkey [" + subKey + "].  Details: " + re, re);
          }
        }
      }
      
      // then merge the required registry keys
      for ( Object subKey : srcKey.getSubkeys() ){
        // Only subkeys are copied. Values stored directly on the source key itself are not.
        if (subKey instanceof RegistryKey){
          ((RegistryKey) subKey).copy( destKey, ((RegistryKey) subKey).getName(), true);
        }
      }

      // The keys are closed only when every earlier step succeeds.
      srcKey.close();
      destKey.close();
    }catch (Throwable th){
      // Every failure is logged here and never propagated, so callers cannot tell whether the
      // mirror took place.
      s_logger.log(Level.WARNING, "Unable to mirror preferences from " + sourcePath + " to " + destPath + " because " + th, th);
    }
  }
}
