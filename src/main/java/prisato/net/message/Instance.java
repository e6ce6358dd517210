/*
 * Session message with no payload beyond the session id written by ApplicationMessage.
 * MessageFactory turns packets with the INSTANCE op code into it, and handle passes it to
 * handleInstance.
 */
package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.MessageHandler;
import prisato.net.NetworkController;

import java.net.DatagramPacket;

public class Instance extends ApplicationMessage {

	protected byte getOpCode() {
		return NetworkController.INSTANCE;
	}

	public Instance(NetworkController c, short sessionId) {
		super(c, sessionId);
	}

	public Instance(NetworkController c, DatagramPacket packet)
			throws ChecksumException, EngineException {
		super(c, packet);
	}

	public void handle(MessageHandler h) {
		h.handleInstance(this);
	}

}
