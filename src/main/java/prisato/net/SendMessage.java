/*
 * Sends each outgoing message one of two ways. Messages tagged SessionEnabled go to the session
 * thread to be sent with acknowledgement tracking, and every other message goes out once as a
 * datagram on the multicast socket.
 */
package prisato.net;

import flux.EngineException;

import java.io.IOException;
import java.net.MulticastSocket;

class SendMessage extends AbstractMessageThread {
    
    private final MulticastSocket socket;
    private final SessionThread sessionThread;
    
    protected void processMessage(FluxMessage message) throws EngineException, IOException {
        // Make sure that messages that require sessions are handled by the session thread
        if (message instanceof SessionEnabled) {
            // The message is only queued here, so the wait for acknowledgements runs on the
            // session thread and not on this thread.
            this.sessionThread.addMessage(message);     
        }
        else {
            this.socket.send(message.makeDatagramPacket());
        }
    }
    
    public SendMessage(NetworkController controller, MessageQueue queue, MulticastSocket socket, SessionThread sessionThread) {
        super(controller, queue);
        this.socket = socket;
        this.sessionThread = sessionThread;
    }
}
