package com.dratetro.workgroup.util;

import java.util.logging.Logger;

/**
 * Base class for all framework exceptions. 
 */
public abstract class FrameworkException extends Exception {
    /**
     * Standard constructor
     */
    public FrameworkException() {
        // Every constructor logs, so each instance is recorded once when it is created, whether or
        // not it is ever thrown.
        logException();
    }
    /**
     * Constructor with error message
     */
    public FrameworkException(String strMessage) {
        super(strMessage);
        logException();
    }
    /**
     * Constructor with wrapper exception
     */
    public FrameworkException(Throwable throwableParent) {
        super(throwableParent);
        logException();
    }
    /**
     * Constructor with error message and wrapper exception
     */
    public FrameworkException(String strMessage, Throwable throwableParent) {
        super(strMessage, throwableParent);
        logException();
    }
    
    /**
     * Log the exception.
     */
    protected final void logException() {
        // Log against the first stack frame when there is one; otherwise
        // note that the exception was thrown outside of any method frame.
        final StackTraceElement[] elems = getStackTrace();
        // An exception created without a captured stack has an empty trace, so index 0 is guarded.
        if (elems.length > 0) {
            final String className = elems[0].getClassName();
            final Logger logger = Logger.getLogger(className);
            // Logs under the class and method that created the exception, at FINER through
            // Logger.throwing.
            logger.throwing(className, elems[0].getMethodName(), this);
        }
        else {
            final String className = this.getClass().getName();
            final Logger logger = Logger.getLogger(className);
            
            logger.finer("A " + 
                         this.getClass().getName() + 
                         " was thrown, outside of any method allocated stack frame.");
        }
    }
    
}
