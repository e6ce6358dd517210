/*
 * Keeps one logged-in identity per thread in a ThreadLocal, so each calling thread logs in, works
 * and logs out on its own. A login either runs a JAAS LoginContext with a username and password,
 * or installs a Subject or WrappedSubject that the caller supplies. Both login paths first require
 * that security is enabled and that the thread has no identity yet. The getters throw when the
 * thread has no identity, except getUsername, which returns null. logout clears the slot and then
 * ends the JAAS session when there is one.
 */
package prisato.security;

import flux.Configuration;
import flux.EngineException;

import prisato.ErrorMessages;
import prisato.Master;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class SubjectManager {

	public static LoginContext makeLoginContextAndLogin(Master master, String username, String password) throws EngineException {
		return makeLoginContextAndLogin(master.getConfiguration(), username, password);
	}
	
	/**
	 * Builds the LoginContext from the configured security entry name and a LoginHandler holding
	 * the credentials. Any LoginException is wrapped in an EngineException, so callers only ever
	 * get back a context that is already logged in.
	 */
	public static LoginContext makeLoginContextAndLogin(Configuration config, String username, String password) throws EngineException {
		LoginContext lc = null;
		try {
			lc = new LoginContext(config.getSecurityConfigurationFileEntry(), new LoginHandler(username, password));
			lc.login();
		}
		catch (LoginException e) {
			throw new EngineException(ErrorMessages.loginFailed(), e);
		}
		return lc;
	}
	
	public Subject getSubject() throws EngineException {
		if (wrappedSubjects.get() == null)
			throw new EngineException(ErrorMessages.makeNotLoggedInError());
		return ((WrappedSubject)wrappedSubjects.get()).getSubject();
	}
	
	public WrappedSubject getWrappedSubject() throws EngineException {
		if (wrappedSubjects.get() == null)
			throw new EngineException(ErrorMessages.makeNotLoggedInError());
		return (WrappedSubject)wrappedSubjects.get();
	}
	
	public void login(String username, String password) throws EngineException {
		preconditionsToLogin();
		LoginContext lc = makeLoginContextAndLogin(config, username, password);
		// The slot is filled only after login() succeeds, so a failed login leaves the thread
		// logged out and free to try again.
		wrappedSubjects.set(new WrappedSubject(username, lc, lc.getSubject()));
	}
	
	public void login(Subject subject) throws EngineException {
		login(new WrappedSubject(null, null, subject));
	}
	
	public void login(WrappedSubject subject) throws EngineException {
		preconditionsToLogin();
		wrappedSubjects.set(subject);
	}
			
	/**
	 * The slot is cleared before lc.logout(), so the thread counts as logged out even if that call
	 * throws.
	 */
	public void logout() throws EngineException {
		WrappedSubject ws = (WrappedSubject)wrappedSubjects.get();
		if (ws == null)
			throw new EngineException(ErrorMessages.makeLogoutWithoutLogin());
		wrappedSubjects.set(null);
		// Remote subjects were installed for a single call and have no JAAS session here to end.
		if (ws.isForRemote())
			return;
		LoginContext lc = ws.getLoginContext();
		if (lc == null) // subject was supplied directly, there is no login context to log out of
			return;
		try {
			lc.logout();
		}
		catch (LoginException e) {
			throw new EngineException(ErrorMessages.makeLogoutError(), e);
		}
	}
	
	private final void preconditionsToLogin() throws EngineException {
		if (!config.getSecurityEnabled())
			throw new EngineException(ErrorMessages.makeSecurityNotEnabled());
		if (wrappedSubjects.get() != null)
			throw new EngineException(ErrorMessages.makeAlreadyLoggedIn());
	}
	
	public String getUsername() {
		if (wrappedSubjects.get() == null)
			return null;
		return ((WrappedSubject)wrappedSubjects.get()).getUsername();
	}
	
	public SubjectManager(Configuration config) {
		this.config = config;
	}
	
	/**
	 * Holds a WrappedSubject, or null when the current thread is not logged in.
	 */
	private final ThreadLocal wrappedSubjects = new ThreadLocal();
	private final Configuration config;

}
