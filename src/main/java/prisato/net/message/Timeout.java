/*
 * Group-level message with no payload and no session id, built directly on AbstractMessage.
 * Packets with the TIME_OUT op code become this type, and handle passes it to handleTimeout.
 */
package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.MessageHandler;
import prisato.net.NetworkController;

import java.net.DatagramPacket;

public class Timeout extends AbstractMessage {
	
	protected byte getOpCode() {
		return NetworkController.TIME_OUT;
	}

	public Timeout() {
	}
	
	public Timeout(DatagramPacket packet) throws ChecksumException, EngineException {
		super(packet);
	}

	public void handle(MessageHandler h) {
		h.handleTimeout(this);
	}
}
