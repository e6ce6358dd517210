/*
 * Represents one Windows service by its key name and implements IActivatable through native
 * methods for status, start type, start, stop and dependency lookups. Native integer codes from
 * the Windows service control API are translated into ActivatableStatusType and
 * ActivatableStartType values, and back again when the start type is set. Windows has a single
 * demand-start type for both manual and controlled. The chosen type is therefore also stored in
 * the preference node returned by ServiceControlManager.getServiceNode, and read back from there.
 * Native failures are logged at fine level and rethrown as ActivationException.
 */
package com.dratetro.workgroup.activation.windows;

import com.dratetro.workgroup.activation.ActivatableStartType;
import com.dratetro.workgroup.activation.ActivatableStatusType;
import com.dratetro.workgroup.activation.ActivationException;
import com.dratetro.workgroup.activation.IActivatable;
import com.dratetro.workgroup.activation.IActivatableStatus;
import com.dratetro.workgroup.discovery.WorkgroupID;
import com.dratetro.workgroup.framework.impl.FrameworkNativeLibrary;
import com.dratetro.workgroup.remoting.entry.ProductInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Windows service
 */
class WindowsService implements IActivatable {

    private static final Logger s_logger = Logger.getLogger(WindowsService.class.getPackage().getName());
    /**
     * Preference key whose value the preference-based factory reads as the service key name.
     */
    private static final String KEY_SERVICE_KEY_NAME = "key";
    private String m_serviceKeyName;
    /**
     * Status codes compared with getStatusNative's result. They share values with the start-type
     * codes below (1 is both stopped and system start), so each set is meaningful only for its own
     * native call.
     */
    private static final int SERVICE_STOPPED = 0x00000001;
    private static final int SERVICE_START_PENDING = 0x000000002;
    private static final int SERVICE_STOP_PENDING = 0x000000003;
    private static final int SERVICE_RUNNING = 0x000000004;
    private static final int SERVICE_CONTINUE_PENDING = 0x000000005;
    private static final int SERVICE_PAUSE_PENDING = 0x000000006;
    private static final int SERVICE_PAUSED = 0x000000007;
    /**
     * Start-type codes exchanged with getStartTypeNative and setStartTypeNative.
     */
    private static final int SERVICE_BOOT_START = 0x00000000;
    private static final int SERVICE_SYSTEM_START = 0x00000001;
    private static final int SERVICE_AUTO_START = 0x00000002;
    private static final int SERVICE_DEMAND_START = 0x00000003;
    private static final int SERVICE_DISABLED = 0x00000004;

    static {        
        // A load failure is logged but does not stop the class from loading. Each native method
        // then throws UnsatisfiedLinkError, which the public methods catch as Throwable and
        // rethrow as ActivationException.
        try {
                FrameworkNativeLibrary.load();
        } catch (Throwable e) {
            s_logger.log(Level.SEVERE, "Could not load native workgroups code.", e);
        }
    }

    static WindowsService makeWindowsService(String serviceKeyName) {
        return new WindowsService(serviceKeyName);
    }

    static WindowsService makeWorkgroupWindowsService(Preferences node) {
        // When "key" is absent, the null default reaches the constructor, which throws
        // NullPointerException.
        String serviceKeyName = node.get(KEY_SERVICE_KEY_NAME, null);
        return new WindowsService(serviceKeyName);
    }

    /**
     * product info no longer used here
     * @param serviceKeyName
     * @param productInfo
     */
    @Deprecated
    WindowsService(String serviceKeyName, ProductInfo productInfo) {
        this(serviceKeyName);
    }

    WindowsService(String serviceKeyName) {
        // The key name is required because equals, hashCode and getActivatableNodeName all
        // dereference it.
        if (null == serviceKeyName) {
            throw new NullPointerException("serviceKeyName");
        }
        m_serviceKeyName = serviceKeyName;
    }

    @Override
    public boolean equals(Object o) {
        // Delegates to the typed overload, so the comparison is case-insensitive on the key name.
        return (o instanceof WindowsService) ? equals((WindowsService) o) : false;
    }

    public boolean equals(WindowsService that) {
        return null != that && m_serviceKeyName.equalsIgnoreCase(that.m_serviceKeyName);
    }

    @Override
    public int hashCode() {
        // Lower-casing keeps hash codes consistent with the case-insensitive equals: "AbcSvc" and
        // "ABCSVC" are equal and both hash as "abcsvc".
        return m_serviceKeyName.toLowerCase().hashCode();
    }

    String getServiceKeyName() {
        return m_serviceKeyName;
    }
    
    String getActivatableNodeName(){
        // Lower-cases the key and removes every space, so "My Service" becomes "myservice"; this
        // is the child name getServiceNode looks up.
        return m_serviceKeyName.toLowerCase().replaceAll(" ", "");
    }

    //
    //------------------------------------------------------------------(IActivatable)
    // 
    public String getDisplayName() throws ActivationException {
        try {
            return getDisplayNameNative(m_serviceKeyName);
        } catch (Throwable e) {
            s_logger.log(Level.FINE, "Could not get display name.", e);
            throw new ActivationException(e);
        }
    }

    private native String getDisplayNameNative(String serviceKeyName) throws ActivationException;

    public String getDescription() throws ActivationException {
        try {
            return getDescriptionNative(m_serviceKeyName);
        } catch (Throwable e) {
            s_logger.log(Level.FINE, "Could not get description.", e);
            throw new ActivationException(e);
        }
    }

    private native String getDescriptionNative(String serviceKeyName) throws ActivationException;

    public WorkgroupID[] getWorkgroups() throws ActivationException {
        throw new UnsupportedOperationException("Not implemented.");
    }

    public IActivatableStatus getStatus() throws ActivationException {
        ActivatableStatusType statusType = ActivatableStatusType.other;
        try {
            int dwStatus = getStatusNative(m_serviceKeyName);
            // Only stopped, start-pending, stop-pending and running have their own mapping.
            // Continue-pending, pause-pending, paused and any unknown code all map to other.
            switch (dwStatus) {
                case SERVICE_STOPPED:
                    statusType = ActivatableStatusType.inactive;
                    break;
                case SERVICE_START_PENDING:
                    statusType = ActivatableStatusType.starting;
                    break;
                case SERVICE_STOP_PENDING:
                    statusType = ActivatableStatusType.stopping;
                    break;
                case SERVICE_RUNNING:
                    statusType = ActivatableStatusType.active;
                    break;
                default:
                    statusType = ActivatableStatusType.other;
                    break;
            }
            return new WindowsServiceStatus(statusType);
        } catch (Throwable e) {
            s_logger.log(Level.FINE, "Could not get service status.", e);
            throw new ActivationException(e);
        }
    }

    private native int getStatusNative(String serviceKeyName) throws ActivationException;

    public ActivatableStartType getStartType() throws ActivationException {
        ActivatableStartType rv = ActivatableStartType.other;
        try {
            int dwStartType = getStartTypeNative(m_serviceKeyName);
            // Auto start and disabled map directly; boot start, system start and unknown codes
            // become other.
            switch (dwStartType) {
                case SERVICE_AUTO_START:
                    rv = ActivatableStartType.automatic;
                    break;
                case SERVICE_DEMAND_START:
                    // Demand start covers both manual and controlled, so the stored preference
                    // decides, and with no stored value the default is manual. Any failure here,
                    // including a missing node, is logged and also yields manual rather than an
                    // exception.
                    try {
                        Preferences svcPrefs = ServiceControlManager.getServiceNode(this);
                        if (null == svcPrefs) {
                            throw new IllegalStateException("No preferences node for service " + m_serviceKeyName);
                        }
                        String startTypeStr = svcPrefs.get("service_start_type", ActivatableStartType.manual.toString());
                        ActivatableStartType startType = ActivatableStartType.fromString(startTypeStr);
                        rv = startType;
                    } catch (Exception e) {
                        s_logger.severe("Could not determine whether " + m_serviceKeyName + " is manual or controlled.  Details: " + e);
                        rv = ActivatableStartType.manual;
                    }
                    break;
                case SERVICE_DISABLED:
                    rv = ActivatableStartType.disabled;
                    break;
                default:
                    rv = ActivatableStartType.other;
                    break;
            }
        } catch (Throwable e) {
            s_logger.log(Level.FINE, "Could not get start type.", e);
            throw new ActivationException(e);
        }
        return rv;
    }

    private native int getStartTypeNative(String serviceKeyName) throws ActivationException;

    public void start() throws ActivationException {
        try {
            startNative(m_serviceKeyName);
            s_logger.info("Started service. (Key=" + m_serviceKeyName + ").");
        } catch (Throwable e) {
            String errorStr = e.getMessage();
            // A null message cannot match, so that failure is rethrown. A message containing this
            // code is logged at fine level, and the call returns as though the start succeeded.
            if (errorStr != null && errorStr.indexOf("1056") > -1) {
                // An instance of the service is already running
                s_logger.log(Level.FINE, "Could not start Windows service because it was already started.", e);
            } else {
                s_logger.log(Level.FINE, "Could not start Windows service.", e);
                throw new ActivationException(e);
            }
        }
    }

    private native void startNative(String serviceKeyName) throws ActivationException;

    public void stop() throws ActivationException {
        try {
            stopNative(m_serviceKeyName);
            s_logger.info("Stopped service. (Key=" + m_serviceKeyName + ").");
        } catch (Throwable e) {
            s_logger.log(Level.FINE, "Could not stop Windows service.", e);
            throw new ActivationException(e);
        }
    }

    private native void stopNative(String serviceKeyName) throws ActivationException;

    public void setStartType(ActivatableStartType startType) throws ActivationException {
        try {
            int startTypeNative;
            // Manual and controlled both become demand start; afterwards only the stored
            // preference written below tells them apart. Unsupported values throw
            // ActivationException, which the outer catch wraps again.
            switch (startType.getValue()) {
                case ActivatableStartType.DISABLED:
                    startTypeNative = SERVICE_DISABLED;
                    break;
                case ActivatableStartType.AUTOMATIC:
                    startTypeNative = SERVICE_AUTO_START;
                    break;
                case ActivatableStartType.MANUAL:
                case ActivatableStartType.CONTROLLED:
                    startTypeNative = SERVICE_DEMAND_START;
                    break;
                default:
                    throw new ActivationException("Start type " + startType.getValue() + " is not supported.");
            }
            // The native start type changes before the preference is written. If no preference
            // node exists, the service is already reconfigured but the call still fails with
            // ActivationException.
            setStartTypeNative(m_serviceKeyName, startTypeNative);

            // Save the start type in the activatables store also
            Preferences svcPrefs = ServiceControlManager.getServiceNode(this);
            if (null == svcPrefs) {
                throw new IllegalStateException("No preferences node for service " + m_serviceKeyName);
            }
            // Uses the same key and string form that getStartType reads and
            // registerServiceWithActivation writes.
            svcPrefs.put("service_start_type", startType.toString());

            s_logger.info("Set start type on service. (Key=" + m_serviceKeyName + ").");
        } catch (Throwable e) {
            s_logger.log(Level.FINE, "Could not set start type of Windows service.", e);
            throw new ActivationException(e);
        }
    }

    private native void setStartTypeNative(String serviceKeyName, int startTypeCode) throws ActivationException;
    
    public List<IActivatable> getDependencies() throws ActivationException {
        try {
            List<IActivatable> rv = new ArrayList<IActivatable>();
            // A null native list is treated as no dependencies and gives an empty list. A null key
            // inside the list makes the constructor throw, which surfaces as ActivationException.
            List<String> listSvcKeys = getDependenciesNative(m_serviceKeyName);
            if (null != listSvcKeys) {
                for (String svcKey : listSvcKeys) {
                    rv.add(WindowsService.makeWindowsService(svcKey));
                }
            }
            return rv;
        } catch (Throwable e) {
            s_logger.log(Level.FINE, "Could not get dependencies of Windows service.", e);
            throw new ActivationException(e);
        }
    }

    private native List getDependenciesNative(String serviceKeyName) throws ActivationException;

    public List<IActivatable> getDependents() throws ActivationException {
        try {
            List<IActivatable> rv = new ArrayList<IActivatable>();
            // Handles a null native list and null keys the same way as getDependencies.
            List<String> listSvcKeys = getDependentsNative(m_serviceKeyName);
            if (null != listSvcKeys) {
                for (String svcKey : listSvcKeys) {
                    rv.add(WindowsService.makeWindowsService(svcKey));
                }
            }
            return rv;
        } catch (Throwable e) {
            s_logger.log(Level.FINE, "Could not get dependents of Windows service.", e);
            throw new ActivationException(e);
        }
    }

    private native List getDependentsNative(String serviceKeyName) throws ActivationException;
}
