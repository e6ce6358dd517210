package prisato.net;

import flux.EngineException;

import java.io.IOException;

/**
 * Thread handling all interrupt messages.
 */
public class InterruptSessionThread extends AbstractMessageThread
{
    /**
     * Method calls the message handler for the different message types
     * @param message the message to handle.
     * @throws EngineException on engine error.
     * @throws IOException on network io error.
     */
    protected void processMessage(FluxMessage message)
        throws EngineException, IOException
    {
        // Each interrupt message gets its own session built from its packet. It runs on this
        // thread, apart from the main send queue.
        StartingSideSession session = new StartingSideSession(
            controller, message.makeDatagramPacket());
        session.exceuteSession();
    }

    public InterruptSessionThread(NetworkController controller,
        MessageQueue messageQueue)
    {
        super(controller, messageQueue);
    }
}
