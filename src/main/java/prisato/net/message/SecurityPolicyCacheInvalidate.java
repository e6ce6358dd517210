/*
 * Payload-free session message tagged SessionEnabled, whose packet holds only the header and the
 * session id. MessageFactory routes the SECURITY_POLICY_CACHE_INVALIDATE op code to it, and handle
 * calls handleSecurityPolicyCacheInvalidate.
 */
package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.MessageHandler;
import prisato.net.NetworkController;
import prisato.net.SessionEnabled;

import java.net.DatagramPacket;

public class SecurityPolicyCacheInvalidate extends ApplicationMessage
		implements SessionEnabled {

	public void handle(MessageHandler h) {
		h.handleSecurityPolicyCacheInvalidate(this);
	}

	protected byte getOpCode() {
		return NetworkController.SECURITY_POLICY_CACHE_INVALIDATE;
	}

	public SecurityPolicyCacheInvalidate(NetworkController c, short sessionId) {
		super(c, sessionId);
	}

	public SecurityPolicyCacheInvalidate(NetworkController c,
			DatagramPacket packet) throws ChecksumException, EngineException {
		super(c, packet);
	}

}
