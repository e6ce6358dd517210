/*
 * Payload-free group message built on AbstractMessage, so it carries no session id. The
 * LEAVE_GROUP op code selects it in MessageFactory, and handle calls handleLeave.
 */
package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.MessageHandler;
import prisato.net.NetworkController;

import java.net.DatagramPacket;

public class Leave extends AbstractMessage {

	protected byte getOpCode() {
		return NetworkController.LEAVE_GROUP;
	}

	public Leave() {
	}

	public Leave(DatagramPacket packet) throws ChecksumException, EngineException {
		super(packet);

	}

	public void handle(MessageHandler h) {
		h.handleLeave(this);
	}
}
