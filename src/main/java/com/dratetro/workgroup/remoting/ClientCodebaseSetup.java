/*
 * Publishes the jar files of a directory through an embedded CodebaseServer and appends the URLs
 * that server reports to the RMI codebase property. The factory validates the directory, and
 * install then lists the jars, reuses or picks an HTTP port, starts the server and records the URL
 * strings that the getters return. The port is cached in the same "codebase.port" file that
 * CentralCodebaseSetup uses.
 */
package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.remoting.codebase.CodebaseServer;
import com.dratetro.workgroup.remoting.codebase.DigestFileToUrlStrategy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

/**
 * Serves the jar files of a codebase directory from an embedded CodebaseServer
 * and appends their URLs to the RMI codebase.
 */
public class ClientCodebaseSetup implements ICodebaseSetup, ICodebaseSetupUrl
{
    private static final Logger s_logger = Logger.getLogger(ClientCodebaseSetup.class
            .getName());

    /**
     * Non-null whenever the factory is used, since it rejects a null directory.
     */
    private final File m_directoryToServe;
    private File[] m_filesOnCodebase;

    /**
     * Checks for null, existence and directory type in that order, so each failure gets its own
     * message.
     */
    public static ClientCodebaseSetup useLocalAndRemoteCodebases(File codebaseDir)
            throws ConfigurationException
    {
        if (null == codebaseDir)
            throw new ConfigurationException("Codebase directory must not be null.");
        if (!codebaseDir.exists())
            throw new ConfigurationException("Codebase directory does not exist: "
                    + codebaseDir.getAbsolutePath() + ".");
        if (!codebaseDir.isDirectory())
            throw new ConfigurationException("Expected directory, but received "
                    + codebaseDir.getAbsolutePath() + ".");
        return new ClientCodebaseSetup(codebaseDir);
    }

    private ClientCodebaseSetup(final File directoryToServe)
    {
        m_directoryToServe = directoryToServe;
    }

    /**
     * The else branch cannot be reached through the factory, which never passes null.
     */
    public void install() throws ConfigurationException, IOException
    {
        if (null != m_directoryToServe)
        {
            s_logger.config("Annotating class files with external codebase");
            doClientInstall();
            s_logger.config("Location of remote codebases completed.");
        }
        else
        {
            s_logger.warning("Install skipped because directory list was null.");
        }
    }

    private void doClientInstall() throws ConfigurationException
    {
        //
        // Build Array of codebase files
        //
        m_filesOnCodebase = m_directoryToServe.listFiles(new FilenameFilter()
        {
            // Names ending in ".jar" only, and this array is exactly what the server publishes.
            public boolean accept(File f, String name)
            {
                return name.endsWith(".jar");
            }
        });

        // Checked after listing, so a missing SPI still leaves m_filesOnCodebase filled in.
        CentralCodebaseSetup.verifyRemoteClassLoaderSpi();

        //
        // Check to see if codebase port cached
        int httpPort = 0;
        // Nested finally blocks close both streams even when readInt fails. Any failure leaves
        // httpPort at 0, which the range check below replaces.
        try
        {
            File codebasePortFile =
                    JiniConfigUtility.getInstanceJiniAppDataConfigFile("codebase.port");

            FileInputStream fis = new FileInputStream(codebasePortFile);
            try
            {
                DataInputStream dis = new DataInputStream(fis);
                try
                {
                    //Read in cached port
                    httpPort = dis.readInt();
                }
                finally
                {
                    try
                    {
                        dis.close();
                    }
                    catch (IOException e)
                    {
                        //nothing to do here
                    }
                }
            }
            finally
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    //nothing to do here
                }
            }
        }
        catch (Throwable t)
        {
            // No cached port; the default is used below
        }
        // Only a cached port within the expected range is reused
        if (httpPort < 56003 || httpPort > 56200)
        {
            // Any port outside 56003–56200 falls back to 56003. A cached 57000 or a missing cache
            // (0) both give 56003, while a cached 56010 is reused.
            httpPort = 56003;
        }

        //
        // Accessor string defaults to the machine hostname
        //
        String hostname = System.getProperty("java.rmi.server.hostname");
        // If the local host cannot be resolved, only a warning is logged and setup continues with
        // whatever hostname holds.
        try
        {
            if (hostname == null || hostname.length() == 0)
                hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            s_logger.warning("Could not get host address(es). "
                    + "Cannot add URLs to codebase.");
        }

        // Start embedded codebase server
        CodebaseServer server = null;
        try
        {
            // The server is built over the filtered jar list, so files added to the directory
            // later are not published.
            server =
                    new CodebaseServer(new DigestFileToUrlStrategy("SHA1"),
                            m_filesOnCodebase);
            server.start(httpPort, 0);
            try
            {
                // The port is read back from the server rather than reusing httpPort, and that
                // value is cached and used in the URLs.
                int port = server.getPort();
                s_logger.info("Started HTTP class server on " + hostname + ":" + port
                        + " for codebase directory "
                        + m_directoryToServe.getAbsolutePath() + ".");

                // Save the chosen port
                try
                {
                    File codebasePortFile =
                            JiniConfigUtility.getInstanceJiniAppDataConfigFile("codebase.port");

                    FileOutputStream fos = new FileOutputStream(codebasePortFile);
                    try
                    {
                        DataOutputStream dos = new DataOutputStream(fos);
                        try
                        {
                            dos.writeInt(port);
                        }
                        finally
                        {
                            dos.close();
                        }
                    }
                    finally
                    {
                        fos.close();
                    }
                }
                catch (Throwable t)
                {
                    s_logger.log(Level.WARNING, "Could not write codebase port to file", t);
                }

                m_embeddedCodebaseUrl = "http://" + hostname + ":" + port;
                s_logger.info("Setting annotation string to " + m_embeddedCodebaseUrl);

                StringBuilder sb = new StringBuilder();
                // Each URL is followed by a space, so the string ends with one trailing space.
                // appendUrlPathToCodebase trims the combined property, but m_localAnnotation keeps
                // it.
                for (URL u : server.getURLs(hostname))
                    sb.append(u).append(" ");

                m_localAnnotation = sb.toString();
                CentralCodebaseSetup.appendUrlPathToCodebase(m_localAnnotation);
            }
            catch (Exception e)
            {
                // Failures after start, including the annotation check in appendUrlPathToCodebase,
                // are wrapped here, and the outer catch wraps them again.
                throw new ConfigurationException("Unexpected exception after starting "
                        + "class server", e);
            }
        }
        catch (Throwable t)
        {
            throw new ConfigurationException("Unexpected exception while starting "
                    + "class server", t);
        }
    }

    public File[] getFilesOnCodebase()
    {
        return m_filesOnCodebase;
    }

    private String m_localAnnotation = null;
    private String m_embeddedCodebaseUrl;

    public String getLocalAnnotationString()
    {
        return m_localAnnotation;
    }

    public String getServedCodebaseUrl()
    {
        return m_embeddedCodebaseUrl;
    }

}
