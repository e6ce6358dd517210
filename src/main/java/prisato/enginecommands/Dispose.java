/*
 * Shuts the engine down in a fixed order. Worker threads stop first. The engine is then flagged
 * disposed under the master lock, so later calls fail. The config loader, policy cache updater,
 * logger threads and audit-trail broadcaster are disposed next. Last, under the lock again, the
 * network publisher and then the master itself are disposed.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.EngineImpl;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;
import prisato.net.NetworkPublisher;
import prisato.util.LicenseChecker;

public class Dispose extends NontransactionalCommand {

    private static final String METHOD_NAME = "flux.Engine.dispose";

    private final NetworkPublisher net;

    /**
     * When false, performSecurityChecks skips the inherited check, so dispose can run without the
     * caller's permission.
     */
    private final boolean enforceSecurity;

    protected void execute(Logger log) throws EngineException {
        // shut down threads first
        engine.internalStop();

        // The disposed flag and the first license-checker interrupt are set under the master
        // monitor, so threads synchronizing on master see them together.
        synchronized (master) {
            EngineImpl engine = master.getEngine();
            engine.setDisposed(true); // mark it as disposed so that any
            // subsequent operations will cause exceptions
            if (LicenseChecker.one != null) {
                LicenseChecker.one.interrupt();
            }
        }

        // then shut down all subsystems except for the network publisher
        engine.internalRuntimeConfigLoaderStop();
        master.disposePolicyCacheUpdaterThread();
        master.disposeLoggerThreads();
        master.disposeAuditTrailBroadcaster();
        // The network publisher is disposed only after the other subsystems, and master after
        // everything else, because the earlier steps still go through master.
        synchronized (master) {
            if (LicenseChecker.two != null) {
                LicenseChecker.two.interrupt();
            }

            net.dispose();

            // as a final step, dispose master
            master.dispose();
        }
    }

    protected void performSecurityChecks() {
        if (enforceSecurity)
            super.performSecurityChecks();
    }

    public Dispose(Master master, NetworkPublisher net, boolean enforceSecurity) {
        super(master, METHOD_NAME, new Class[] {}, new Object[] {}, Void.TYPE, ClientNdcMessages.disposeNdc(), true);
        this.net = net;
        this.enforceSecurity = enforceSecurity;

    }

}
