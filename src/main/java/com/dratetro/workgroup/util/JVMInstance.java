package com.dratetro.workgroup.util;

import com.dratetro.workgroup.framework.impl.FrameworkNativeLibrary;

/**
 * Class to get/set an instance of the java virtual machine.
 */
public class JVMInstance
{
    //initialize native stuff
    static {
        try {
            // Any failure, such as a missing library, is swallowed, so loading this class never
            // throws; later native calls may fail instead.
            FrameworkNativeLibrary.load();

            Object jvmInstance = JVMInstance.getJVMInstance();

            // The JVM instance is registered only once; if one is already set, it is kept.
            if (jvmInstance == null) {
                JVMInstance.setJVMInstance();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    public static final native Object getJVMInstance() throws Exception;
    public static final native void setJVMInstance() throws Exception;
}
