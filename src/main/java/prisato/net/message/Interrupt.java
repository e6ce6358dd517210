/*
 * Same layout as Expedite: the session id is followed by the flow chart key as a writeUTF decimal
 * string, and handle dispatches to handleInterrupt.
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

public class Interrupt extends ApplicationMessage {

	/**
	 * Set from pk via String.valueOf, or from the packet during super(packet). It has no
	 * initializer, so the value read there is kept.
	 */
	private String flowChartPk;

	/**
	 * Parses the stored decimal text; non-numeric text raises NumberFormatException.
	 */
	public long getFlowChartPk() {
		return new Long(flowChartPk).longValue();
	}

	protected byte getOpCode() {
		return NetworkController.INTERRUPT;
	}

	public void handle(MessageHandler h) {
		h.handleInterrupt(this);
	}

	protected void getOpCodeSpecificData(DataOutputStream stream)
			throws IOException {
		super.getOpCodeSpecificData(stream);
		stream.writeUTF(flowChartPk);
	}

	/**
	 * Reads the session id first, matching the write order in getOpCodeSpecificData.
	 */
	protected void setOpCodeSpecificData(DataInputStream stream)
			throws IOException {
		super.setOpCodeSpecificData(stream);
		flowChartPk = stream.readUTF();
	}

	public Interrupt(NetworkController c, short sessionId, long pk) {
		super(c, sessionId);
		this.flowChartPk = String.valueOf(pk);
	}

	public Interrupt(NetworkController c, DatagramPacket packet) throws ChecksumException,
			EngineException {
		super(c, packet);
	}

}
