/*
 * Turns a received datagram into the matching message object by reading its op code byte and
 * calling that class's packet constructor. That constructor then verifies the checksum, version
 * and op code and reads the payload. Session message types also receive the controller; group
 * message types do not.
 */
package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.FluxMessage;
import prisato.net.NetworkController;

import java.net.DatagramPacket;

public class MessageFactory {

	/**
	 * The op code is read from the raw buffer before any checksum check. A corrupted byte may
	 * therefore pick a class whose constructor then fails with ChecksumException or with the
	 * op-code EngineException.
	 */
	public static FluxMessage makeFluxMessage(NetworkController c,
			DatagramPacket packet) throws ChecksumException, EngineException {
		// op code follows the 4-byte checksum, the version and the instance id
		byte opCode = packet.getData()[NetworkController.OP_CODE_OFFSET];
		if (opCode == NetworkController.ACK) {
			return new Ack(c, packet);
		} else if (opCode == NetworkController.ADD) {
			return new Add(c, packet);
		} else if (opCode == NetworkController.ALIVE) {
			return new Alive(packet);
		} else if (opCode == NetworkController.EXPEDITE) {
			return new Expedite(c, packet);
		} else if (opCode == NetworkController.INTERRUPT) {
			return new Interrupt(c, packet);
		} else if (opCode == NetworkController.INSTANCE) {
			return new Instance(c, packet);
		} else if (opCode == NetworkController.JOIN_GROUP) {
			return new Join(packet);
		} else if (opCode == NetworkController.NAK) {
			return new Nak(c, packet);
		} else if (opCode == NetworkController.LEAVE_GROUP) {
			return new Leave(packet);
		} else if (opCode == NetworkController.TIME_OUT) {
			return new Timeout(packet);
		} else if (opCode == NetworkController.SECURITY_POLICY_CACHE_FOR_USER) {
			return new SecurityPolicyCacheForUser(c, packet);
		} else if (opCode == NetworkController.SECURITY_POLICY_CACHE_FOR_ROLE) {
			return new SecurityPolicyCacheForRole(c, packet);
		} else if (opCode == NetworkController.SECURITY_POLICY_CACHE_INVALIDATE) {
			return new SecurityPolicyCacheInvalidate(c, packet);
		}
		// Any op code not listed here ends in this exception, so a new message type must also be
		// added to this chain.
		throw new EngineException("unsupported op code: " + opCode);
	}

}
