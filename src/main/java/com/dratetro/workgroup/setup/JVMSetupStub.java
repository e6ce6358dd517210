package com.dratetro.workgroup.setup;

import java.util.logging.Logger;

public class JVMSetupStub {
    
    // Load JVM setup
    public static void load()
    {
        // Get our logger
        Logger l = Logger.getLogger("JVMSetup");
        
        // Only logs a message to the "JVMSetup" logger; no other work is done.
        l.info("The JVM has been loaded successfully.");
    };


};
