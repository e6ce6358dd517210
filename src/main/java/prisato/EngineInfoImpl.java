/*
 * Describes how to reach one engine by host, RMI registry port and bind name, along with cluster
 * and instance details, and turns that description into a live Engine reference. A null bind name
 * marks the engine as local, and then createEngineReference, isLocal and isReachable make no
 * registry lookup. Otherwise getSecurable asks the factory to look the remote object up afresh on
 * every call. createEngineReference either returns that object directly or, when it reports itself
 * secured, logs in with the credentials stored earlier by setLoginInfo. Equality and hashing use
 * only host, port, name and bind name, ignoring case.
 */
package prisato;

import flux.Engine;
import flux.EngineException;
import flux.EngineInfo;
import flux.Factory;
import flux.RemoteSecurity;
import flux.Securable;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Default implementation of the <code>EngineInfo</code> interface
 */
public class EngineInfoImpl implements EngineInfo {
    /**
     * Credentials are only kept here and are used only by createEngineReference when the looked-up
     * object is secured, so they must be set before that call.
     */
    public void setLoginInfo(String username, String password ) {
        this.username = username;
        this.password = password;
    }

    /**
     * Returns null for a local engine; for a remote one the registry object is cast to
     * RemoteSecurity and logged into when secured, or cast straight to Engine when not.
     */
    public Engine createEngineReference() throws NotBoundException, EngineException, RemoteException {
        if ( isLocal() ) {
            return null;
        }

        Securable securable = getSecurable();
        if ( securable.isSecured() ) {
            RemoteSecurity rs = (RemoteSecurity) securable;
            return rs.login(username, password);
        } else {
            return (Engine) securable;
        }
    }

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public void setHost( String host ) {
        this.host = host;
    }

    /**
     * Locality depends only on the bind name, not on host or port, so any host with a null bind
     * name still counts as local.
     */
    public boolean isLocal() {
        return ( registryBindName == null );
    }

    /**
     * The local check comes first so a local engine never triggers a registry lookup; a remote
     * engine is reachable when the lookup returns non-null.
     */
    public boolean isReachable() throws NotBoundException, RemoteException {
        return ! ( isLocal() || getSecurable() == null );
    }

    /**
     * Unlike isReachable, this does not test isLocal first, so the lookup is tried with whatever
     * bind name is set; a null result gives false.
     */
    public boolean isSecured() throws NotBoundException, RemoteException {
        boolean retVal = false;
        Securable securable = getSecurable();
        if ( securable != null ) {
            retVal = securable.isSecured();
        }
        return retVal;
    }

    public String getRegistryBindName() {
        return registryBindName;
    }

    public int getRegistryPort() {
        return registryPort;
    }

    private final Securable getSecurable() throws NotBoundException, RemoteException {
        // The cast requires the factory instance to be a FactoryImpl, and nothing is cached, so
        // each caller gets a fresh lookup.
        FactoryImpl factory = (FactoryImpl) Factory.makeInstance();
        return factory.lookupRemote( host, registryPort, registryBindName );
    }

    public String getClusterID() {
        return clusterID;
    }

    public String getClusterName() {
        return clusterName;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public boolean equals( Object o ) {
        if ( this == o ) return true;
        // The class object is fetched once and kept in engineInfoImplClass; isAssignableFrom lets
        // instances of subclasses compare equal too.
        if ( ! (o != null && (engineInfoImplClass != null ? engineInfoImplClass : (engineInfoImplClass = classForName("prisato.EngineInfoImpl") )).isAssignableFrom(o.getClass())) ) return false;

        final EngineInfoImpl that = (EngineInfoImpl) o;

        // Host is compared without case; hosts match when both are null or are equal ignoring
        // case.
        if ( getHost() != null && that.getHost() != null ) {
            if ( ! getHost().equalsIgnoreCase(that.getHost()) ) return false;
        } else if ( getHost() != that.getHost() ) {
            return false;
        }
        // Ports must match exactly; cluster ID, cluster name, instance ID and credentials take no
        // part in equality.
        if ( getRegistryPort() != that.getRegistryPort() ) return false;
        if ( getName() != null && that.getName() != null ) {
            if ( ! getName().equalsIgnoreCase(that.getName())) return false;
        } else if (getName() != that.getName()) {
            return false;
        }
        if ( getRegistryBindName() != null && that.getRegistryBindName() != null ) {
            if ( ! getRegistryBindName().equalsIgnoreCase(that.getRegistryBindName()) ) return false;
        } else if ( getRegistryBindName() != that.getRegistryBindName() ) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result;
        // Hash codes are built from case-folded strings, so they agree with equals, which ignores
        // case.
        result = getRegistryBindName() != null ? foldedHash(getRegistryBindName()) : 0;
        result = 29 * result + (getHost() != null ? foldedHash(getHost()) : 0);
        result = 29 * result + (getName() != null ? foldedHash(getName()) : 0);
        result = 29 * result + (getRegistryPort() ^ (getRegistryPort() >>> 32));
        return result;
    }

    /**
     * Folding each char through upper then lower case mirrors how equalsIgnoreCase compares chars,
     * so "Host" and "HOST" both hash as "host" does under String's 31-based formula.
     */
    private static int foldedHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("--- ").append( getClass().toString() ).append(".toString() ---\n");
        buffer.append("Name: ").append( getName() ).append("\n");
        buffer.append("Host: ").append( getHost() ).append("\n");
        buffer.append("Registry Port: ").append( getRegistryPort() ).append("\n");
        buffer.append("Registry Bind Name: ").append( getRegistryBindName() ).append("\n");
        buffer.append("Instance ID: ").append( getInstanceId() ).append("\n");
        buffer.append("Cluster Name: ").append( getClusterName() ).append("\n");
        buffer.append("Cluster ID: ").append( getClusterID() ).append("\n");
        return buffer.toString();
    }

    /**
     * A missing class is rethrown as an unchecked NoClassDefFoundError carrying the original
     * message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public EngineInfoImpl() { }

    public EngineInfoImpl( String name,
                           String host,
                           String registryBindName,
                           int    registryPort,
                           String clusterID,
                           String clusterName,
                           long   instanceId) {
        this.name = name;
        this.host = host;
        this.registryBindName = registryBindName;
        this.registryPort = registryPort;
        this.clusterID = clusterID;
        this.clusterName = clusterName;
        this.instanceId = instanceId;
    }

    protected String name;
    protected String host;
    protected String registryBindName;
    protected int registryPort;

    protected String clusterID;
    protected String clusterName;
    protected long instanceId;

    protected String username;
    protected String password;

    // auto gen
    private static Class engineInfoImplClass;
}
