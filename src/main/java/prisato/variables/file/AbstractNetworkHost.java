package prisato.variables.file;

import flux.file.NetworkHost;

/**
 * Base of the hosts reached over a network: host name, port and the user's credentials.
 */
public abstract class AbstractNetworkHost extends AbstractHost implements NetworkHost {

    public String hostname;
    public int port;
    public String username;
    public String password;

    /**
     * The host's name is its hostname field.
     */
    public String getName() {
        return hostname;
    }

    public void setName(String name) {
        this.hostname = name;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Hosts are equal when they are of the same class and reach the same server as the same user.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Subclasses never equal each other or their parent class, even when their fields match.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        final AbstractNetworkHost other = (AbstractNetworkHost) o;
        return port == other.port
                && (hostname != null ? hostname.equals(other.hostname) : other.hostname == null)
                && (username != null ? username.equals(other.username) : other.username == null)
                && (password != null ? password.equals(other.password) : other.password == null);
    }

    /**
     * Equal hosts share hostname, port and username, so their hashes match. For example, a null
     * hostname, port 21 and a null username give 29 * 21 = 609.
     */
    public int hashCode() {
        int result = hostname != null ? hostname.hashCode() : 0;
        result = 29 * result + port;
        result = 29 * result + (username != null ? username.hashCode() : 0);
        return result;
    }
}
