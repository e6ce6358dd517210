/*
 * Payload-free group message built on AbstractMessage, so it carries no session id. The JOIN_GROUP
 * op code selects it in MessageFactory, and handle calls handleJoin.
 */
package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.MessageHandler;
import prisato.net.NetworkController;

import java.net.DatagramPacket;

public class Join extends AbstractMessage {

	protected byte getOpCode() {
		return NetworkController.JOIN_GROUP;
	}

	public Join() {
	}

	public Join(DatagramPacket packet) throws ChecksumException, EngineException {
		super(packet);
	}

	public void handle(MessageHandler h) {
		h.handleJoin(this);
	}
}
