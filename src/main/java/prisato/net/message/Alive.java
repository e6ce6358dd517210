/*
 * Group-level message with no payload. It builds directly on AbstractMessage, so its packet ends
 * after the op code byte with no session id, and it dispatches to handleAlive.
 */
package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.MessageHandler;
import prisato.net.NetworkController;

import java.net.DatagramPacket;

public class Alive extends AbstractMessage {

	protected byte getOpCode() {
		return NetworkController.ALIVE;
	}

	public Alive() {
	}

	public Alive(DatagramPacket packet) throws ChecksumException, EngineException {
		super(packet);
	}

	public void handle(MessageHandler h) {
		h.handleAlive(this);
	}
}
