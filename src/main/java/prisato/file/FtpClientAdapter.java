/*
 * Defines the FTP client operations that file hosts, files and scanners call, and leaves the
 * protocol work (connect, login, listing, transfer, delete, rename) to subclasses. It also
 * implements the shared helpers: logging that does nothing until a logger is set, a debug logger
 * created on demand, path building, permission-string checks, and turning a path into an FtpFile.
 * The change-directory flag is passed in the constructor. FtpFile.exists reads that flag directly,
 * while other callers pass the host's own mode per call.
 */
package prisato.file;

import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FtpHost;
import flux.logging.Level;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.dev.file.FileSystemDev;
import prisato.ftp.FtpDebugLogger;
import prisato.util.RegularExpressionEvaluator;
import prisato.variables.file.Ftp_Host;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.List;
import java.util.Set;

public abstract class FtpClientAdapter {
	/**
	 * Stays null until setLogger is called with a non-null logger; the log helpers below check for
	 * null, so logging is skipped until then.
	 */
	protected Logger log;
	private FtpDebugLogger debuger;
	/**
	 * Set once by the constructor; FtpFile.exists reads it directly instead of the host's setting.
	 */
	protected boolean issueCDCommands;
	
	/**
	 * An immutable holder for a directory, a file name and a level count; it is a non-static inner
	 * class, so it can only be created through an adapter instance.
	 */
	public class FileVariable {
		private String directory;
		private String file;
		private int levels;
		
		public String getDirectory() {
			return directory;
		}
		public String getFile() {
			return file;
		}
		public int getLevels() {
			return levels;
		}
		
		public FileVariable(String directory, String file, int levels) {
			super();
			this.directory = directory;
			this.file = file;
			this.levels = levels;
		}
	}
	
	public abstract boolean changeWorkingDirectory(String dir) throws FileActionException;
	
	protected abstract void connect (String host, int port, RuntimeConfigurationNode configuration) throws SocketException, FileActionException;
	
	public abstract void connectAndLogin (String host, int port, String user, String password, RuntimeConfigurationNode configuration, Logger log) throws FileActionException;
	
	public abstract boolean delete (String path, boolean isFile, boolean issueCdCommands) throws FileActionException;
	
	public abstract void disconnect() throws FileActionException;
	
	public abstract boolean fileExists (String path, boolean issueCDCommands);
	
	public abstract List listAllSubDirectories (RegularExpressionEvaluator regexEva,FileSystemDev host,String startDir) throws FileActionException ;;
	
	public abstract List listDirectSubDirectories (RegularExpressionEvaluator regexEva,FileSystemDev host,String startDir) throws FileActionException ;;
	
	public abstract List listCurrentDirectory (RegularExpressionEvaluator regexEva,String directoryPath,FileSystemDev host) throws FileActionException ;;
	
	protected abstract void setCurrentDirectoryUp(int levels) throws FileActionException;
	
	/**
	 * Creates the debug logger on first use, and again whenever the current one reports it is
	 * finished, so callers always get a logger that is still running.
	 */
	protected FtpDebugLogger getDebuger(){
		if (debuger == null || debuger.isFinished()){
			debuger = makeDebuger();
		}
		return debuger;
	}
	
	/**
	 * Creates a new debug logger and points the client's debug stream at it.
	 */
	private final FtpDebugLogger makeDebuger(){
		// The logger is built with whatever log is set at this moment, so setLogger should be
		// called before the first getDebuger call.
		FtpDebugLogger ftpDebugger = new FtpDebugLogger(log);
		setDebugStream(ftpDebugger.getFtpDebugStream());
		return ftpDebugger;
	}
	
	protected abstract void setDebugStream(java.io.PrintStream debugStream);
	
	/**
	 * Takes off the trailing additionalPath from originalPath and appends it again, with a
	 * trailing separator added when it names a directory. For example, originalPath
	 * "/a/b/file.txt" and additionalPath "file.txt" give lastIndexOf 5, so newPath becomes "/a/b/"
	 * and the result is "/a/b/file.txt".
	 */
	protected String generatePath(String originalPath, String additionalPath, boolean isDirectory, FileSystemDev host) throws FileActionException{
		String newPath = originalPath;
		log("Path = " + newPath);
		if (!FileCriteriaHelper.isEndedWithSlash(originalPath)){
			// If additionalPath does not occur, index is -1 and originalPath is kept whole; if the
			// path starts with it (index 0), the prefix becomes empty.
			int index = originalPath.lastIndexOf(additionalPath);
			if (index > 0){
				newPath = originalPath.substring(0,index);
			} else if (index == 0){
				newPath = "";
			}
		}
		log("Path = " + newPath);
				
		if (isDirectory){
			String dir = newPath + FileCriteriaHelper.appendSlash(additionalPath,host.getSeparator());
			log("Generated path = " + dir);
			return dir;
		} else{
			return newPath + additionalPath;
		}
	}
	
	protected void log(String message){
		if (log != null){
			log.fine(message);
		}
	}
	
	protected void log(String message, Throwable e, Level logLevel){
		if (log != null){
			log.log(logLevel,message,e);
		}
	}
	
	public abstract FtpFile getSingleFtpFile(String dir, FileSystemDev host, boolean issueCDCommands) throws FileActionException;
	
	public abstract FtpFile[] listFiles(FileSystemDev host, String dir, boolean isDirectory) throws FileActionException;
	
	protected abstract FtpFile getDirectoryAsFtpFile(String dir, FileSystemDev host);
	
	public abstract boolean isConnected();
	
	public abstract void listFilesRecursively(List files, boolean isDirectory, RegularExpressionEvaluator eva) throws FileActionException;
	
	protected void logWarning(String message){
		if (log != null){
			log.warning(message);
		}
	}
	
	protected abstract boolean login(String username, String password) throws FileActionException;
	
	public abstract boolean makeDirectory(String pathname) throws FileActionException;
	
	public FtpFile materializeWithPath(FileSystemDev host, String path) throws FileActionException{
		// A null path or the host's default base directory gives a directory FtpFile built
		// locally, with no server call; host must be both an FtpHost and an Ftp_Host or the casts
		// throw.
		if (path == null || path.equals(host.getDefaultBaseDirectory())){
			FtpFile newFtpFile = new FtpFile(host.getDefaultBaseDirectory());
			newFtpFile.setHost((FtpHost)host);
			newFtpFile.setIsDir(true);
			return newFtpFile;
		} else{
			// Any other path goes to the subclass lookup, using the host's own change-directory
			// mode and not this adapter's field.
			return getSingleFtpFile(path,host,((Ftp_Host)host).isIssueCdCommandsMode());
		}
	}
	
	/**
	 * Returns true if theType appears in any of the three rwx triads, checked in the order others,
	 * owner, group. theString must have at least nine characters or substring throws. For example,
	 * 'w' in "rwxr-x---" misses "---" but matches "rwx".
	 */
	protected boolean permissionsAnalyzer (char theType, String theString){
		if (theString != null){
			String strOthers = theString.substring(6,9);
			if (strOthers.indexOf(theType) > -1) return true;
			
			String strOwner = theString.substring(0,3);
			if (strOwner.indexOf(theType) > -1) return true;
			
			String strGroup = theString.substring(3,6);
			if (strGroup.indexOf(theType) > -1) return true;
		}
		return false;
	}
	
	public abstract String printWorkingDirectory() throws FileActionException;
	
	public abstract boolean rename(String from, String to);
	
	public abstract InputStream retrieveInputStream(String path, boolean isDirectory, FlowContext context);
	
	public abstract OutputStream retrieveOutputStream(String path, boolean append);
	
	public abstract boolean sendNoOp() throws FileActionException;
	
	public abstract void setActiveMode();
	
	/**
	 * A null argument is ignored, so an existing logger cannot be cleared through this method.
	 */
	public void setLogger(Logger log){
		if (log != null){
			this.log = log;
		}
	}
	
	public abstract void setPassiveMode();
	
	public abstract boolean storeFile(String dir, InputStream input, boolean isBinary) throws FileActionException;
	
	public abstract Set listMatchingDirectories(String subpath, FileSystemDev host, String token);
	
	public abstract Set listAllFilesAndDirectories(String token, String path, FileSystemDev host) throws FileActionException;
	
	public abstract Set listDirectories(String path, FileSystemDev host);
	
	protected FtpClientAdapter (boolean issueCDCommand){
		issueCDCommands = issueCDCommand;
	}
	
}
