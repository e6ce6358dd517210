/*
 * Keeps the key as its decimal string and sends it with writeUTF after the session id.
 * getFlowChartPk parses the string back into a long, and handle dispatches to handleExpedite.
 */
package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.MessageHandler;
import prisato.net.NetworkController;
import prisato.net.SessionEnabled;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Message carrying the primary key of a flow chart to be expedited.
 *  
 */
public class Expedite extends ApplicationMessage implements SessionEnabled {

	/**
	 * Holds the decimal text of the key: for example 42 becomes "42", which writeUTF sends as a
	 * 2-byte length of 2 followed by the two characters. It has no initializer, so the value read
	 * during super(packet) survives.
	 */
	private String flowChartPk;

	/**
	 * Throws NumberFormatException if the received text is not a valid long.
	 */
	public long getFlowChartPk() {
		return new Long(flowChartPk).longValue();
	}

	protected byte getOpCode() {
		return NetworkController.EXPEDITE;
	}

	public void handle(MessageHandler h) {
		h.handleExpedite(this);
	}

	protected void getOpCodeSpecificData(DataOutputStream stream)
			throws IOException {
		super.getOpCodeSpecificData(stream);
		stream.writeUTF(flowChartPk);
	}

	protected void setOpCodeSpecificData(DataInputStream stream)
			throws IOException {
		super.setOpCodeSpecificData(stream);
		flowChartPk = stream.readUTF();
	}

	public Expedite(NetworkController controller, short sessionId, long flowChartPk) {
		super(controller, sessionId);
		this.flowChartPk = String.valueOf(flowChartPk);
	}

	public Expedite(NetworkController controller, DatagramPacket packet)
			throws ChecksumException, EngineException {
		super(controller, packet);
	}

}
