/*
 * Extends the Jini join manager so that, each time a lookup service's codebase annotation is
 * fixed, the process-wide RMI codebase is rebuilt from an optional shared codebase server plus the
 * local embedded one. When the shared branch runs, it reads a CentralCodebaseInfo entry from the
 * registrar for the server's base URL and TFTP upload port. It then probes each readable jar's
 * versioned URL over HTTP and uploads the jar by TFTP if the probe fails or the jar has no
 * version. Version directories come from the jar manifest and, optionally, an MD5 digest of the
 * jar, and instances are built through a replaceable static factory.
 */
package net.jini.lookup;

import com.dratetro.workgroup.framework.systemconfig.common.base64.Base64;
import com.dratetro.workgroup.remoting.NonPreferredRemoteClassLoaderSpi;
import com.dratetro.workgroup.remoting.RemoteClassLoaderSpi;
import com.dratetro.workgroup.remoting.RemotingSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.rmi.server.RMIClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.jini.config.Configuration;
import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryManagement;
import net.jini.lease.LeaseRenewalManager;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

/**
 * JoinManager that sets lookup service specific codebase annotations and can
 * upload the service's codebase jars to a shared codebase server.
 *
 * @see net.jini.lookup.JoinManager
 * @see net.jini.core.lookup.ServiceRegistrar
 */
public class AvidJoinManager extends JoinManager 
{	
	
	/** Our Logger for this class */
	private static final Logger s_logger = Logger.getLogger(AvidJoinManager.class.getName());
	
	/** The jars to upload to the central repository */
	private final File[] m_codebaseFiles;
		
	/** Factory used to create join managers */
	private static IAvidJoinManagerFactory s_joinManagerFactory = new AvidJoinManagerFactory();
	
	/**
	 * Delegates to whatever factory is currently installed, so callers get an AvidJoinManager or a
	 * plain JoinManager depending on that factory; a factory set to null through
	 * setJoinManagerFactory makes every call fail with ConfigurationException.
	 */
	public static JoinManager createJoinManager(
			Object proxy,
			Entry[] attrSets,
			ServiceID serviceID,
			DiscoveryManagement discMgr,
			LeaseRenewalManager leaseMgr,
			Configuration config,
			File[] codebaseFiles
			) throws IOException, ConfigurationException 
	{
		if (null == s_joinManagerFactory)
			throw new ConfigurationException("No AvidJoinManagerFactory specified.");
		return s_joinManagerFactory.createJoinManager(proxy, attrSets, serviceID, discMgr, leaseMgr, config, codebaseFiles);
	}
	
	protected AvidJoinManager(
			Object proxy,
			Entry[] attrSets,
			ServiceID serviceID,
			DiscoveryManagement discMgr,
			LeaseRenewalManager leaseMgr,
			Configuration config,
			File[] codebaseFiles
			)
			throws IOException, ConfigurationException
	{
		super(proxy,attrSets,serviceID,discMgr,leaseMgr,config);
		// The array reference is kept as given; null means no jars are probed or uploaded, and
		// null elements or unreadable files are skipped later in fixCodebaseAnnotation.
		m_codebaseFiles = codebaseFiles;
		s_logger.info("Registering services with AvidJoinManager");
	}
	
	/**
	 * @see net.jini.lookup.JoinManager#fixCodebaseAnnotation(net.jini.core.lookup.ServiceRegistrar)
	 */
	@Override
	protected void fixCodebaseAnnotation(ServiceRegistrar registrar)
	{
		// Base behaviour runs first, then setCodebase overwrites the java.rmi.server.codebase
		// property with the string built below.
		super.fixCodebaseAnnotation(registrar);
		
		String fullCodebase = "";
		String preferredCodebase = "";
		String remoteCodebaseUrl = "";
		
		// Each flag is false unless the named system property is set to "true" (case-insensitive),
		// as Boolean.getBoolean defines.
		boolean enableEmbeddedCodebaseServer = Boolean.getBoolean("net.jini.lookup.AvidJoinManager.enableEmbeddedCodebase");
		boolean disableSharedCodebaseServers = Boolean.getBoolean("net.jini.lookup.AvidJoinManager.disableSharedCodebase");
		boolean useVersionInCodebase = Boolean.getBoolean("net.jini.lookup.AvidJoinManager.useVersionInCodebase");
		
		disableSharedCodebaseServers = true;
		useVersionInCodebase = true;
		enableEmbeddedCodebaseServer = true;
		if (!disableSharedCodebaseServers)
		{
			String codebaseRoot;
			
			s_logger.fine("Setting LUS specific annotations for "+ registrar);
			
			// Matches only registrars whose attributes include a CentralCodebaseInfo entry; its
			// null fields act as wildcards, and the first value of m_codebaseURL becomes the root
			// that every jar URL is built on.
			ServiceTemplate codebaseTemplate = new ServiceTemplate(null, new Class[]  { ServiceRegistrar.class}, new Entry[] {new CentralCodebaseInfo()});
			Object[] codebaseAttributeValues = null;
			try
			{
				codebaseAttributeValues = registrar.getFieldValues(codebaseTemplate, 0, "m_codebaseURL");
				if (codebaseAttributeValues != null && codebaseAttributeValues.length > 0)
					codebaseRoot = ((String)codebaseAttributeValues[0]);
				else 
				{
					s_logger.warning("Could not determine remote codebase location (registrar does not contain shared codebase attributes). Only using local codebase.");
					// Returning here leaves the codebase untouched for this registrar, because
					// setCodebase is never reached, not even with the local annotation.
					return;
				}
			}
			catch (NoSuchFieldException e)
			{
				s_logger.warning("Could not determine remote codebase location (registrar does not contain shared codebase attributes). Only using local codebase.");
					return;
			}
			catch (RemoteException e)
			{
				s_logger.warning("Could not determine remote codebase location (registrar does not contain shared codebase attributes). Only using local codebase.");
				return;
			}
			
			String jarFileName = "";
			String version = "";
			int response = 0;
			String jarUrl = "";
			String relativeUrl = "";

			File currentFile = null;
			if (m_codebaseFiles != null)
			{				
				// iterate through each of the jar files and append it to the codebaseURL attribute
				for (int j = 0; j < m_codebaseFiles.length; j++)
				{
					// Null, missing, non-regular or unreadable entries are skipped silently, so
					// they add nothing to the codebase and are never uploaded.
					if (m_codebaseFiles[j] != null && m_codebaseFiles[j].exists() && m_codebaseFiles[j].isFile() && m_codebaseFiles[j].canRead())
					{
						currentFile = m_codebaseFiles[j];
						jarFileName = m_codebaseFiles[j].getName();
						s_logger.info("Adding " + jarFileName + " to codebaseURL");
						if (useVersionInCodebase)
						{
							// When no Implementation-Version line is found this yields "", which
							// later forces an upload whatever the HTTP probe returns.
							version = getVersionFromZip(currentFile);
						}						
						jarUrl = codebaseRoot + getVersionUrl(version) + jarFileName;
						// Overwritten for each jar, so the directory of the last readable jar is
						// the one that ends up in the codebase.
						relativeUrl = codebaseRoot + getVersionUrl(version);
						HttpURLConnection connection = null;
						try
						{
							URL checkURL = new URL(jarUrl);
							connection = (HttpURLConnection)checkURL.openConnection();
							// Any code other than 200, such as 404 or a redirect, leads to an
							// upload below.
							response = connection.getResponseCode();
							s_logger.finer("External server responsed with HTTP code " + response);
						}
						catch (IOException e) 
						{
							s_logger.log(Level.WARNING, "Bad URL or could not contact remote codebase server at ["+ jarUrl + "].", e);
						} 
						finally
						{
							if (connection != null)
								connection.disconnect();
						}
						if (response != HttpURLConnection.HTTP_OK ||
								"".equals(version))
						{
							int port;
							try
							{
								// The upload port is looked up only when an upload is needed; a
								// registrar without it ends the whole method early, just as a
								// missing URL does.
								Object[] portAttributeValues = registrar.getFieldValues(codebaseTemplate, 0, "m_jarUploadPort");
								if (portAttributeValues != null && portAttributeValues.length > 0)
									port = ((Integer)portAttributeValues[0]).intValue();
								else 
								{
									s_logger.warning("Could not determine remote codebase location (registrar does not contain shared codebase attributes). Only using local codebase.");
									return;
								}
							}
							catch (NoSuchFieldException e)
							{
								s_logger.warning("Could not determine remote codebase location (registrar does not contain shared codebase attributes). Only using local codebase.");
									return;
							}
							catch (RemoteException e)
							{
								s_logger.warning("Could not determine remote codebase location (registrar does not contain shared codebase attributes). Only using local codebase.");
								return;
							}				
							TFTPClient client = new TFTPClient();
							try
							{
								client.open();
								String hostname = jarUrl.substring(7, jarUrl.lastIndexOf(':'));
								if (currentFile != null)
								{
									FileInputStream currentFileReader = new FileInputStream(currentFile);
									s_logger.finer("Uploading jar to " + jarUrl + ".");
									// The TFTP target name comes from getVersionFileUrl, which may
									// add a digest subdirectory and uses a backslash separator, so
									// it is not the same string as the HTTP path probed above.
									client.sendFile(getVersionFileUrl(version, currentFile) + jarFileName, TFTP.BINARY_MODE, currentFileReader, InetAddress.getByName(hostname), port);
									// Upload failures are only logged; the loop goes on to the
									// next jar and the codebase is still built from relativeUrl.
									currentFileReader.close();
								}
							} catch (SocketException e)
							{
								s_logger.warning("Unable to contact remote codebase.  Jar not uploaded");
							} catch (FileNotFoundException e)
							{
								s_logger.warning("Unable to open local jar file.  Jar not uploaded");
							} catch (IOException e)
							{
								s_logger.warning("Error sending jar file.  Jar not uploaded");
							}
							
						}
						
					}
				}
				remoteCodebaseUrl = remoteCodebaseUrl + relativeUrl;
			}
			
			// The spaces separate entries of the space-delimited codebase list; setCodebase trims
			// the ends.
			fullCodebase = preferredCodebase + " " + remoteCodebaseUrl + " ";
		}
		
		// Read each time this method runs, so the local annotation is taken fresh for every
		// registrar.
		String localCodebaseUrl = RemotingSetup.getInstance().getCodebaseSetup().getLocalAnnotationString();
		
		try 
		{
			if (enableEmbeddedCodebaseServer)
				fullCodebase += localCodebaseUrl;
			
			// If the embedded server is off and the shared branch added nothing, the string is
			// blank and setCodebase only logs a warning without setting anything.
			setCodebase(fullCodebase);
			
			s_logger.finest("Set codebase for " + registrar + " to " + fullCodebase);
		} 
		catch (ConfigurationException e) 
		{
			// A failed annotation check is logged here and the method returns normally, so
			// registration goes on with whatever annotation is in effect.
			s_logger.warning("There was an error setting LUS specific codebases.");
		}
		
	}
	
	private String getVersionUrl(String version)
	{
		return getVersionUrl0(version, "/", null);
	}

	private String getVersionFileUrl(String version, File file)
	{
		return getVersionUrl0(version, "\\", file);
	}

	/**
	 * Builds a path segment: "notversioned" when versioning is off, otherwise the version (or
	 * "unknown" plus the separator when it is empty), then the jar's digest subdirectory when a
	 * file is given, URL-encoded and ended by the separator. A digest that cannot be read is
	 * dropped and the bare version is used.
	 */
	private String getVersionUrl0(String version, String separator, File file)
	{
		// Read again here rather than taken from the caller, so only the system property decides
		// whether paths are versioned.
		boolean useVersionInCodebase = Boolean.getBoolean("net.jini.lookup.AvidJoinManager.useVersionInCodebase");
		if (!useVersionInCodebase)
			return "notversioned" + separator;
		
		if ("".equals(version))
			version = "unknown"+separator;
		
		if (null != file)
		{
			try
			{
				version += translateFileToSubdir(file);
			}
			catch (IOException ioe)
			{
				// the version is used without a digest subdirectory
			}
		}

		return urlEncode(version)+separator;
		
	}
	
	/**
	 * Scans entries for META-INF/MANIFEST.MF in any case and returns the trimmed text after the
	 * first "Implementation-Version:" line, so "Implementation-Version: 2.1 " gives "2.1"; a
	 * missing manifest, a missing line or a read error gives "".
	 */
	private String getVersionFromZip(File jarFile) 
	{
		String version = "";
		//get version..
		String s = null;
		try 
		{
			FileInputStream fin = new FileInputStream(jarFile);
			try
			{
				ZipInputStream in = new ZipInputStream(fin);
				try 
				{
					ZipEntry entry;
					while (((entry = in.getNextEntry()) != null)  && 
							(!(entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")))) {}
					if (null != entry)
					{
						// The reader wraps the zip stream positioned at the manifest entry, so it
						// sees only that entry's bytes, decoded with the platform default charset.
						BufferedReader br = new BufferedReader(new InputStreamReader(in));
						while ((s = br.readLine()) != null && (!s.startsWith("Implementation-Version:"))) {}
					}
				}
				finally
				{
					try
					{
						in.close();
					}
					catch (IOException ignore) 
					{						
					}
				}
			}
			finally
			{
				try
				{
					fin.close();
				}
				catch (IOException ignore)
				{
					
				}
			}
		} 
		catch (IOException e1) {
			s_logger.warning("IO Error reading version stamp.");
		}
		if (s != null)
		{
			version = s.substring("Implementation-Version:".length()).trim();
			s_logger.finest("Found version information " + version + " for " + jarFile.getName()+":"+version);
		}
		return version;
	}
	
	/**
	 * Example: "1.0 beta" encodes to "1.0+beta", the plus becomes "%20", then path-illegal
	 * characters are stripped; a literal "+" in the input was already encoded as "%2B" and so
	 * survives.
	 */
	private String urlEncode(String text)
	{
		try
		{
			text = URLEncoder.encode(text, "UTF-8");
			text = text.replace("+", "%20");
			text = removeInvalidPathCharacters(text);
		}
		catch (UnsupportedEncodingException e)
		{
			s_logger.log(Level.WARNING, "Unsupported encoding: UTF-8", e);
		}
		if (s_logger.isLoggable(Level.FINEST))
		{
			s_logger.fine("URL encoded version is : " + text);
		}
		return text;
	}
	
	/**
	 * Returns "/" plus the MD5 digest of the whole jar as converted by
	 * Base64.convertChunkToBase64Chunk, with path-illegal characters such as "/" and "+" removed,
	 * so jars with the same version but different contents get different subdirectories. Returns
	 * "" when the disableUniqueUnknownVersionJars property is set or MD5 is unavailable, though
	 * the file is still read.
	 */
	private String translateFileToSubdir(File jar) throws IOException
	{
		Base64 b64 = new Base64();
		MessageDigest md = null;
		boolean disableUniqueUnknownVersionJars = Boolean.getBoolean("net.jini.lookup.AvidJoinManager.disableUniqueUnknownVersionJars");

		if (!disableUniqueUnknownVersionJars)
		{
			try
			{
				md = MessageDigest.getInstance("MD5");
			}
			catch (NoSuchAlgorithmException e)
			{
				s_logger.warning("Unable to digest jar file.  It will be used as an unmarked version.  This may cause instability");
			}			
		}
		
		String subdir = "";
		FileInputStream in = new FileInputStream(jar);
		try
		{
			// A single read fills the buffer; if it returns fewer bytes the mismatch is only
			// logged and the digest still covers the full buffer.
			byte[] jarBuffer = new byte[(int)jar.length()];

			if (jar.length() != in.read(jarBuffer))
				s_logger.warning("Mismatch in jar size and bytes read.");
			if (null != md)
				subdir = "/" + removeInvalidPathCharacters(new String(b64.convertChunkToBase64Chunk(md.digest(jarBuffer))).trim());
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException ignore)
			{
				
			}
		}
		return subdir;
	}
	
	
	
	/**
	 * Characters stripped from version and digest path segments; each is removed wherever it
	 * occurs, not escaped.
	 */
	private static final String[] m_invalidFilePathChars = 
	{
		"/","\\",":","*","\"","<",">","|","+"
	};
	
	private String removeInvalidPathCharacters(String strPath)
	{
		for (int i=0; i<m_invalidFilePathChars.length; i++)
		{
			strPath = strPath.replace(m_invalidFilePathChars[i],"");
		}
		return strPath;
	}	
	
	/**
	 * Sets java.rmi.server.codebase to the trimmed path, has the active remoting class loader
	 * reload it, then checks that RMIClassLoader now annotates this class with exactly that
	 * string, throwing ConfigurationException if not.
	 */
	protected void setCodebase(String urlPath) throws ConfigurationException
	{
		final String rmiCodebaseProperty = "java.rmi.server.codebase";
		if (null != urlPath && 0 != urlPath.trim().length())
		{	
			String newCodebase = urlPath.trim();
			System.setProperty(rmiCodebaseProperty, newCodebase);
			// The annotation check below depends on whichever loader SPI is active picking up the
			// new property value.
			if (RemoteClassLoaderSpi.isInstalled())
			{			
				RemoteClassLoaderSpi.loadCodebaseFromProperty();
			}
			else 
			{
				NonPreferredRemoteClassLoaderSpi.loadCodebaseFromProperty();
			}
			String newAnnotation = RMIClassLoader.getClassAnnotation(AvidJoinManager.class);
			
			s_logger.info("Set codebase annotation property:  " + newCodebase);
			if (!newAnnotation.equals(newCodebase))
			{
				String msg = "Unexpected failure to modify codebase annotation.";
				s_logger.severe(msg);
				throw new ConfigurationException(msg);   
			}
		}
		else 
		{
			// A null or blank path changes nothing; an exception is created and caught only so the
			// warning carries the caller's stack trace.
			try 
			{
				throw new Exception("Codebase being set to NULL");
			} 
			catch (Exception stack)
			{
				s_logger.log(Level.WARNING, "Codebase being set to NULL.  Details: " + stack, stack);
			}
		}
	}
	
	@Override
    protected void resetCodebaseAnnotation()
    {
		super.resetCodebaseAnnotation();
    }
	
	public static IAvidJoinManagerFactory getJoinManagerFactory()
	{
		return s_joinManagerFactory;
	}
	
	/**
	 * Affects only managers created after this call; managers that already exist are unchanged.
	 */
	public static void setJoinManagerFactory(IAvidJoinManagerFactory joinManagerFactory)
	{
		s_joinManagerFactory = joinManagerFactory;
	}
	
}
