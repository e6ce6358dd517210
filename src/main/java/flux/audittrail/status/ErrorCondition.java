package flux.audittrail.status;

import flux.Configuration;

/**
 * The <code>ErrorCondition</code> interface is implemented by classes that are
 * sent when the engine encounters an error of some sort.
 */
public interface ErrorCondition extends Heartbeat {
    /**
     * Every error condition carries the engine configuration, to help diagnose why the error
     * occurred.
     */
    Configuration getConfiguration();
}
