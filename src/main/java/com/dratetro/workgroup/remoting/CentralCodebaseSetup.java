/*
 * Starts an in-process HTTP server that publishes the jar files of one directory, appends their
 * URLs to the java.rmi.server.codebase property and starts a TFTP listener that writes uploaded
 * files into that same directory. The static serveCodebase validates the directory and returns an
 * instance, and install then starts both servers, lists the jars and records the URL string.
 * installCodebaseServer sets the host and port fields that install and the getters read
 * afterwards. The HTTP and upload ports are cached in two files so that a restart tries the same
 * ports again.
 */
package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.util.GenericHttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.rmi.server.RMIClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;

/**
 * Creates and controls an embedded codebase server. An embedded codebase server
 * is a web server that exists in the server's process and that serves a
 * directory of jar files that constitute the service's codebase. Services and
 * clients load the jars in their codebase from the service's embedded server by
 * URL.
 * <p>
 * A TFTP server is also started so that jar files can be uploaded into the
 * served directory.
 */
public class CentralCodebaseSetup implements ICodebaseSetupUrl, ICodebaseSetup {

    /** Logger for this class. */
    private static final Logger s_logger =
            Logger.getLogger(CentralCodebaseSetup.class.getName());

    /** NL the platform line separator is used in this module. */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Set only by serveCodebase. It is the root that the HTTP server publishes, the directory
     * listed for jar URLs, and the directory under which every TFTP upload must resolve.
     */
    private File m_serveCodebaseDir = null;

    /** This is the codebase files */
    private File[] m_codebaseFiles = null;


    /**
     * Serve the codebase from a directory containing jar files. This will
     * always use the http: protocol and serve from an embedded web server.
     * 
     * @param codebaseDir - directory containing codebase jar files
     * @return CentralCodebaseSetup ready to install
     * @throws ConfigurationException
     */
    static public CentralCodebaseSetup serveCodebase(File codebaseDir)
            throws ConfigurationException {
        // appendUrlPathToCodebase reloads the codebase through one of the two SPI classes, so a
        // missing SPI is reported before any directory checks.
        verifyRemoteClassLoaderSpi();
        if (!codebaseDir.exists())
            throw new ConfigurationException("Codebase directory does not exist: "
                    + codebaseDir.getAbsolutePath() + ".");
        if (!codebaseDir.isDirectory())
            throw new ConfigurationException(codebaseDir.getAbsolutePath()
                    + " is not a directory.");
        // The constructor is private, so this factory is the only way to obtain an instance with a
        // served directory.
        CentralCodebaseSetup factory = new CentralCodebaseSetup();
        factory.m_serveCodebaseDir = codebaseDir;
        return factory;
    }


    /**
     * installCodebaseServer must run before the listing below because it assigns m_host and
     * m_port, which the local annotation string is built from.
     */
    public void install() throws ConfigurationException, IOException {
        if (null != m_serveCodebaseDir) {
            s_logger.config("Installing embedded codebase server. Options:" + NL
                    + describe());
            installCodebaseServer(this.m_serveCodebaseDir);
            s_logger.config("Installation of embedded codebase server completed.");
        }

        //
        // Build Array of codebase files
        //
        m_codebaseFiles = m_serveCodebaseDir.listFiles(new FilenameFilter()
        {
            // Only the name is tested here, whereas createUrlPathFromDir also requires isFile, so
            // a subdirectory named like "x.jar" appears in this array but gets no URL.
            public boolean accept(File dir, String name)
            {
                if (name.endsWith(".jar"))
                {
                    return true;
                }

                return false;
            }
        });

        // Rebuilt from the directory as it stands now, in the same space-prefixed format that was
        // appended to the codebase property.
        m_localAnnotation = createUrlPathFromDir(m_host, m_port, m_serveCodebaseDir);
    }


    /**
     * Used only in the configuration log message that install writes.
     */
    String describe() {
        StringBuffer rv = new StringBuffer();
        if (null == m_serveCodebaseDir)
            rv.append("Nothing specified to serve.");
        else
            rv.append("Serve directory " + m_serveCodebaseDir.getAbsolutePath().toString()
                    + " and child jar files.");
        return rv.toString();
    }

    private void installCodebaseServer(File codebaseDir) throws ConfigurationException,
            IOException {
        verifyRemoteClassLoaderSpi();

        // Check to see if codebase file cached

        int httpPort = 0;
        // The cache holds one 4-byte int written by DataOutputStream. A missing, unreadable or
        // short file falls into the catch and leaves 0, so no cached port is requested.
        try
        {
            File codebasePortFile =
                    JiniConfigUtility.getInstanceJiniAppDataConfigFile("codebase.port");

            FileInputStream fis = new FileInputStream(codebasePortFile);
            DataInputStream dis = new DataInputStream(fis);

            //Read in cached port
            httpPort = dis.readInt();
            dis.close();
            fis.close();
        }
        catch (Throwable t)
        {
            httpPort = 0;
        }

        // Check to see if upload port cached
        int tftpPort = 0;
        // Same cache scheme as the HTTP port, but kept in a separate file for the TFTP upload
        // port.
        try
        {
            File codebasePortFile =
                    JiniConfigUtility.getInstanceJiniAppDataConfigFile("upload.port");

            FileInputStream fis = new FileInputStream(codebasePortFile);
            DataInputStream dis = new DataInputStream(fis);

            //Read in cached port
            tftpPort = dis.readInt();
            dis.close();
            fis.close();
        }
        catch (Throwable t)
        {
            tftpPort = 0;
        }

        //
        // Accessor string defaults to the machine hostname
        //
        m_host = System.getProperty("java.rmi.server.hostname");
        // An explicitly set java.rmi.server.hostname wins. Otherwise the canonical local host name
        // is used, because it becomes part of every published URL.
        try
        {
            if (m_host == null || m_host.length() == 0)
            {
                m_host = InetAddress.getLocalHost().getCanonicalHostName();
            }
        }
        catch (UnknownHostException e)
        {
            s_logger.severe("Could not get host address(es). "
                    + "Cannot add URLs to codebase.");
            // Rethrown as-is, so install fails before either server is started.
            throw e;
        }
        // Start embedded codebase server
        GenericHttpServer server = null;
        try
        {
            //
            // Loop until a port is found - will not stop if all ports are occupied
            //
            for (;;)
            {
                //Create http server on the cached port, falling back to any
                //free port if that one cannot be opened
                try
                {
                    // Only the first attempt uses the cached port. After any failure httpPort
                    // becomes 0 for every later attempt.
                    server = new GenericHttpServer(httpPort, codebaseDir.getAbsolutePath());
                }
                catch (Throwable t)
                {
                    s_logger.log(Level.WARNING, "Could not open http port.  "
                            + "Trying another...", t);

                    //Try another codebase port
                    httpPort = 0;
                    continue;
                }
                try
                {
                    // Read back from the server because the requested port may have been 0, so the
                    // real port is known only after binding.
                    m_port = server.getServerPort();

                    s_logger.info("Started HTTP class server on " + m_host + ":" + m_port
                            + " for codebase directory " + codebaseDir.getAbsolutePath() + ".");

                    //Save codebase port to file
                    try
                    {
                        File codebasePortFile =
                                JiniConfigUtility.getInstanceJiniAppDataConfigFile("codebase.port");

                        FileOutputStream fos = new FileOutputStream(codebasePortFile);
                        DataOutputStream dos = new DataOutputStream(fos);

                        dos.writeInt(m_port);
                        dos.close();
                        fos.close();
                    }
                    catch (Throwable t)
                    {
                        s_logger.warning("Could not write codebase port to file");
                    }

                    // Holds the server root only. The individual jar URLs are built separately by
                    // createUrlPathFromDir.
                    m_embeddedCodebaseUrl = "http://" + m_host + ":" + m_port;
                    s_logger.info("Setting annotation string to " + m_embeddedCodebaseUrl);

                    String urlPath = createUrlPathFromDir(m_host, m_port, codebaseDir);

                    appendUrlPathToCodebase(urlPath);
                    break;
                }
                catch (Exception e)
                {
                    // Stops the server that was already started, so a failure while publishing the
                    // URLs leaves no listener running.
                    server.terminate();
                    throw new ConfigurationException("Unexpected exception "
                            + "after starting class server.", e);
                }
            }
        }
        catch (Throwable t)
        {
            server.terminate();
            throw new ConfigurationException("Unexpected exception "
                    + "after starting class server.", t);
        }


        //Start up TFTP server
        final TFTP tftpServer = new TFTP();
        try
        {
            // A port of 0 lets the system choose. getLocalPort then gives the port actually bound,
            // which is what gets cached and reported.
            tftpServer.open(tftpPort);
            m_uploadPort = tftpServer.getLocalPort();

            //Save tftp port to file
            try
            {
                File codebasePortFile =
                        JiniConfigUtility.getInstanceJiniAppDataConfigFile("upload.port");

                FileOutputStream fos = new FileOutputStream(codebasePortFile);
                DataOutputStream dos = new DataOutputStream(fos);

                dos.writeInt(m_uploadPort);
                dos.close();
                fos.close();
            }
            catch (Throwable t)
            {
                s_logger.warning("Could not write upload port to file");
            }

            // Receives every packet on the one TFTP socket. A write request is handled inline by
            // receiveFile, so no other request is read until that upload finishes or fails.
            Thread t = new Thread()
            {
                @Override
                public void run()
                {
                    while (true)
                    {
                        TFTPPacket packet = null;
                        try
                        {
                            // Blocks until a packet arrives or the socket's timeout expires. A
                            // timeout surfaces as SocketTimeoutException and simply repeats the
                            // loop.
                            packet = tftpServer.receive();
                            String typeName = "";
                            switch (packet.getType())
                            {
                            case TFTPPacket.WRITE_REQUEST:
                                TFTPWriteRequestPacket writePacket =
                                        (TFTPWriteRequestPacket) packet;
                                s_logger.finer("Write request for file "
                                        + writePacket.getFilename() + " from "
                                        + writePacket.getAddress() + " "
                                        + writePacket.getPort());
                                // The upload is received on this same socket, so data packets are
                                // consumed by receiveFile rather than by the outer switch.
                                receiveFile(writePacket.getFilename(),
                                        writePacket.getAddress(), writePacket.getPort());
                                // No break so that typeName is assigned
                            case TFTPPacket.READ_REQUEST:
                                typeName = "read";
                                break;
                            case TFTPPacket.DATA:
                                typeName = "data";
                                break;
                            case TFTPPacket.ACKNOWLEDGEMENT:
                                typeName = "ack";
                                break;
                            case TFTPPacket.ERROR:
                                typeName = "error";
                                break;
                            default:
                                break;
                            }

                            //Received a packet that we dont support
                            if (!"".equals(typeName))
                                s_logger.warning("Tftp operation not supported:  "
                                        + typeName
                                        + "\n"
                                        + ((TFTPReadRequestPacket) packet).getFilename()
                                        + "\n"
                                        + ((TFTPReadRequestPacket) packet).getAddress().getCanonicalHostName());

                        }
                        catch (SocketTimeoutException e)
                        {
                            //Ignore this because it will loop after timeout
                        }
                        catch (IOException e)
                        {
                            s_logger.warning("I/O error recieving file."
                                    + e.getClass().getName());

                            //Start tftp socket up again
                            try
                            {
                                // Reopened on m_uploadPort rather than the original request, so
                                // the port stays the one already cached and reported.
                                tftpServer.close();
                                tftpServer.open(m_uploadPort);
                            }
                            catch (SocketException se)
                            {
                                s_logger.warning("Could not open port to recieve packet.");
                            }
                        }
                        catch (TFTPPacketException e)
                        {
                            s_logger.warning("Malformed packet received.");
                        }
                        catch (Exception e)
                        {
                            s_logger.finest("Time out on receive.");
                        }
                    }
                }

                // Receives one upload into memory and then writes it below the codebase directory.
                // Every failure, including a bad name, is logged by the final catch and never
                // escapes the receiving thread.
                private void receiveFile(String filename, InetAddress addr, int port)
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try
                    {
                        boolean lastAck = false;
                        //First send an ack
                        int blockNum = 0;
                        // An ack with block 0 answers the write request and tells the client to
                        // send block 1.
                        TFTPAckPacket ackPack = new TFTPAckPacket(addr, port, blockNum);
                        tftpServer.send(ackPack);

                        //Now get data
                        while (!lastAck)
                        {
                            TFTPPacket pack = tftpServer.receive();
                            if (pack.getType() == TFTPPacket.DATA)
                            {
                                // Only accept the next block from the uploading client
                                if (!addr.equals(pack.getAddress()) || port != pack.getPort())
                                {
                                    // Packets from any other address or port are read and dropped
                                    // without being acknowledged.
                                    continue;
                                }
                                TFTPDataPacket dPack = (TFTPDataPacket) pack;
                                // The block expected next is blockNum + 1, masked to 16 bits.
                                // After block 4 has been acked, only block 5 is accepted, and a
                                // resent block 4 only gets the previous ack sent again.
                                if (dPack.getBlockNumber() != ((blockNum + 1) & 0xFFFF))
                                {
                                    // Repeat the ack for a retransmitted block
                                    if (dPack.getBlockNumber() == (blockNum & 0xFFFF))
                                    {
                                        tftpServer.send(ackPack);
                                    }
                                    continue;
                                }
                                blockNum++;
                                ackPack.setBlockNumber(blockNum);
                                tftpServer.send(ackPack);

                                // A data packet with no bytes ends the transfer before anything
                                // more is written.
                                if (dPack.getDataLength() < 1)
                                {
                                    break;
                                }
                                out.write(dPack.getData(), dPack.getDataOffset(),
                                        dPack.getDataLength());
                                // TFTP data blocks carry 512 bytes, so a shorter block marks the
                                // end of the file. A 1000-byte file arrives as 512 and then 488
                                // bytes.
                                if (dPack.getDataLength() < 512)
                                    lastAck = true;
                            }
                        }
                        // Undoes percent-encoding. For a malformed escape this returns null, and
                        // the substring call below then throws into the catch.
                        filename = decode(filename);

                        // The name is split at its last backslash. "lib\a.jar" gives subdirectory
                        // "lib" and file "a.jar", while a name with no backslash makes substring
                        // throw and the upload is logged and dropped.
                        String subdir =
                                filename.substring(0, filename.lastIndexOf("\\"));
                        String file = filename.substring(subdir.length() + 1);
                        File path =
                                new File(CentralCodebaseSetup.this.m_serveCodebaseDir.getPath()
                                        + "/" + subdir);
                        File f = new File(path, file);

                        // Refuse uploads that would land outside the codebase directory
                        String root =
                                CentralCodebaseSetup.this.m_serveCodebaseDir.getCanonicalPath()
                                        + File.separator;
                        // The separator is appended so that a sibling such as "codebase2" cannot
                        // pass a prefix test meant for "codebase". Canonical paths also resolve
                        // ".." segments before the comparison.
                        if (!f.getCanonicalPath().startsWith(root))
                        {
                            s_logger.warning("Rejected upload outside codebase directory: "
                                    + filename);
                            return;
                        }
                        // Directories are created only after the path check passes, so a rejected
                        // name creates nothing on disk.
                        path.mkdirs();

                        // The whole upload was buffered in memory and is written in one call,
                        // replacing any existing file of the same name.
                        FileOutputStream uploadOut = new FileOutputStream(f);
                        uploadOut.write(out.toByteArray());
                        out.reset();
                        uploadOut.close();
                        s_logger.finer("Done writing file " + f);
                    }
                    catch (Exception e)
                    {
                        s_logger.log(Level.WARNING, "Exception in receiving file.", e);
                    }
                }
            };

            // A daemon thread, so this endless receive loop does not keep the JVM alive.
            t.setDaemon(true);
            t.start();

            s_logger.config("Started TFTP server on port " + m_uploadPort);
        }
        catch (SocketException e)
        {
            // Only logged: the HTTP codebase stays up, but uploads are unavailable.
            s_logger.warning("Could not open jar upload port.  "
                    + "Correct service jars may not be in place");
        }
    }


    /**
     * Parses the two hex digits after the '%' at index, so "%2F" gives '/'. Fewer than two
     * characters, or non-hex ones, make it throw.
     */
    private static char decode(String path, int index)
    {
        return (char) (Integer.parseInt(path.substring(index + 1, index + 3), 16));
    }


    /**
     * Percent-decodes a path, combining 2- and 3-byte UTF-8 sequences into one char. "%C3%A9"
     * gives 0xC3, whose top nibble 12 selects the 6-character form: ((0x03) << 6) | 0x29 = 0xE9,
     * 'é'. Any exception or unsupported lead byte returns null.
     */
    private static String decode(String path)
    {
        try
        {
            int i = path.indexOf('%');
            while (i >= 0)
            {
                char c = decode(path, i);
                int n = 3;
                // A byte with the high bit set starts a multi-byte sequence. Lead nibbles 12 and
                // 13 take two bytes, 14 takes three, and anything else, including 4-byte leads,
                // yields null.
                if ((c & 0x80) != 0)
                {
                    switch (c >> 4)
                    {
                    case 12:
                    case 13:
                        n = 6;
                        c =
                                (char) (((c & 0x1F) << 6)
                                        | (decode(path, i + 3) & 0x3F));
                        break;
                    case 14:
                        n = 9;
                        c =
                                (char) (((c & 0x0F) << 12)
                                        | ((decode(path, i + 3) & 0x3F) << 6) | (decode(
                                        path, i + 6) & 0x3F));
                        break;
                    default:
                        return null;
                    }
                }
                // The search resumes after the inserted char, so a '%' produced by "%25" is not
                // decoded a second time.
                path = path.substring(0, i) + c + path.substring(i + n);
                i = path.indexOf('%', i + 1);
            }

            return path;
        }
        catch (Exception e)
        {
            return null;
        }
    }


    /**
     * Called by both setup classes before any URLs are appended, because appendUrlPathToCodebase
     * depends on one of these SPIs being installed.
     */
    static void verifyRemoteClassLoaderSpi() throws ConfigurationException {
        if (!RemoteClassLoaderSpi.isInstalled()
                && !NonPreferredRemoteClassLoaderSpi.isInstalled()) {
            String msg =
                    "The embedded class server requires one of "
                            + "com.dratetro.workgroup.remoting.RemoteClassLoaderSpi or ...NonPreferredRemoteClassLoaderSpi "
                            + "installed. One method is to include the following on the command line: "
                            + "-Djava.rmi.server.RMIClassLoaderSpi="
                            + "com.dratetro.workgroup.remoting.RemoteClassLoaderSpi";
            s_logger.severe(msg);
            throw new ConfigurationException(msg);
        }
    }

    /**
     * Generates a string of embedded code bases for each .jar file in
     * codebaseDir.
     * 
     * @param host Http server host
     * @param port Http server port
     * @param codebaseDir Directory containing jar files
     * @return Returns the string of embedded code bases for each .jar file in
     *         codebaseDir
     */
    static String createUrlPathFromDir(String host, int port, File codebaseDir) {
        String urlBase = "http://" + host + ":" + port + "/";
        String urlPath = "";
        File[] files = codebaseDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (!file.isFile())
                continue;
            if (!file.getName().endsWith(".jar"))
                continue;
            String url = urlBase + file.getName();
            urlPath += " " + url;
        }
        return urlPath;
    }

    /**
     * Append URLs to the java.rmi.server.codebase property and reload the
     * remote class loader's codebase from that property. Does nothing if the
     * given path is null or blank.
     * 
     * @param urlPath space separated string of URLs to jars starting with http:
     * @throws ConfigurationException if the class annotation does not match
     *             the new codebase afterwards.
     */
    public static void appendUrlPathToCodebase(String urlPath)
            throws ConfigurationException {

        //
        // Modify java.rmi.server.codebase property to include new jar files
        //
        String rmiCodebaseProperty = "java.rmi.server.codebase";
        // Read before the null and blank checks so the old value can be logged and joined below.
        String oldCodebase = System.getProperty(rmiCodebaseProperty);

        if (null == urlPath)
            return;
        if (0 == urlPath.trim().length())
            return;

        String newCodebase = "";
        if (null != oldCodebase) {
            oldCodebase = oldCodebase.trim();
            if (0 < oldCodebase.length()) {
                newCodebase = oldCodebase + " ";
            }
        }
        newCodebase += urlPath;
        newCodebase = newCodebase.trim();

        System.setProperty(rmiCodebaseProperty, newCodebase);

        // The property alone has no effect until the installed SPI reloads from it. The preferred
        // RemoteClassLoaderSpi is checked first.
        if (RemoteClassLoaderSpi.isInstalled()) {
            RemoteClassLoaderSpi.loadCodebaseFromProperty();
        }
        else {
            NonPreferredRemoteClassLoaderSpi.loadCodebaseFromProperty();
        }

        //
        // Verify that the class annotation now reflects the new codebase
        //
        String newAnnotation = RMIClassLoader.getClassAnnotation(
                CentralCodebaseSetup.class);

        if (null == oldCodebase) {
            s_logger.info("Added codebase annotation property." + NL
                    + "New annotation: " + newAnnotation);
        }
        else {
            s_logger.info("Modified codebase annotation property." + NL
                    + "Old path      : " + oldCodebase + NL + "Appended path : "
                    + urlPath + NL + "New annotation: " + newAnnotation);
        }

        // The annotation must match the trimmed property string exactly. Any difference, even in
        // spacing, is treated as failure.
        if (!newAnnotation.equals(newCodebase)) {
            String msg = "Unexpected failure to modify codebase annotation.";
            s_logger.severe(msg);
            throw new ConfigurationException(msg);
        }
    }

    /** {@inheritDoc} */
    public String getHost() {
        return m_host;
    }

    /** {@inheritDoc} */
    public int getPort() {
        return m_port;
    }


    public int getUploadPort()
    {
        return m_uploadPort;
    }

    /**
     * Assigned by installCodebaseServer, so the getters return null or 0 before install has run.
     */
    private String m_host;
    private int m_port;
    private int m_uploadPort;
    private String m_embeddedCodebaseUrl = "";


    /** {@inheritDoc} */
    public String getServedCodebaseUrl() {
        return m_embeddedCodebaseUrl;
    }

    /** {@inheritDoc} */
    public File[] getFilesOnCodebase() {
        return m_codebaseFiles;
    }

    /**
     * Private so that instances come only from serveCodebase.
     */
    private CentralCodebaseSetup() {
    }

    /**
     * Set at the end of install to the space-prefixed jar URL list.
     */
    private String m_localAnnotation = null;

    /** {@inheritDoc} */
    public String getLocalAnnotationString() {
        return m_localAnnotation;
    }
}
