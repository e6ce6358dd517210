package prisato.net;

import flux.EngineException;

import java.io.IOException;

public class SessionThread extends AbstractMessageThread {

    /**
     * @see prisato.net.AbstractMessageThread#processMessage(prisato.net.FluxMessage)
     */
    protected void processMessage(FluxMessage message) throws EngineException, IOException {
        // Runs the whole send, wait for acks and retry exchange for one message before the next is
        // taken.
        new StartingSideSession(this.controller, message.makeDatagramPacket()).exceuteSession();
    }
    
    
    public void addMessage(FluxMessage sessionEnabled) {
        // Every message is queued, also while another is pending; each gets its own session in turn.
        this.messageQueue.publishMessage(sessionEnabled);
    }

    public SessionThread(NetworkController networkController) throws EngineException {
        super(networkController, new MessageQueue());
    }
}
