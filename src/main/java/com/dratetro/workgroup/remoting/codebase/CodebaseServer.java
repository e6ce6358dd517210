package com.dratetro.workgroup.remoting.codebase;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The embedded HTTP server of a process codebase: serves each of the given files (jars) for
 * download, under the path its {@link DigestFileToUrlStrategy} gives and under
 * <code>/&lt;file name&gt;</code>.
 */
public class CodebaseServer
{
    private static final Logger s_logger = Logger.getLogger(CodebaseServer.class.getPackage().getName());

    private final DigestFileToUrlStrategy m_strategy;
    private final File[] m_files;
    /**
     * Each file is mapped under both its digest path and /<name>. When two files share a name, the
     * later one wins /<name>.
     */
    private final Map<String, File> m_paths = new HashMap<String, File>();
    /**
     * Only digest paths are handed out as URLs, in file order.
     */
    private final List<String> m_digestPaths = new ArrayList<String>();
    private HttpServer m_server;

    /**
     * @param strategy names the files in URLs.
     * @param files the files to serve; <code>null</code> serves none.
     */
    public CodebaseServer(DigestFileToUrlStrategy strategy, File[] files)
    {
        m_strategy = strategy;
        m_files = (null == files) ? new File[0] : files;
    }

    /**
     * Starts serving on the given port, or on the alternate port when the given one is taken.
     * The server listens on the host named by <code>java.rmi.server.hostname</code> when set,
     * else on all addresses.
     * 
     * @param port the port to listen on.
     * @param alternatePort the port used when <code>port</code> is taken; 0 for any free port.
     * @throws IOException if the files cannot be read or no port can be bound.
     */
    public synchronized void start(int port, int alternatePort) throws IOException
    {
        // Each file is read here to be digested, so an unreadable file makes start fail before any
        // port is bound.
        for (File f : m_files)
        {
            String digestPath = m_strategy.getUrlPath(f);
            m_paths.put(digestPath, f);
            m_paths.put("/" + f.getName(), f);
            m_digestPaths.add(digestPath);
        }
        String host = System.getProperty("java.rmi.server.hostname");
        // A null address makes InetSocketAddress bind the wildcard address, which covers all local
        // addresses.
        InetAddress addr = (null != host && host.length() > 0) ? InetAddress.getByName(host) : null;
        try
        {
            // A backlog of 0 leaves the queue length to the system default.
            m_server = HttpServer.create(new InetSocketAddress(addr, port), 0);
        }
        catch (BindException e)
        {
            // Only a BindException falls back. An alternatePort of 0 asks for any free port, which
            // getPort then reports.
            s_logger.info("Codebase port " + port + " is taken, using " + alternatePort + ".");
            m_server = HttpServer.create(new InetSocketAddress(addr, alternatePort), 0);
        }
        m_server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                File f = m_paths.get(exchange.getRequestURI().getPath());
                try
                {
                    // Unknown paths and methods other than GET or HEAD both get a 404 with no
                    // body.
                    if (null == f || !"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod()))
                    {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    // The whole file is read into memory on every request.
                    byte[] content = Files.readAllBytes(f.toPath());
                    exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
                    if ("HEAD".equals(exchange.getRequestMethod()))
                    {
                        // A length of -1 sends no body for HEAD.
                        exchange.sendResponseHeaders(200, -1);
                        return;
                    }
                    exchange.sendResponseHeaders(200, content.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(content);
                    out.close();
                }
                finally
                {
                    // Closing in finally also ends the 404 and HEAD replies.
                    exchange.close();
                }
            }
        });
        m_server.start();
    }

    /**
     * @return the port the server listens on.
     */
    public synchronized int getPort()
    {
        // Throws NullPointerException before start or after stop, because m_server is null then.
        return m_server.getAddress().getPort();
    }

    /**
     * Returns the URLs of the served files (their digest paths) on the given host.
     * 
     * @param host the host name clients use to reach this server.
     * @return the URLs.
     * @throws IOException if a URL cannot be formed.
     */
    public synchronized URL[] getURLs(String host) throws IOException
    {
        URL[] urls = new URL[m_digestPaths.size()];
        for (int i = 0; i < urls.length; i++)
        {
            urls[i] = new URL("http", host, getPort(), m_digestPaths.get(i));
        }
        return urls;
    }

    /**
     * Stops serving.
     */
    public synchronized void stop()
    {
        if (null != m_server)
        {
            m_server.stop(0);
            m_server = null;
        }
    }
}
