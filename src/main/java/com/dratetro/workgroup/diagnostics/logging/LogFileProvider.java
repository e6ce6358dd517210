/*
 * Publishes a remote service that lets a client list the .alf files in the log directory and have
 * them streamed to a TCP address the client supplies, over a new connection for each request.
 * createInstance builds and registers one instance, advertised under a Name entry and the local
 * host name. sendLogFile copies one file as raw bytes on a background thread. sendLogFileRange
 * picks the files whose time span overlaps a date range and sends them on the calling thread, with
 * a serialized header before each file. A file is read only while an AvidLogFile shared lock is
 * held, and the socket, input stream and lock are closed in finally blocks.
 */
package com.dratetro.workgroup.diagnostics.logging;

import com.dratetro.workgroup.remoting.AbstractServiceImpl;
import com.dratetro.workgroup.remoting.IServiceRegistrant;
import com.dratetro.workgroup.remoting.ServiceConfigurationParameters;
import com.dratetro.workgroup.remoting.entry.HostName;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.config.ConfigurationException;
import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Name;

public class LogFileProvider
	extends AbstractServiceImpl
	implements ILogFileProvider
{
	private static final Logger s_logger = Logger.getLogger(LogFileProvider.class.getPackage().getName());

	/**
	 * Set once by createInstance and guarded by the class lock that both synchronized static
	 * methods take.
	 */
	private static LogFileProvider s_theInstance;

	/**
	 * Handles one single-file request. Constructing it is enough: the constructor starts the copy
	 * on its own thread, and the caller keeps no reference.
	 */
	private class LogFileTransferManager
	{
		private String m_strName;
		private InetSocketAddress m_isaDest;

		private LogFileTransferManager(String strName, InetSocketAddress isaDest)
		{
			m_strName = strName;
			m_isaDest = isaDest;
			start();
		}

		private void start()
		{
			Thread thdTransfer = new Thread (new Runnable ()
			{
				public void run()
				{
					sendFile();
				}
			});
			// getClass here runs outside the anonymous Runnable, so the thread takes the name of
			// the inner manager class.
			thdTransfer.setName(getClass().getName());
			thdTransfer.start();
		}

		/**
		 * Sends the file raw with no header, so the receiver finds its end only when the socket
		 * closes. If the shared lock cannot be taken, the file is skipped with a warning and no
		 * connection is opened. I/O errors are logged rather than thrown, because nothing on this
		 * thread could receive them.
		 */
		private void sendFile()
		{
			InputStream isFile = null;
			OutputStream osDest = null;
			Socket sockDest = null;
			AvidLogFile.ILock lockLog = null;
			try
			{
				// Only the bare file name is used so the request stays inside the log directory
				File fileLog = new File(AvidLogManager.getLogDir(),new File(m_strName).getName());
				lockLog = AvidLogFile.getSharedLock(fileLog);
				if (null != lockLog)
				{
					s_logger.log(Level.INFO,"Beginning transfer of file: {0}",fileLog);
					isFile = new FileInputStream(fileLog);
					sockDest = new Socket (m_isaDest.getAddress().getHostAddress(),m_isaDest.getPort());
					osDest = sockDest.getOutputStream();
					byte abBuffer[] = new byte[2048];

					while (isFile.available() > 0)
					{
						int nReadCount = isFile.read(abBuffer);
						osDest.write(abBuffer,0,nReadCount);
					}
					s_logger.log(Level.INFO,"Completed transfer of file: {0}",fileLog);
				}
				else
				{
					s_logger.log(Level.WARNING,"An error occurred transferring the file");
				}
			}
			catch (IOException ioe)
			{
				s_logger.log(Level.WARNING,"An error occurred transfering the file",ioe);
			}
			finally
			{
				// Each helper checks for null, so a failure at any earlier step still releases
				// whatever had been opened.
				close (isFile);
				close (osDest);
				close (sockDest);
				release (lockLog);
			}
		}
	}

	private LogFileProvider()
		throws ConfigurationException
	{
		// getEntries returns null when the host lookup fails, and that null is passed on as the
		// service's entries.
		super(new ServiceConfigurationParameters(LogFileProvider.class.getName(),getEntries(),1L));
	}

	/**
	 * A second call finds the instance already set and does nothing, so construction and
	 * registration happen at most once.
	 */
	static synchronized void createInstance()
		throws ConfigurationException, IServiceRegistrant.RegistrationException
	{
		if (null == s_theInstance)
		{
			s_theInstance = new LogFileProvider();
			s_theInstance.register();
		}
	}

	static synchronized void destroyInstance()
	{
		if (null != s_theInstance)
		{
			s_theInstance.unregister();
		}
	}

	private static Entry[] getEntries()
	{
		Entry[] entries = null;
		try
		{
			// Lookup attributes are the simple interface name plus this host's name.
			entries = new Entry[] { new Name(getInterfaceName()), HostName.getLocalHostName() };
		}
		catch (UnknownHostException uhe)
		{
			s_logger.log(Level.WARNING,"Could not determine local host",uhe);
		}
		return entries;
	}

	private static String getInterfaceName()
	{
		String strClassName = ILogFileProvider.class.getName();
		// Strips the package, so com.dratetro.workgroup.diagnostics.logging.ILogFileProvider
		// becomes ILogFileProvider.
		return (strClassName.substring (strClassName.lastIndexOf ('.')+1));
	}

	/**
	 * The close and release helpers accept null and swallow IOException, so one failing cleanup
	 * step does not stop the steps after it.
	 */
	private void close (Socket socket)
	{
		if (null != socket)
			try {socket.close();} catch (IOException ioe) { }
	}

	private void close (InputStream inputStream)
	{
		if (null != inputStream)
			try {inputStream.close();} catch (IOException ioe) { }
	}

	private void close (OutputStream outputStream)
	{
		if (null != outputStream)
			try {outputStream.close();} catch (IOException ioe) { }
	}

	private void release (AvidLogFile.ILock lockLog)
	{
		if (null != lockLog)
			lockLog.release();
	}

	/**
	 * Returns one row per file whose name ends in .alf. Column 0 holds the bare name and column 1
	 * the last-modified Date.
	 */
	public Object[][] getLogFileList()
								throws RemoteException, IOException
	{
		File fileLogDir = new File (AvidLogManager.getLogDir());
		File[] afileLogs = fileLogDir.listFiles (new FilenameFilter ()
		{
			public boolean accept (File fileDir, String strName)
			{
				return (strName.endsWith(".alf"));
			}
		});

		Object aobjLogFileInfo[][] = new Object[afileLogs.length][2];

		for (int nFileIdx = 0; nFileIdx < afileLogs.length; nFileIdx++)
		{
			aobjLogFileInfo[nFileIdx][0] = afileLogs[nFileIdx].getName();
			aobjLogFileInfo[nFileIdx][1] = new Date(afileLogs[nFileIdx].lastModified());
		}

		return aobjLogFileInfo;
	}

	public void sendLogFileRange(Date dateStart, Date dateEnd, InetSocketAddress listenerAddr)
								throws RemoteException, IOException
	{
		s_logger.log(Level.INFO, "Log range (start={0}, end={1}) requested nicely from {2} ", new Object[]{dateStart, dateEnd, listenerAddr});
		// Flushed first so that entries the loggers still hold in buffers reach disk before file
		// lengths are read below.
		AvidLogManager.flushLogs();

		FileInputStream fisLogFile = null;
		OutputStream osDest = null;
		Socket sockDest = null;
		AvidLogFile.ILock lockLog = null;
		try
		{
			File fileLogDir = new File(AvidLogManager.getLogDir());
			File[] afileLogs = AvidLogFile.listFiles(fileLogDir);

			// Filter logfiles
			Map<Long, File> filteredMap = new TreeMap<Long, File>();
			for (File file : afileLogs)
			{
				Date date = AvidLogFile.getFilenameDate(file.getName());

				if (date != null)
				{
					// Only names that yield a start date are kept. The TreeMap keys files by that
					// time, so the keys come out oldest first.
					filteredMap.put(date.getTime(), file);
				}
			}

			List<File> listFilesInRange = new ArrayList<File>();

			long lTimeStartMillis = dateStart.getTime();
			long lTimeEndMillis = dateEnd.getTime();

			Long[] keyArray = filteredMap.keySet().toArray(new Long[0]);
			for (int i=0; i<keyArray.length; i++)
			{
				// Each file is treated as spanning from its own start to the next file's start.
				// Example: files start at 10, 20 and 30, and the range is 15 to 25. File 10 is
				// kept because the next start, 20, is not before 15. File 20 is kept because 30 is
				// not before 15. File 30 ends the loop because it starts after 25.
				Long fileStart =

				keyArray[i];
				if (fileStart > lTimeEndMillis)
				{
					// If the file starts after the end, then it's definitely outside the range
					break;
				}

				// Stays null for the newest file, which is then kept whenever it starts no later
				// than the range end.
				Long fileEnd = null;

				// Using the next file's start time as a close approximation for this file's end time
				if (i+1 < keyArray.length)
				{
					// Since the keys are in ascending time order,
					// the next file in the list has a higher start time
					fileEnd = keyArray[i+1];
				}

				// Files are named after the time that they start
				// So we check whether the start time is within the range, or the end time
				boolean wantFile = fileEnd == null // have reached the end of the list and there's nothing left to check
						|| fileEnd >= lTimeStartMillis;	// file ends in range

				if (wantFile)
				{
					File logFile = filteredMap.get(fileStart);
					listFilesInRange.add(logFile);
				}
			}

			// The choice pattern picks the suffix: 0 gives files, 1 gives file, and 2 or more give
			// files.
			s_logger.log(Level.INFO, "Beginning transfer of {0} file{0,choice,0#s|1#|2#s}", listFilesInRange.size());

			// The connection opens after selection, so a request that matches nothing still
			// receives a summary announcing zero files.
			sockDest = new Socket (listenerAddr.getAddress().getHostAddress(),listenerAddr.getPort());
			osDest = sockDest.getOutputStream();
			BufferedOutputStream bosDest = new BufferedOutputStream(osDest);
			ObjectOutputStream oosDest = new ObjectOutputStream(bosDest);

			// Wire format: one FileTransferSummaryInfo holding the file count, then for each file
			// a FileTransferInfo header followed by exactly the announced number of raw bytes.
			// Those bytes are written to the buffered stream beneath the object stream.
			oosDest.writeObject(new FileTransferSummaryInfo(listFilesInRange.size()));
			// Flushing the object stream before any raw write to bosDest puts its buffered data
			// ahead of the file bytes.
			oosDest.flush();

			byte abBuffer[] = new byte[2048];
			for (Iterator<File> itrFiles = listFilesInRange.iterator(); itrFiles.hasNext(); )
			{
				File fileLog = itrFiles.next();
				s_logger.fine("Beginning transfer of file: " + fileLog);
				long lFileLength = 0;
				// A file that cannot be locked or opened is still announced, with length 0 and no
				// bytes, so the number of headers matches the summary count.
				lockLog = AvidLogFile.getSharedLock(fileLog);
				int nByte = 0;
				if (null != lockLog)
				{
					nByte = -1;
					try
					{
						fisLogFile = new FileInputStream(fileLog);
						// One byte is read before the length is recorded, so a file that cannot be
						// opened or read falls into the catch and stays at length 0. That byte is
						// sent first below.
						nByte = fisLogFile.read();
						lFileLength = fileLog.length();
					}
					catch (IOException ioe)
					{
						s_logger.fine(fileLog + " cannot be opened - transferring with length of 0");
					}
				}
				else
				{
					s_logger.fine(fileLog + " cannot be locked - transferring with length of 0");
				}
				
				oosDest.writeObject(new FileTransferInfo(fileLog.getName(),lFileLength,fileLog.lastModified()));
				oosDest.flush();

				// Skipped when the file was not opened or is empty, which matches a header that
				// announced 0.
				if ((null != fisLogFile) && (lFileLength > 0))
				{
					bosDest.write (nByte);
					long lTotalReadCount = 1;

					while (lTotalReadCount < lFileLength)
					{
						// Reads stop at the announced length, so bytes appended after length() was
						// sampled are not sent. Example: for length 5000, the first byte is sent,
						// then reads of 2048, 2048 and 903.
						int nReadCount = fisLogFile.read(abBuffer,0,(int)Math.min(abBuffer.length,lFileLength - lTotalReadCount));
						// A file shorter than its header cannot be framed correctly, so the whole
						// transfer is aborted.
						if (nReadCount < 0)
							throw new IOException("File shorter than announced length: " + fileLog);
						bosDest.write(abBuffer,0,nReadCount);
						lTotalReadCount += nReadCount;
					}
				}

				close (fisLogFile);
				// Nulled after each file so the finally block does not close or release them a
				// second time.
				fisLogFile = null;
				release (lockLog);
				lockLog = null;
				s_logger.fine("Completed transfer of file: " + fileLog);
			}
			// Needed because the finally block closes only the raw socket stream, and bytes still
			// held in this buffer would otherwise not be sent.
			bosDest.flush();
			s_logger.log(Level.INFO, "Completed transfer of {0} file{0,choice,0#s|1#|2#s}", listFilesInRange.size());
		}
		catch (IOException ioe)
		{
			// Any failure ends the whole transfer and is logged rather than thrown to the remote
			// caller.
			s_logger.log(Level.WARNING,"An error occurred transferring the file",ioe);
		}
		finally
		{
			close (fisLogFile);
			close (osDest);
			close (sockDest);
			release (lockLog);
		}
	}

	public void sendLogFile (String strName, InetSocketAddress listenerAddr)
								throws RemoteException, IOException
	{
		s_logger.log(Level.INFO,"Log file {0} requested from {1}",new Object[]{strName,listenerAddr});
		// Returns at once, and the copy runs on the manager's own thread, so the caller never sees
		// transfer errors.
		new LogFileTransferManager(strName,listenerAddr);
	}
}
