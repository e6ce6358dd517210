package com.dratetro.workgroup.remoting.entry;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Name;

/**
 * Like {@link net.jini.lookup.entry.Name}, this class's purpose is just to provide
 * information to people (e.g. a service display name) within a given group.
 */
public class WorkgroupName extends Name {

    /**
     * Required by the Serializable interface.
     */
    private static final long serialVersionUID = 0L;

    /**
     * The default constructor (needed by the Entry spec).
     */
    public WorkgroupName() {
        super();
    }

    /**
     * Constructor that sets the name.
     *
     * @param	name	what to call the service that is unique within the WorkgroupGroup
     */
    public WorkgroupName(String name) {
        super(name);
    }

/**
 * Returns a set of WorkgroupName objects for the group's that this process is in.
 * @return Array of WorkgroupName objects.
 */
    public static WorkgroupName[] getWorkgroupNames() {
        String[] names = null;
        try{
            // Use reflection to read the groups from the process setup.
            ClassLoader loader = WorkgroupName.class.getClassLoader();
            // Classes are loaded by name through reflection, which avoids a compile-time
            // dependency on the setup classes.
            Class<?> workgroupProcessSetupCls = loader.loadClass("com.dratetro.workgroup.setup.WorkgroupProcessSetup");
            // getInstance is static, so the target object passed to invoke is null.
            Object setup = workgroupProcessSetupCls.getMethod("getInstance").invoke(null);
            Object remoting = workgroupProcessSetupCls.getMethod("getRemotingSetup").invoke(setup);
            Class<?> remotingSetupCls = loader.loadClass("com.dratetro.workgroup.remoting.RemotingSetup");
            // This method expects a String[]; if the return type differs, the cast throws and the
            // catch falls back to no groups.
            names = (String[]) remotingSetupCls.getMethod("getGroups").invoke(remoting);
        }catch (Throwable t){
            // Any failure, including a missing class, is logged and gives an empty array, never an
            // exception.
            Logger.getLogger(WorkgroupName.class.getPackage().getName()).log(
                    Level.SEVERE, "Failed to introspect group names", t);
            names = new String[0];
        }
        return getWorkgroupNamesForGroups(names);
    }

/**
 * Returns a set of WorkgroupName objects for the group's that are passed in.
 * @param names  Array of Strings containing the names of the group to build WorkgroupName objects for.
 * @return       Array of WorkgroupName objects.
 */
    public static WorkgroupName[] getWorkgroupNamesForGroups(String[] names) {
        // A null array throws NullPointerException; an empty one gives an empty result.
        WorkgroupName[] wgNames = new WorkgroupName[names.length];
        for (int i = 0; i < names.length; i++) {
            wgNames[i] = new WorkgroupName(names[i]);
        }

        return wgNames;
    }

/**
 * Returns the group information from the attributes of a service item.
 * 
 * @param svcAttributes Array of service attributes.
 * @return              Array of String objects, one for each group.
 */
    public static String[] getServiceGroups(Entry[] svcAttributes){
        Vector<String> groupList = new Vector<String>();
        for (Entry attr : svcAttributes) {
            if (attr instanceof WorkgroupName) {
                    // Only exact or subclass WorkgroupName entries count; plain Name entries are
                    // ignored, and duplicate group names are kept.
                    groupList.add(((WorkgroupName) attr).name);
            }
        }

        return groupList.toArray( new String[0] );
    }
}
