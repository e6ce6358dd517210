/*
 * When run, builds the network audit trail receiver only if the master configuration has cluster
 * networking enabled, then hands it to the engine and logs success; building the receiver also
 * starts its listening and cleanup threads, and any exception during this is logged as a warning
 * instead of escaping the thread.
 */
package prisato.audittrail;

import flux.Configuration;
import flux.Factory;
import flux.logging.Level;

import prisato.EngineImpl;
import prisato.ErrorMessages;
import prisato.Master;

public class AuditTrailReceiverStarter extends Thread {

    private EngineImpl engine;

    public void run () {
        Master master = engine.getMaster();
        try {
            Configuration configuration = master.getConfiguration();
            // With cluster networking off, nothing is created and nothing is logged.
            if (configuration.getClusterNetworking()) {
                engine.setAuditTrailReceiverThread(
                        new AuditTrailNetworkReceiverImpl(engine, master, configuration.getClusterAddress(), configuration.getClusterPort(), configuration.getClusterNetworkingTcpHosts(), configuration.getClusterNetworkingProperties(), Factory.makeInstance().getVersion())
                );
                master.getSystemLogger().log(Level.INFO, "The Audit Trail Receiver was started successfully.");
            }
        } catch (Exception e) {
            // If the receiver constructor throws, setAuditTrailReceiverThread is never called and
            // the thread simply ends.
            master.getSystemLogger().log(Level.WARNING, ErrorMessages.makeAuditTrailRecieverUnableToStart(e));
        }
    }

    public AuditTrailReceiverStarter(EngineImpl engine) {
        super("Audit Trail Starter Thread");
        this.engine = engine;
    }


}
