/*
 * Carries a role name and a group name after the session id and dispatches to
 * handleSecurityPolicyCacheForRole. Both names share one writeUTF string and are split apart again
 * by line when read.
 */
package prisato.net.message;

import flux.EngineException;

import prisato.net.ChecksumException;
import prisato.net.MessageHandler;
import prisato.net.NetworkController;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;

public class SecurityPolicyCacheForRole extends ApplicationMessage {

	private String roleName;
	private String groupName;

	public String getRoleName() {
		return roleName;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	protected byte getOpCode() {
		return NetworkController.SECURITY_POLICY_CACHE_FOR_ROLE;
	}
	
	public void handle(MessageHandler h) {
		h.handleSecurityPolicyCacheForRole(this);
	}
	
	protected void getOpCodeSpecificData(DataOutputStream stream)
			throws IOException {
		super.getOpCodeSpecificData(stream);
		// role and group travel as one line-separated string
		stream.writeUTF(roleName + "\n" + groupName);
	}
	
	protected void setOpCodeSpecificData(DataInputStream stream)
			throws IOException {
		super.setOpCodeSpecificData(stream);
		// For example "admin" and "ops" travel as "admin\nops" and read back as two lines. An
		// empty group name reads back as null because nothing follows the separator, and a name
		// containing "\n" or "\r" shifts the split. A null name is sent as the text "null".
		BufferedReader br = new BufferedReader(new StringReader(stream.readUTF()));
		roleName = br.readLine();
		groupName = br.readLine();
	}
	
	public SecurityPolicyCacheForRole(NetworkController c, short sessionId, String roleName, String groupName) {
		super(c, sessionId);
		this.roleName = roleName;
		this.groupName = groupName;
	}
	
	public SecurityPolicyCacheForRole(NetworkController c, DatagramPacket packet)
			throws ChecksumException, EngineException {
		super(c, packet);
	}
}
