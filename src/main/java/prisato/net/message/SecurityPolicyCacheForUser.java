/*
 * Carries a user name after the session id and dispatches to handleSecurityPolicyCacheForUser.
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

public class SecurityPolicyCacheForUser extends ApplicationMessage {

	/**
	 * It has no initializer, so the value read while super(packet) runs is kept after
	 * construction.
	 */
	private String username;

	public String getUserName() {
		return username;
	}

	protected byte getOpCode() {
		return NetworkController.SECURITY_POLICY_CACHE_FOR_USER;
	}
	
	public void handle(MessageHandler h) {
		h.handleSecurityPolicyCacheForUser(this);
	}
	
	/**
	 * writeUTF throws NullPointerException on a null name and UTFDataFormatException on a name
	 * over 65535 encoded bytes. makeDatagramPacket wraps the second in EngineException, since it
	 * is an IOException.
	 */
	protected void getOpCodeSpecificData(DataOutputStream stream)
			throws IOException {
		super.getOpCodeSpecificData(stream);
		stream.writeUTF(username);
	}
	
	protected void setOpCodeSpecificData(DataInputStream stream)
			throws IOException {
		super.setOpCodeSpecificData(stream);
		username = stream.readUTF();
	}
	
	public SecurityPolicyCacheForUser(NetworkController c, short sessionId, String username) {
		super(c, sessionId);
		this.username = username;
	}
	
	public SecurityPolicyCacheForUser(NetworkController c, DatagramPacket packet)
			throws ChecksumException, EngineException {
		super(c, packet);
	}
}
