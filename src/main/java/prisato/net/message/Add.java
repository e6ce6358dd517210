/*
 * Session message with no payload beyond the inherited session id. It is tagged with the
 * SessionEnabled interface and dispatches to handleAdd.
 */
package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.MessageHandler;
import prisato.net.NetworkController;
import prisato.net.SessionEnabled;

import java.net.DatagramPacket;

public class Add extends ApplicationMessage implements SessionEnabled {

	public void handle(MessageHandler h) {
		h.handleAdd(this);
	}

	protected byte getOpCode() {
		return NetworkController.ADD;
	}

	public Add(NetworkController c, short sessionId) {
		super(c, sessionId);
	}

	/**
	 * Decoding, checksum and op-code checks all happen in the superclass constructors.
	 */
	public Add(NetworkController c, DatagramPacket packet) throws ChecksumException,
			EngineException {
		super(c, packet);
	}
}
