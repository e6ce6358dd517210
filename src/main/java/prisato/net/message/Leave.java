package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.MessageHandler;

import java.net.DatagramPacket;

public class Leave extends AbstractMessage {

	protected byte getOpCode() {
		return 4;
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
