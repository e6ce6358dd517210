/*
 * Keeps a system preferences subtree that records, per Windows service, the start type chosen
 * through activation, and builds WindowsService objects from its children. Register, unregister
 * and cleanup write or remove child nodes under one services path. On 64-bit Windows they then
 * mirror that path with WOW_64TO32 and the replace action, while the singleton's constructor
 * mirrors with WOW_32TO64 and the merge action. Mirroring failures are only logged; preference
 * failures become ActivationException. WindowsService uses getServiceNode to read and write its
 * stored start type.
 */
package com.dratetro.workgroup.activation.windows;

import com.dratetro.workgroup.activation.ActivatableStartType;
import com.dratetro.workgroup.activation.ActivationException;
import com.dratetro.workgroup.activation.IActivatable;
import com.dratetro.workgroup.prefs.PreferencesException;
import com.dratetro.workgroup.prefs.PreferencesNodeFactory;
import com.dratetro.workgroup.prefs.PreferencesPath;
import com.dratetro.workgroup.prefs.PreferencesType;
import com.dratetro.workgroup.prefs.WindowsRegistryUtils;
import com.dratetro.workgroup.remoting.entry.AvidProductInfo;
import com.dratetro.workgroup.setup.WorkgroupProcessSetup;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Service control manager, controlling the system's Windows services
 */
public class ServiceControlManager {

    private static final Logger s_logger = Logger.getLogger(ServiceControlManager.class.getPackage().getName());
    private static final PreferencesPath PREF_PATH_SERVICES =
            PreferencesPath.makePath(ServiceControlManager.class.getPackage().getName() + "/services",
                    PreferencesType.manufacturer,
                    new AvidProductInfo(null, null));
    /**
     * Declared after s_logger and PREF_PATH_SERVICES because static initializers run in textual
     * order; the constructor reads both, so moving this line above them would hand it nulls.
     */
    private static ServiceControlManager s_this = new ServiceControlManager();

    /**
     * Runs once, during class initialization. Any Throwable from mirroring, including a native
     * link failure, is logged and swallowed, so a mirroring problem does not abort initialization
     * of the class.
     */
    private ServiceControlManager() {
        if (WorkgroupProcessSetup.isWin64()){
            try{
                WindowsRegistryUtils.mirrorPreferencesInWindows(PREF_PATH_SERVICES,
                        WindowsRegistryUtils.WOW_32TO64,
                        WindowsRegistryUtils.WOW_ACTION_MERGE);
            } catch(Throwable th) {
                s_logger.log(Level.WARNING, "Could not mirror preferences registry.  Details: " + th, th);
            }
        }
    }

    public static ServiceControlManager getInstance() {
        return s_this;
    }

    /**
     * Returns the existing child node, or null when either the services path or the child is
     * absent. nodeExists is checked before each node() call because node() would create a missing
     * node. The child is looked up by getActivatableNodeName, so a service keyed "My Svc" is found
     * under "mysvc". Any exception is wrapped in ActivationException.
     */
    static Preferences getServiceNode(WindowsService windowsService) throws ActivationException {
        Preferences ret = null;
        try {
            if (PreferencesNodeFactory.system().nodeExists(PREF_PATH_SERVICES)) {
                Preferences pathNode = PreferencesNodeFactory.system().node(PREF_PATH_SERVICES);
                String nodeName = windowsService.getActivatableNodeName();
                if (pathNode.nodeExists(nodeName)) {
                    ret = pathNode.node(nodeName);
                }
            }
            return ret;
        } catch (Exception e) {
            throw new ActivationException("Could not obtain service node for " + windowsService, e);
        }
    }

    /**
     * Creates the services path and a child named exactly serviceKeyName if they are missing, with
     * no normalization, then stores startType's string under service_start_type, overwriting any
     * earlier value.
     */
    public static void registerServiceWithActivation(String serviceKeyName, ActivatableStartType startType) throws ActivationException {
        try {
            Preferences pathNode = PreferencesNodeFactory.system().node(PREF_PATH_SERVICES);
            Preferences svcNode = pathNode.node(serviceKeyName);
            svcNode.put("service_start_type", startType.toString());
            
            // A mirror failure is only logged; the preference write stays and the method returns
            // normally.
            if (WorkgroupProcessSetup.isWin64()){
                try{
                    WindowsRegistryUtils.mirrorPreferencesInWindows(PREF_PATH_SERVICES,
                            WindowsRegistryUtils.WOW_64TO32,
                            WindowsRegistryUtils.WOW_ACTION_REPLACE);
                } catch(Throwable e) {
                    s_logger.log(Level.WARNING, "Could not mirror preferences registry.  Details: " + e, e);
                }
            }
        } catch (Exception e) {
            throw new ActivationException("Could not add service node for " + serviceKeyName, e);
        }
    }

    /**
     * Removes the child node "serviceKeyName", with its stored start type, from the services
     * node.
     */
    public static void unregisterServiceWithActivation(String serviceKeyName) throws ActivationException {
        try {
            Preferences pathNode = PreferencesNodeFactory.system().node(PREF_PATH_SERVICES);
            // node() creates the child if it is absent, so unregistering a name that was never
            // registered still succeeds; removeNode also drops every descendant.
            pathNode.node(serviceKeyName).removeNode();
            if (WorkgroupProcessSetup.isWin64()){
                try{
                    WindowsRegistryUtils.mirrorPreferencesInWindows(PREF_PATH_SERVICES,
                            WindowsRegistryUtils.WOW_64TO32,
                            WindowsRegistryUtils.WOW_ACTION_REPLACE);
                } catch(Throwable th) {
                    s_logger.log(Level.WARNING, "Could not mirror preferences registry.  Details: " + th, th);
                }
            }
        } catch (Exception e) {
            throw new ActivationException("Could not remove service node for " + serviceKeyName, e);
        }
    }
    
    /**
     * For each WindowsService in the list, removes its stored node if one exists; other
     * IActivatable types are skipped. Failures are logged per service, so one bad entry does not
     * stop the loop, and the mirror at the end runs regardless.
     */
    public static void cleanupAvidWindowsRegistry(List<IActivatable> windowsServices){
        Preferences serviceNode;
        for (IActivatable acti: windowsServices){
            if(acti instanceof WindowsService){
                WindowsService ws = (WindowsService)acti;
                try {
                    serviceNode = getServiceNode(ws);
                    if (serviceNode != null)
                    {
                        serviceNode.removeNode();
                        // Preferences allows flush on a removed node, and flushing here persists
                        // the removal to the backing store.
                        serviceNode.flush();
                    }
                } catch (ActivationException e) {
                    s_logger.warning("could not find registry entry for: " + ws.getServiceKeyName() + e);
                } catch(BackingStoreException e){
                    s_logger.warning("could not remove registry entry for: " + ws.getServiceKeyName() + e);
                }
            }
        }
        if (WorkgroupProcessSetup.isWin64()){
            try{
                WindowsRegistryUtils.mirrorPreferencesInWindows(PREF_PATH_SERVICES,
                        WindowsRegistryUtils.WOW_64TO32,
                        WindowsRegistryUtils.WOW_ACTION_REPLACE);
            } catch(Throwable th) {
                s_logger.log(Level.WARNING, "Could not mirror preferences registry.  Details: " + th, th);
            }
        }
    }
    
    /**
     * Collects the raw key names, not the normalized node names, of the WindowsService entries in
     * list order; yields an empty list when none match.
     */
    public static List<String> getActivatableNames(List<IActivatable> windowsServices){
        List<String> ret = new ArrayList<>();
        for (IActivatable acti: windowsServices){
            if(acti instanceof WindowsService){
                WindowsService ws = (WindowsService)acti;
                ret.add(ws.getServiceKeyName());
            }
        }
        return ret;
    }

    public List<IActivatable> getSystemActivatables() throws ActivationException {
        List<IActivatable> rv = new ArrayList<IActivatable>();
        try {
            PreferencesNodeFactory prefTree = PreferencesNodeFactory.system();
            // Checked first so that reading never creates the services path; with no path the
            // result is an empty list.
            if (prefTree.nodeExists(PREF_PATH_SERVICES)) {
                Preferences node = PreferencesNodeFactory.system().node(PREF_PATH_SERVICES);
                rv.addAll(getSystemActivatables(node));
            }
        } catch (PreferencesException e) {
            throw new ActivationException("Could not obtain activatables.", e);
        }
        return rv;
    }

    /**
     * Builds one WindowsService per child node. A child without a "key" value makes the
     * constructor throw NullPointerException, which the loop catches and logs at config level, so
     * that child is skipped and the others still load.
     */
    private List<IActivatable> getSystemActivatables(Preferences node) throws ActivationException {
        List<IActivatable> rv = new ArrayList<IActivatable>();
        String[] svcNodeName;
        try {
            svcNodeName = node.childrenNames();
        } catch (BackingStoreException e) {
            throw new ActivationException("Error accessing activatable store.", e);
        }
        for (int i = 0; i < svcNodeName.length; i++) {
            try {
                Preferences svcNode = node.node(svcNodeName[i]);
                WindowsService svc = WindowsService.makeWorkgroupWindowsService(svcNode);
                rv.add(svc);
            } catch (Exception e) {
                s_logger.config("Error building WindowsService for service described in system Preferences under " + node.absolutePath());
            }
        }
        return rv;
    }
}
