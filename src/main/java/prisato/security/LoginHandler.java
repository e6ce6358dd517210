package prisato.security;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Hands the user name and password of a login to the JAAS login modules.
 */
public class LoginHandler implements CallbackHandler
{
    private final String username;
    private final String password;

    /**
     * Each callback is answered in turn. Any type other than name or password stops the handling,
     * and FluxLoginModule turns that into a LoginException.
     */
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        for (int i = 0; i < callbacks.length; i++)
        {
            if (callbacks[i] instanceof NameCallback)
                ((NameCallback) callbacks[i]).setName(username);
            else if (callbacks[i] instanceof PasswordCallback)
                ((PasswordCallback) callbacks[i]).setPassword(password == null ? null : password.toCharArray());
            else
                throw new UnsupportedCallbackException(callbacks[i]);
        }
    }

    public LoginHandler(String username, String password)
    {
        this.username = username;
        this.password = password;
    }
}
