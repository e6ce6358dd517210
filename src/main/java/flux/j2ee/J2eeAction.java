package flux.j2ee;

import flux.Action;

import java.util.Properties;

/**
 * Connection settings shared by J2EE actions: JNDI initial context factory, provider URL,
 * username, password and any extra context properties.
 */
public interface J2eeAction extends Action {
    String getInitialContextFactory();
    void setInitialContextFactory(String initialContextFactory);
    String getProviderUrl();
    void setProviderUrl(String providerUrl);
    String getUsername();
    void setUsername(String username);
    String getPassword();
    void setPassword(String password);
    Properties getExtraInitialContextProperties();
    void setExtraInitialContextProperties(Properties env);
}
