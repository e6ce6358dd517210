package com.dratetro.workgroup.testsupport;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.util.UUID;

import com.sun.jini.reggie.TransientRegistrarImpl;
import com.sun.jini.start.LifeCycle;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationFile;
import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceRegistrar;

/**
 * Test support: a real Jini lookup service (River's reggie, transient) started in this JVM on a
 * free loopback port, member of one group of its own. Multicast is off, so it is found by its
 * locator ({@link #getLocatorUrl()}); clients filter by {@link #getGroup()}.
 *
 * <pre>
 * try (LookupServer lus = LookupServer.start()) {
 *     ServiceRegistrar reg = lus.getRegistrar();   // jini://localhost:port
 * }
 * </pre>
 */
public final class LookupServer implements AutoCloseable
{
    private final String m_group;
    private final int m_port;
    private final TransientRegistrarImpl m_impl;

    private LookupServer(String group, int port, TransientRegistrarImpl impl)
    {
        m_group = group;
        m_port = port;
        m_impl = impl;
    }

    /** Starts a lookup service in a group named after a random id. */
    public static LookupServer start() throws Exception
    {
        // The group name uses the first 8 characters of a UUID, for example "test-1b4e28ba".
        return start("test-" + UUID.randomUUID().toString().substring(0, 8));
    }

    /** Starts a lookup service that is a member of the given group. */
    public static LookupServer start(String group) throws Exception
    {
        int port = freePort();
        // The group is placed inside quotes without escaping, so it must not contain a double
        // quote.
        String config =
            "import net.jini.jeri.BasicILFactory;\n"
            + "import net.jini.jeri.BasicJeriExporter;\n"
            + "import net.jini.jeri.tcp.TcpServerEndpoint;\n"
            + "import java.net.NetworkInterface;\n"
            + "com.sun.jini.reggie {\n"
            + "  initialMemberGroups = new String[] { \"" + group + "\" };\n"
            + "  initialLookupGroups = new String[] {};\n"
            + "  initialUnicastDiscoveryPort = " + port + ";\n"
            + "  unicastDiscoveryHost = \"localhost\";\n"
            + "  multicastInterfaces = new NetworkInterface[] {};\n"
            + "  serverExporter = new BasicJeriExporter(TcpServerEndpoint.getInstance(\"localhost\", 0), new BasicILFactory());\n"
            + "}\n";
        Configuration cfg = new ConfigurationFile(new StringReader(config), null, LookupServer.class.getClassLoader());
        // The constructor is not public, so it is reached by reflection with setAccessible.
        Constructor<TransientRegistrarImpl> ctor =
            TransientRegistrarImpl.class.getDeclaredConstructor(Configuration.class, LifeCycle.class);
        ctor.setAccessible(true);
        // This lifecycle's unregister has nothing to undo and reports success.
        LifeCycle lifeCycle = new LifeCycle() {
            public boolean unregister(Object impl) { return true; }
        };
        return new LookupServer(group, port, ctor.newInstance(cfg, lifeCycle));
    }

    /** @return a free TCP port on this machine. */
    public static int freePort() throws Exception
    {
        // The socket is closed when the try block ends, which releases the port for the caller.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /** @return the group the lookup service is a member of. */
    public String getGroup() { return m_group; }

    /** @return the unicast discovery port. */
    public int getPort() { return m_port; }

    /** @return the locator URL, jini://localhost:port. */
    public String getLocatorUrl() { return "jini://localhost:" + m_port; }

    /** @return the locator of the lookup service. */
    public LookupLocator getLocator() throws Exception { return new LookupLocator(getLocatorUrl()); }

    /** @return the registrar proxy, found through unicast discovery. */
    public ServiceRegistrar getRegistrar() throws Exception { return getLocator().getRegistrar(10000); }

    /** Stops the lookup service. */
    public void close() throws Exception
    {
        m_impl.destroy();
    }
}
