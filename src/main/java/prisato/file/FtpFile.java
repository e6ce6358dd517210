/*
 * Represents one remote FTP entry as a HostFile by storing its path, flags, size and timestamps,
 * and passes each remote operation to the FTP client of its Ftp_Host. Existence checks, deletion,
 * listing, renaming and file creation call that client, and directory creation goes through the
 * host. Name and parent are worked out from the path string by splitting on the host separator.
 * The constructors leave the host null, so setHost must be called before any method that uses the
 * host.
 */
package prisato.file;

import flux.file.FileActionException;
import flux.file.FtpHost;
import flux.logging.Logger;

import prisato.dev.file.HostFile;
import prisato.variables.file.Ftp_Host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class FtpFile implements HostFile {
	private Ftp_Host host;
	private String 	path;
	private long 	lastModified;
	private long 	size;
	private boolean isDir;
	private boolean read;
	private boolean write;
	private Logger 	log;
	
	public FtpHost getHost(){
		return host;
	}
	
	public long getLastModified(){
		return lastModified;
	}
	
	public String getPath(){
		return path;
	}
	
	public boolean isRead(){
		return read;
	}

	public boolean isWrite(){
		return write;
	}

	public void setPath(String path){
		this.path = path;
	}
	
	public void setRead(boolean read){
		this.read = read;
	}
	
	public void setSize(long size){
		this.size = size;
	}
	
	public void setWrite(boolean write){
		this.write = write;
	}
	
	/**
	 * Returns false without any server call when the entry already exists. Otherwise it first
	 * creates missing parent directories, then uploads an empty stream (zero bytes, non-binary) to
	 * the path.
	 */
	public boolean createNewFile() throws FileActionException {
			if (!exists()){
				FtpFile parent = (FtpFile)getParentFile();
				if (parent != null && !parent.exists()){
					parent.mkdirs();
				}
				return host.getFtpClient().storeFile(path, new ByteArrayInputStream(new byte[0],0,0), false);
			} else{
				return false;
			}
	}

	public String getAbsolutePath() {
		// Directories get a trailing separator through appendSlash, and files keep their stored
		// path.
		if (isDir){
			return FileCriteriaHelper.appendSlash(path,host.getSeparator());
		} else{
			return path;
		}
	}

	public boolean delete() {
		try {
			// A FileActionException is turned into false, so callers cannot tell a failed delete
			// from an exception.
			return host.getFtpClient().delete(getAbsolutePath(),isFile(), host.isIssueCdCommandsMode());
		} catch (FileActionException e) {
			return false;
		}
	}

	public boolean isFile() {
		return !isDirectory();
	}

	public boolean isDirectory() {
		return isDir;

	}

	public boolean exists() {
		try {
			return host.getFtpClient().fileExists(path, host.getFtpClient().issueCDCommands);
		} catch (FileActionException e) {
			return false;
		}
		}

	public HostFile getCanonicalFile(){
		// Symbolic links are not resolved over FTP.
		return this;
	}

	public String getCanonicalPath() throws IOException {
		return getAbsolutePath();
	}

	public String getName() {
		// StringTokenizer treats every character of the separator as a delimiter and skips empty
		// tokens, so "/a/b/c.txt" with "/" gives "c.txt", and a path made only of separators gives
		// "".
		StringTokenizer st = new StringTokenizer(path, host.getSeparator());
		int count = st.countTokens();
		String result = "";
		for (int i = 0; i < count; i++){
			result = st.nextToken();
		}
		return result;
	}
	
	public HostFile getParentFile(){
		return host.makeFileObject(getParent());
	}
	
	public String getParent() {
		String absPath = getAbsolutePath();
		// The base directory has no parent, and the match ignores case.
		if (absPath.equalsIgnoreCase(host.getDefaultBaseDirectory())){
			return null;
		} else {
			StringTokenizer st = new StringTokenizer(absPath, host.getSeparator());
			int count = st.countTokens();
			StringBuffer sb = new StringBuffer();
			// Every token except the last is joined, each followed by the separator; the leading
			// separator is not rebuilt, so the file "/a/b/c.txt" gives "a/b/".
			for (int i = 0; i < count-1; i++){
				sb.append(st.nextToken());
			  sb.append(host.getSeparator());
			}
			return sb.toString();
		}
	}

	public HostFile getRootFile() {
		// Always "/", whatever the host separator is, and marked as a directory.
		FtpFile file = new FtpFile("/");
		file.setHost(host);
		file.setIsDir(true);
		return file;
	}

	public void setHost(FtpHost host) {
		this.host = (Ftp_Host)host;
	}
		
	public void setIsDir(boolean dir) {
		isDir = dir;
	}
		
	public boolean isAbsolute(){
		return path.startsWith(host.getSeparator());
	}

	public long lastModified() {
		return lastModified; 
	}
	
	public long length() {
		return size; 
	}
	
	public HostFile[] listFiles() {
		try {
			// Returns null, not an empty array, when listing throws.
			return host.getFtpClient().listFiles(host, path, host.isIssueCdCommandsMode());
		} catch (FileActionException e) {
			return null;
		}
	}
	
	public boolean mkdir() {
		return mkdir(getAbsolutePath());
	}

	private final boolean mkdir(String dir) {
		return host.createSingleDirectory(dir); 
	}

	public boolean mkdirs() {
		return host.createAsDirectory(getAbsolutePath());
	}
		
	/**
	 * Both paths are absolute forms, so a directory rename includes the trailing separator.
	 */
	public boolean rename(HostFile targetFile){
		try {
			return host.getFtpClient().rename(getAbsolutePath(), targetFile.getAbsolutePath());
		} catch (FileActionException e) {
			return false;
		}
	}	

	public void setIsFile(boolean file) {
		isDir = !file;
	}
	
	public boolean setLastModified(long time) {
			lastModified = time;
			return false;
	}
	
	public InputStream getInputStream() throws FileActionException {
		throw new UnsupportedOperationException("Retreiving an input stream from an FTP file is unsupported.");
	}
	
	public OutputStream getOutputStream() throws FileActionException {
		throw new UnsupportedOperationException("Retreiving an ouput stream from an FTP file is unsupported.");
	}
	
	public void updateLastModified(long time) {
		lastModified = time;
	}
	
	/**
	 * The host is ignored here; only the path and the directory flag are hashed.
	 */
	public int hashCode(){
		// Combines the path hash with the hash of the directory flag, then divides the sum by 127.
		return (path.hashCode() +  new Boolean(isDirectory()).hashCode()) / 127;
	}
	
	public boolean equals (Object object){
		// First make sure if this is even an FtpFile. 
		if (object == null || object.getClass().isInstance(this) == false) return false;
		FtpFile f = (FtpFile)object;
		// Equality depends only on the path string; the host and the directory flag are not
		// compared.
		return this.getPath().equals(f.getPath());
	}
	
	public String toString(){
		return getAbsolutePath();
	}
	
	public FtpFile(){
		super();
	}
	
  public FtpFile(String path){
  	this.path = path;
  }
  
  /**
   * A child that already starts with the parent's absolute path is used as it is; otherwise it is
   * appended, so parent "/a/" and child "b.txt" give "/a/b.txt", while child "/a/b.txt" stays
   * "/a/b.txt".
   */
  public FtpFile(HostFile parent, String child) throws FileActionException{
  	String parentPath = parent.getAbsolutePath();
  	if (child.startsWith(parentPath)){
  		path = child;
  	} else {
  		path = parent.getAbsolutePath() + child;
  	}
  	
  }
  
  public FtpFile(HostFile parent, String child, Logger log) throws FileActionException{
    	this(parent,child);
    	this.log = log;
  }
}
