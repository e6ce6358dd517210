/*
 * Adds a 16-bit session id and a controller reference to AbstractMessage for messages exchanged
 * within a session. The session id is written right after the op code, so subclasses that add
 * their own payload call super first to keep it ahead of their data.
 */
package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.MessageHandler;
import prisato.net.NetworkController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

public abstract class ApplicationMessage extends AbstractMessage {

	/**
	 * It has no initializer, so the value set while super(packet) runs is kept once that
	 * constructor returns.
	 */
	private short sessionId;

	private NetworkController controller;

	public short getSessionId() {
		return sessionId;
	}

	public void setSessionId(short sessionId) {
		this.sessionId = sessionId;
	}

	protected void getOpCodeSpecificData(DataOutputStream stream) throws IOException {
		stream.writeShort(getSessionId());
	}

	protected void setOpCodeSpecificData(DataInputStream stream) throws IOException {
		this.setSessionId(stream.readShort());
	}

	public String toString() {
		return new StringBuffer().append(super.toString()).append(" ").append(
				getSessionId()).toString();
	}

	public abstract void handle(MessageHandler h);

	ApplicationMessage(NetworkController controller, short sessionId) {
		this.controller = controller;
		this.sessionId = sessionId;
	}

	/**
	 * super(packet) has already read the session id through setOpCodeSpecificData. The controller
	 * is assigned only afterwards, so it is still null while parsing runs.
	 */
	ApplicationMessage(NetworkController controller, DatagramPacket packet)
			throws ChecksumException, EngineException {
		super(packet);
		this.controller = controller;
	}

}
