/*
 * Acknowledgement message whose only payload is the session id written by ApplicationMessage.
 * MessageFactory builds it from packets carrying the ACK op code, and handle passes it to
 * handleAck.
 */
package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.MessageHandler;
import prisato.net.NetworkController;

import java.net.DatagramPacket;

public class Ack extends ApplicationMessage {

	protected byte getOpCode() {
		return NetworkController.ACK;
	}

	public Ack(NetworkController c, short sessionId) {
		super(c, sessionId);
	}

	public Ack(NetworkController c, DatagramPacket packet) throws ChecksumException, EngineException {
		super(c, packet);
	}

	public void handle(MessageHandler h) {
		h.handleAck(this);
	}
}
