package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.FluxMessage;
import prisato.net.NetworkController;

import java.net.DatagramPacket;

public class MessageFactory {

	public static FluxMessage makeFluxMessage(NetworkController c,
			DatagramPacket packet) throws ChecksumException, EngineException {
		// op code follows the 4-byte checksum, the version and the instance id
		byte opCode = packet.getData()[6];
		if (opCode == 1) {
			return new Ack(c, packet);
		} else if (opCode == 9) {
			return new Add(c, packet);
		} else if (opCode == 5) {
			return new Alive(packet);
		} else if (opCode == 16) {
			return new Expedite(c, packet);
		} else if (opCode == 17) {
			return new Interrupt(c, packet);
		} else if (opCode == 15) {
			return new Instance(c, packet);
		} else if (opCode == 3) {
			return new Join(packet);
		} else if (opCode == 2) {
			return new Nak(c, packet);
		} else if (opCode == 4) {
			return new Leave(packet);
		} else if (opCode == 14) {
			return new Timeout(packet);
		} else if (opCode == 18) {
			return new SecurityPolicyCacheForUser(c, packet);
		} else if (opCode == 19) {
			return new SecurityPolicyCacheForRole(c, packet);
		} else if (opCode == 20) {
			return new SecurityPolicyCacheInvalidate(c, packet);
		}
		throw new EngineException("unsupported op code: " + opCode);
	}

}
