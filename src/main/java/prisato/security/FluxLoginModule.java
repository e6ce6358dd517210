package prisato.security;

import flux.EngineException;
import flux.security.User;

import prisato.Master;
import prisato.security.commands.GetOneUser;

import java.io.IOException;
import java.security.Principal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The JAAS login module of a secured engine: checks the user name and password against the users
 * of the engine's own store and gives the subject the user's principal, a principal for each role
 * the engine's role membership adapter names, and the user's group. The entry of the JAAS
 * configuration file names the engine with the option <code>engine</code>, for example
 * <code>Scheduler { prisato.security.FluxLoginModule required engine="MyEngine"; };</code>
 */
public class FluxLoginModule implements LoginModule
{
    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map options;
    /**
     * Filled by login and handed to the subject only in commit. It is kept so that logout removes
     * exactly these principals.
     */
    private final Set principals = new HashSet();

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
    {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.options = options;
    }

    public boolean login() throws LoginException
    {
        NameCallback name = new NameCallback("user name: ");
        PasswordCallback password = new PasswordCallback("password: ", false);
        try
        {
            // Both callbacks are asked for in one call. A handler that can't answer either one
            // fails the whole login.
            callbackHandler.handle(new Callback[] {name, password});
        }
        catch (IOException e)
        {
            throw new LoginException(e.toString());
        }
        catch (UnsupportedCallbackException e)
        {
            throw new LoginException(e.toString());
        }
        String username = name.getName();
        // A handler that sets no password leaves null here, and null never equals a stored
        // password.
        String given = password.getPassword() == null ? null : new String(password.getPassword());
        try
        {
            Master master = EngineNameAndMasterRegistry.getMaster((String) options.get("engine"));
            GetOneUser getOneUser = new GetOneUser(master, username);
            // Runs with security checks skipped, because the caller has no authenticated subject
            // yet.
            getOneUser.runWithoutSecurityChecks();
            User user = (User) getOneUser.getCommandResult();
            // An unknown user, a user without a password and a wrong password all fail the same
            // way, with the user name as the message.
            if (user == null || user.getPassword() == null || !user.getPassword().equals(given))
                throw new FailedLoginException(username);
            principals.add(new UserPrincipal(user.getUsername()));
            // Roles are looked up under the name given at login. The user principal carries the
            // name from the store.
            Iterator roles = master.getRoleMembershipAdapter().getRoles(username).iterator();
            while (roles.hasNext())
                principals.add(new RolePrincipal((String) roles.next()));
            if (user.getGroup() != null)
                principals.add(new GroupPrincipal(user.getGroup()));
        }
        catch (EngineException e)
        {
            throw new LoginException(e.toString());
        }
        return true;
    }

    public boolean commit()
    {
        // Principals reach the subject only here, so a login that is aborted before commit leaves
        // the subject unchanged.
        subject.getPrincipals().addAll(principals);
        return true;
    }

    public boolean abort()
    {
        principals.clear();
        return true;
    }

    public boolean logout()
    {
        // Removes only the principals this module added. Others on the subject stay.
        subject.getPrincipals().removeAll(principals);
        principals.clear();
        return true;
    }
}
