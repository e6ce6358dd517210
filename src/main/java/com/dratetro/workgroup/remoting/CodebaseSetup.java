package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.remoting.codebase.CodebaseServer;
import com.dratetro.workgroup.remoting.codebase.DigestFileToUrlStrategy;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.server.RMIClassLoader;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.discovery.LookupDiscovery;
import net.jini.lookup.AvidCodebaseUploadSupport;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;

/**
 * A helper class which provides mechanisms for establishing a Jini codebase.
 * This class furthermore provides mechanisms for saving the host, base-url,
 * and any calculated codebase.
 */
public class CodebaseSetup implements ICodebaseSetupUrl {

	private final static Logger s_logger = Logger.getLogger(CodebaseSetup.class
			.getName());

	/** Standard System.getProperty("line.separator") */
	private static final String NL = System.getProperty("line.separator");
	
	private File m_serveCodebaseDir = null;
	
	private static int s_port;
	private static String s_host;
	private static int s_uploadPort;
	
	private boolean m_usingRemoteCodebase = false;
	private String m_embeddedCodebaseUrl = "";
	

	private CodebaseSetup(boolean isRemote) {
		m_usingRemoteCodebase = isRemote;
	}

	/**
	 * Creates a new codebase configuration intended to serve classes from the
	 * codebaseDir embedded in a virtual machine.
	 */
	public static CodebaseSetup serveCodebase(File codebaseDir)
			throws ConfigurationException {
		verifyRemoteClassLoaderSpi();
		if (!codebaseDir.exists()) {
			throw new ConfigurationException(
					"Codebase directory does not exist: "
							+ codebaseDir.getAbsolutePath() + ".");
		}
		if (!codebaseDir.isDirectory()) {
			throw new ConfigurationException(codebaseDir.getAbsolutePath()
					+ " is not a directory.");
		}
		CodebaseSetup factory = new CodebaseSetup(false);
		factory.m_serveCodebaseDir = codebaseDir;
		return factory;

	}

	/**
	 * Creates a new codebase configuration intended to reference a sibling
	 * process to serve classes from the codebaseDir.
	 */
	public static CodebaseSetup useRemoteCodebase(File codebaseDir)
			throws ConfigurationException {
		if (!codebaseDir.exists()) {
			throw new ConfigurationException(
					"Codebase directory does not exist: "
							+ codebaseDir.getAbsolutePath() + ".");
		}
		if (!codebaseDir.isDirectory()) {
			throw new ConfigurationException("Expected directory, but received "
					+ codebaseDir.getAbsolutePath() + ".");
		}
		CodebaseSetup factory = new CodebaseSetup(true);
		factory.m_serveCodebaseDir = codebaseDir;
		return factory;
	}
	
	/** Jars that are annotated into the codebase */
	private String[] m_annotationJars = null;
	/** Specify jars to be annotated in the codebase separate from those already on the codebase */
	public void setAnnotationJars(String[] jars) {
		m_annotationJars = jars;
	}

	/** Installs this codebase configuration according to the parameters 
	 * previously specified.
	 */
	public void install() throws ConfigurationException, IOException {
		if (null != m_serveCodebaseDir) {
			if (m_usingRemoteCodebase) {
				s_logger.config("Annotating class files with external codebase");
				installRemoteCodebaseServer(m_annotationJars != null ? m_annotationJars : new String [0]);
				s_logger.config("Location of remote codebases completed.");
			} else {
				s_logger.config("Installing embedded codebase server. Options:"
						+ NL + describe());
				installCodebaseServer(m_serveCodebaseDir);
				s_logger.config("Installation of embedded codebase server completed.");
			}
		}
	}

	String describe() {
		StringBuffer rv = new StringBuffer();
		if (null == m_serveCodebaseDir) {
			rv.append("Nothing specified to serve.");
		} else {
			rv.append("Serve directory "
					+ m_serveCodebaseDir.getAbsolutePath().toString()
					+ " and child jar files.");
		}
		return rv.toString();
	}
	
	/** 
	 * Configures the codebase for every service registrar being referenced.
	 */
	private void installRemoteCodebaseServer(String[] jarNames){
		try {
			//figure out the valid Lookup Service to pass in the bootstrap jar
			//based on the groups on this system
			LookupDiscovery ld = new LookupDiscovery(RemotingSetup.getInstance().getGroups());
			
			try
			  {
			    Thread.sleep(3000L);
			  }
			  catch(InterruptedException e) { }
			
			URL checkURL = null;
			s_logger.finer("Initializing remote codebases");
			ServiceRegistrar[] registrarArray = ld.getRegistrars();
			for(int i=0; i < registrarArray.length; i++){
				ServiceRegistrar registrar = registrarArray[i];
				if(registrar instanceof AvidCodebaseUploadSupport)
				{
					for(int j = 0; j < jarNames.length; j++)
					{
						String s = jarNames[j];
						String jarName = new File(s).getName();
						s_logger.finer("Preparing registrar " + registrar + "to serve class " + jarName);
						//get the codebase location from the Lookup Service
						String url = ((AvidCodebaseUploadSupport)registrar).getCodebaseLocation();
						s_logger.finer("Checking host for jar.");
						checkURL = new URL(url + jarName);
						HttpURLConnection connection = (HttpURLConnection)checkURL.openConnection();
						//check to see if jar is already present on edge service
						int response = connection.getResponseCode();
						s_logger.finer("External server responsed with HTTP code " + response);
						if(response != HttpURLConnection.HTTP_OK){
							TFTPClient client = new TFTPClient();
							client.open();
							FileInputStream in = new FileInputStream(s);
							String hostname = url.substring(7, url.lastIndexOf(':'));
							int port = ((AvidCodebaseUploadSupport)registrar).getUploadPort();
							s_logger.finer("Uploading jar " + jarName + " to " + hostname +":"+port);
							client.sendFile(jarName, TFTP.BINARY_MODE, in, InetAddress.getByName(hostname), port);
							in.close();
						}
					}
				} else {
					s_logger.warning("Unknown LUS implementation.  Could not set codebase.");
				}
			}
		} catch (IOException e){
			s_logger.severe("Lookup services not found.  Codebases will not be annotated. " + e);
		}
	}

	/**
	 * This method constructs an embedded HTTP thread to server files in the
	 * codebaseDir. Specifically, each .jar file in the codebaseDir will be
	 * published in the codebase. This is done by appending to the current
	 * java.rmi.server.codebase annotation for this particular VM.
	 * 
	 * @param codebaseDir
	 *            A directory which contains jar files which are intended for
	 *            dynamic class loading. Each jar file in this directory will be
	 *            added to the codebase annotation.
	 * 
	 * @throws ConfigurationException
	 * @throws UnknownHostException
	 */
	private void installCodebaseServer(File codebaseDir)
			throws ConfigurationException, IOException {
		final int anyPort = 56003;
		File[] files = codebaseDir.listFiles(new FilenameFilter() {
			public boolean accept(File f, String name) {
				return name.endsWith(".jar");
			}
		});
		
		
		verifyRemoteClassLoaderSpi();
		
		int port = 56003;

		// If there is no saved setting, use default
		try {
			File portFile = JiniConfigUtility.getInstanceJiniConfigFile("codebase.port");
			FileInputStream fis = new FileInputStream(portFile);
			DataInputStream dis = new DataInputStream(fis);
			port = dis.readInt();
			dis.close();
			fis.close();
		}
		catch (Throwable t) {
		    port = anyPort;
		}
		
		int uPort = anyPort;
		
		// If there is no saved setting, use default
		try {
			File portFile = JiniConfigUtility.getInstanceJiniConfigFile("upload.port");
			FileInputStream fis = new FileInputStream(portFile);
			DataInputStream dis = new DataInputStream(fis);
			uPort = dis.readInt();
			dis.close();
			fis.close();
		}
		catch (Throwable t) {
		    uPort = anyPort;
		}
		
		//check to ensure the ports are valid
		final int MIN_PORT = 56003;
	  	final int MAX_PORT = 56200;
		if(uPort < MIN_PORT || uPort > MAX_PORT)
	  	{
	  		uPort = anyPort;
	  	}
		
		// The local hostname may not be the publicly visible hostname
		s_host = System.getProperty("java.rmi.server.hostname");
		try {
			if (null == s_host || s_host.length() == 0)
				s_host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException x) {
			s_logger.severe("Could not get host address(es). Cannot add URLs to codebase.");
			throw x;
		}

		CodebaseServer server = null;
		try {
			server = new CodebaseServer(new DigestFileToUrlStrategy("SHA1"),
					files);
			server.start(port, 0);
			try {
				s_port = server.getPort(); // Get actual port
				s_logger.info("Started HTTP class server on " + s_host + ":"
						+ s_port + " for codebase directory "
						+ codebaseDir.getAbsolutePath() + ".");
				
				//we should write this port out to a file so if it is available if the service restarts
				try {
					File portFile = JiniConfigUtility.getInstanceJiniConfigFile("codebase.port");
					FileOutputStream fos = new FileOutputStream(portFile);
					DataOutputStream dos = new DataOutputStream(fos);
					dos.writeInt(s_port);
					dos.close();
					fos.close();
				}
				catch(Throwable t) {
					s_logger.warning("Could not write codebase port to file");
				}
				
				//
				// Set codebase URL
				m_embeddedCodebaseUrl = "http://" + s_host + ":" + s_port;
				s_logger.info("Setting annotation string to "
						+ m_embeddedCodebaseUrl);
				String path = createUrlPathFromDir(s_host, s_port, codebaseDir);

				appendUrlPathToCodebase(path);
				
			} catch (Exception e) {
				server.stop();
				throw new ConfigurationException(
						"Unexpected exception after starting class server.", e);
			}
		} catch (Throwable t) {
			if (null != server)
				server.stop();
			throw new ConfigurationException(
					"Unexpected exception after starting class server.", t);
		}
		
		TFTP tftpServer = new TFTP();
		try
		{
			tftpServer.open(uPort);
			s_uploadPort = uPort;
			
			//save the upload port so we can use the same port on next startup
			try
			{
				File portFile = JiniConfigUtility.getInstanceJiniConfigFile("upload.port");
				FileOutputStream fos = new FileOutputStream(portFile);
				DataOutputStream dos = new DataOutputStream(fos);
				dos.writeInt(s_uploadPort);
				dos.close();
				fos.close();
			}
			catch(Throwable t)
			{
				s_logger.warning("Could not write upload port to file");
			}
			
			final TFTP fServer = tftpServer;
			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					while(true)
					{
						TFTPPacket packet = null;
						try
						{
							packet = fServer.receive();		
							switch(packet.getType())
							{
								case TFTPPacket.READ_REQUEST:
									//not supported - ignore packet
									s_logger.warning("Recieved unsupported read request.");
									break;
								case TFTPPacket.WRITE_REQUEST:
									TFTPWriteRequestPacket writePacket = (TFTPWriteRequestPacket)packet;
									s_logger.finer("Write request for file " + writePacket.getFilename() + " from " + writePacket.getAddress() + " " + writePacket.getPort());
									receiveFile(writePacket.getFilename(), 
										        writePacket.getAddress(),
										        writePacket.getPort());
									break;
								case TFTPPacket.DATA:
								case TFTPPacket.ACKNOWLEDGEMENT:
								case TFTPPacket.ERROR:
								default:
									s_logger.warning("Recieved invalid request.  Ignoring");
									break;
							}
							
						}
						catch(Exception e)
						{
							continue;
						}
						
					}
				}
				
				private void receiveFile(String filename, InetAddress addr, int port)
				{
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try
					{
						boolean lastAck = false;
						int blockNum = 0;
						TFTPAckPacket ackPack = new TFTPAckPacket(addr, port, blockNum);
						fServer.send(ackPack);
						while(!lastAck)
						{
							TFTPPacket pack  = fServer.receive();
							if(!addr.equals(pack.getAddress()) || pack.getPort() != port)
							{
								continue;
							}
							if(pack.getType() == TFTPPacket.DATA
									&& ((TFTPDataPacket)pack).getBlockNumber() != ((blockNum + 1) & 0xFFFF))
							{
								fServer.send(ackPack);
								continue;
							}
							blockNum++;
							ackPack.setBlockNumber(blockNum);
							fServer.send(ackPack);
							
							if(pack.getType() != TFTPPacket.DATA)
							{
								s_logger.warning("Recieved non-data packet during file transfer.");
								return;
							}
							
							TFTPDataPacket dPack = (TFTPDataPacket)pack;
							if(dPack.getDataLength() < 1)
							{
								break;
							}
							
							out.write(dPack.getData(), dPack.getDataOffset(), dPack.getDataLength());
							
							if(dPack.getDataLength() < TFTPDataPacket.MAX_DATA_LENGTH)
							{
								lastAck = true;
							}
						}
						// only the plain file name is used so uploads stay inside the codebase directory
						File f = new File(m_serveCodebaseDir, new File(filename).getName());
						FileOutputStream fileOut = new FileOutputStream(f);
						fileOut.write(out.toByteArray());
						out.reset();
						fileOut.close();
						s_logger.finer("Done writing file " + f);
					}
					catch(Exception e)
					{
						s_logger.warning("Exception in receiving file: " + e.getMessage());
					}
				}
			};
			t.setDaemon(true);
			t.start();
			
			s_logger.config("Started TFTP server on port "+ s_uploadPort);
		}
		catch (SocketException ex)
		{
			s_logger.warning("Could not open jar upload port.  Correct service jars may not be in place");
		}
	}

	private static void verifyRemoteClassLoaderSpi()
			throws ConfigurationException {
		if (!RemoteClassLoaderSpi.isInstalled()
				&& !NonPreferredRemoteClassLoaderSpi.isInstalled()) {
			String msg = "The embedded class server requires one of "
					+ "com.dratetro.workgroup.remoting.RemoteClassLoaderSpi"
					+ " or ...NonPreferredRemoteClassLoaderSpi"
					+ " installed. One method is to include the following "
					+ "on the command line: "
					+ "-Djava.rmi.server.RMIClassLoaderSpi="
					+ "com.dratetro.workgroup.remoting.RemoteClassLoaderSpi";

			s_logger.severe(msg);
			throw new ConfigurationException(msg);
		}
	}

	private String createUrlPathFromDir(String host, int port,
			File codebaseDir) {
		// Set up base URL
		String urlBase = "http://".concat(host).concat(":").concat(
				Integer.toString(port)).concat("/");

		String urlPath = "";
		File[] files = codebaseDir.listFiles();
		// For each JAR file, append a url to the path
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (!file.isFile() || !file.getName().endsWith(".jar"))
				continue;

			String url = urlBase + file.getName();
			urlPath += " " + url;
		}
		return urlPath;
	}
		
	public void appendUrlPathToCodebase(String urlPath) throws ConfigurationException {
		// Capture the existing codebase
		String p = "java.rmi.server.codebase";
		String c = System.getProperty(p);

		if (null == urlPath || 0 == urlPath.trim().length())
			return;

		String newpath = "";
		if (null != c) {
			c = c.trim();
			if (0 < c.length()) {
				newpath = c + " ";
			}
		}

		// Append the new path
		newpath = newpath.concat(urlPath);
		newpath = newpath.trim();

		// Set the modified codebase
		System.setProperty(p, newpath);

		// Load the Class Annotation String from the new property
		if (RemoteClassLoaderSpi.isInstalled()) {
			RemoteClassLoaderSpi.loadCodebaseFromProperty();
		} else {
			NonPreferredRemoteClassLoaderSpi.loadCodebaseFromProperty();
		}

		// Confirm the codebase is as modified
		String annotation = RMIClassLoader.getClassAnnotation(getClass());
		s_logger.info("Modified codebase annotation property." + NL
				+ "Old path      : " + c + NL + "Appended path : " + urlPath
				+ NL + "New annotation: " + annotation);

		if (!annotation.equals(newpath)) {
			// Incomplete appending
			String msg = "Unexpected failure to modify codebase annotation.";
			s_logger.severe(msg);
			throw new ConfigurationException(msg);
		}

	}

	/** 
	 * Gets the host this class is serving its codebase.
	 * The host may be set through the java.rmi.server.hostname system property.
	 * 
	 * Be sure to call {@link #install()} before using this method.
	 * The behavior of this class when not initialized as not been specified.
	 * @return The host name defaults to java.net.InetAddress#getLocalHost().getHostName() 
	 */
	public static String getHost() {
		return s_host;
	}
	/**
	 * Gets the port of the host for this class's codebase.
	 * The port is read from the saved codebase.port file of the instance
	 * Jini configuration, if present.
	 * 
	 * Be sure to call {@link #install()} before using this method.
	 * The behavior of this class when not initialized as not been specified.
	 * @return The port of the embedded HTTP server.
	 */
	public static int getPort() {
		return s_port;
	}
	
	/**
	 * Gets the port on which the service will listen for uploads of jar files
	 * 
	 * Be sure to call {@link #install()} before using this method.
	 * The behavior of this class when not initialized as not been specified.
	 * @return The upload port of the embedded TFTP server.
	 */
	public static int getUploadPort() {
		return s_uploadPort;
	}
	
	public String getServedCodebaseUrl() {
		return m_embeddedCodebaseUrl;
	}
}
