/*
 * An immutable holder for a per-thread identity: the username, the JAAS LoginContext and the
 * Subject. The forRemote flag tells SubjectManager.logout not to end a JAAS session.
 */
package prisato.security;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

public class WrappedSubject {
	
	public String getUsername() {
		return username;
	}
	public LoginContext getLoginContext() {
		return lc;
	}
	public Subject getSubject() {
		return subject;
	}
	
	public boolean isForRemote() {
		return forRemote;
	}
	
	public WrappedSubject(String username, LoginContext lc, Subject subject, boolean forRemote) {
		this.username = username;
		this.lc = lc;
		this.subject = subject;
		this.forRemote = forRemote;
	}
	
	/**
	 * Sets forRemote to false. A null LoginContext, as login(Subject) passes, still makes logout
	 * skip the JAAS step.
	 */
	public WrappedSubject(String username, LoginContext lc, Subject subject) {
		this(username, lc, subject, false);
	}
	
	private final String username;
	private final LoginContext lc;
	private final Subject subject;
	private final boolean forRemote;
}
