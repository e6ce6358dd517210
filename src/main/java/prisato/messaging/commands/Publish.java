package prisato.messaging.commands;

import flux.EngineException;
import flux.logging.Logger;
import flux.messaging.Message;
import flux.messaging.Publisher;

import prisato.Master;
import prisato.logging.Loggers;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.audittrail.client.CallData;
import prisato.logging.messages.Messaging;
import prisato.messaging.RuntimeMessageDefinitionImpl;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class implements the command for publishing messages to publishers in a
 * data store.
 */
public class Publish extends NameCommand {
    //
    //Helper methods
    //
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        // The message is published under the publisher administrator identity, using the
        // checkpoint's constant body and properties.
        Message message = master.getStore().getMessagingStore().publish(con,
                "PUBLISHER_ADMINISTRATOR", name, checkpoint.getMessageBody(),
                checkpoint.getMessageProperties());

        //Get the publisher from the messaging store for the audit trail.
        Publisher publisher = master.getStore()
                                    .getMessagingStore()
                                    .get(con, name);

        //Audit the published message
        Loggers aLogger = master.getAuditTrailLogger();

        CallData callData = AuditTrailUtils.makeCallData(this,
                master.getTransactionId(), master.getEngineName());

        AuditTrailUtils.auditPublishingMessageCall(aLogger, callData,
            publisher, message);

        // Wakes the messaging thread so the new message is handled without waiting for its next
        // cycle.
        if (master.getConfiguration().getMessagingEnabled()) {
            master.getEngine().getMessagingThread().interrupt();
        }
    }
    
    /**
     * Publishing is deliberately unchecked, and runWithSecurityChecks skips straight to run.
     */
    protected void performSecurityChecks() {
        //No security checks for publishing
    }
    
    public void runWithSecurityChecks() throws EngineException {
        run();
    }
    
    /**
     * Wakes every thread waiting on master, then announces the new message over the network
     * publisher.
     */
    protected void postcondition() throws EngineException {
        super.postcondition();
        
        synchronized (master) {
            master.notifyAll();
        }
        
        //Announce the added message over the network publisher
        master.getEngine().getNetworkPublisher().publishAddMessage();
    }    

    /**
     * Constructor.
     */
    public Publish(RuntimeMessageDefinitionImpl checkpoint, String name,
        Master master) {
        super(master, name, "flux.messaging.MessageAdministrator.publish",
            null, Messaging.publishNdc(), true);

        this.checkpoint = checkpoint;
    }

    //data
    /**
     * The checkpoint of the runtime flux data.
     */
    private RuntimeMessageDefinitionImpl checkpoint;
}
