/*
 * Wraps an SFTP library session behind the shared FTP client adapter so that file actions can
 * connect, list, transfer, rename and delete remote files. connectAndLogin must run first: it
 * builds the session from password or private-key credentials and opens it, and every other method
 * goes through that session. Listing methods either walk into the target directory step by step or
 * set it directly, depending on the inherited issueCDCommands mode. They save the current remote
 * directory and set it back afterwards. Raw library entries are converted by makeFluxFtpFile into
 * the adapter's file objects, with the host, path, size, time and read/write flags filled in.
 */
package prisato.ftp;

import com.jscape.inet.sftp.Sftp;
import com.jscape.inet.sftp.SftpException;
import com.jscape.inet.sftp.SftpFile;
import com.jscape.inet.ssh.util.SshParameters;

import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FtpHost;
import flux.logging.Level;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.ErrorMessages;
import prisato.dev.file.FileSystemDev;
import prisato.file.FileCriteriaHelper;
import prisato.file.FluxPrivateKey;
import prisato.file.FtpClientAdapter;
import prisato.file.FtpFile;
import prisato.file.streaming.input.FtpInputStream;
import prisato.file.streaming.output.FtpOutputStream;
import prisato.logging.messages.action.FileMessages;
import prisato.util.RegularExpressionEvaluator;
import prisato.variables.file.Ftp_Host;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class SftpClient extends FtpClientAdapter {

	/**
	 * Runtime configuration key whose mere presence makes connectAndLogin refuse to connect.
	 */
	private static final String KNOWN_HOSTS = "flux.file.SecureFtpHost.KNOWN_HOSTS";
	/**
	 * Runtime configuration key read as a boolean string; when it parses to true, connectAndLogin
	 * refuses to connect.
	 */
	private static final String STRICT_SECURITY = "flux.file.SecureFtpHost.STRICT_SECURITY";
	private static final boolean DEFAULT_STRICT_FINGERPRINT = false;

	/**
	 * Live library session; it stays null until connectAndLogin runs, so isConnected checks for
	 * null while the other methods assume it is set.
	 */
	private Sftp client;
	private boolean debuging_enabled;
	/**
	 * Key material supplied at construction; it decides between password and key-file
	 * authentication.
	 */
	private FluxPrivateKey privateKey;

	protected void connect(final String hostname, final int port, final RuntimeConfigurationNode node){
		//connection is done in the login call
	}

	public void connectAndLogin(final String hostname, final int port, final String username, final String password,
			final RuntimeConfigurationNode node, final Logger log) throws FileActionException{
		// Both configuration checks run before any network work, so a rejected configuration never
		// opens a session.
		if (node.contains(SftpClient.KNOWN_HOSTS)) {
			throw new UnsupportedOperationException("Strict Fingerprint Handling is no longer supported by Flux. To continue, shut down the " +
					"Flux engine and remove the KNOWN_HOSTS property from your runtime configuration. If you require this functionality, " +
					"contact support@vendor.example and request that Known Hosts functionality be provided with Flux secure file transfers.");
		}

		if (getStrictFingerprintHandling(node)) {
			throw new UnsupportedOperationException("Strict Fingerprint Handling is no longer supported by Flux. To continue, shut down the " +
					"Flux engine and remove the STRICT_SECURITY property from your runtime configuration. If you require this functionality, " +
					"contact support@vendor.example and request that Strict Fingerprint Handling functionality be provided with Flux secure file transfers.");
		}

		try {
			SshParameters params = null;
			// When the key does not verify, the host, user and password are URL-decoded as UTF-8
			// and used for password authentication. For example, a user "a%40b" becomes "a@b".
			if (privateKey.verify() == false)
				params =
					new SshParameters(URLDecoder.decode(hostname, "UTF-8"), port,
							URLDecoder.decode(username, "UTF-8"), URLDecoder.decode(password, "UTF-8"));
			else{
				// A verified key without a key file leaves params null, and that null goes
				// straight into the Sftp constructor.
				if (privateKey.getPrivateKeyFile() != null){
					//setting up the sftp call with the passphrase
					if (privateKey.getPassPhrase() != null &&
							privateKey.getPassPhrase().equalsIgnoreCase("") == false)
						params = new SshParameters(URLDecoder.decode (hostname, "UTF-8"),
								port,
								URLDecoder.decode (username, "UTF-8"),
								privateKey.getPassPhrase(),
								privateKey.getPrivateKeyFile());
					else
						params = new SshParameters(URLDecoder.decode (hostname, "UTF-8"),
								port,
								URLDecoder.decode (username, "UTF-8"),
								privateKey.getPrivateKeyFile());
				}

			}

			client = new Sftp(params);

			client.setDebug(debuging_enabled);

			// The debug thread gets a user@host name and is started only if it is not already
			// running, so reconnecting does not start it twice.
			if (debuging_enabled) {
				try {
					getDebuger().setName("FtpDebugLogger:" + URLDecoder.decode (username, "UTF-8") +
							"@" + URLDecoder.decode(hostname, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					logWarning(e.getMessage());
				}
				if (!getDebuger().isAlive())
					getDebuger().start();
			}

			client.connect();
			// Binary mode is set right after connecting, so transfers are not changed as text.
			client.setBinary();
		} catch (SftpException e) {
			log("Could not login to server " + hostname + " as " + username);
			// The debug thread is stopped on a failed login, because no disconnect call will
			// follow to stop it.
			if (debuging_enabled)
				getDebuger().interrupt();
			throw new FileActionException(e.getMessage(), null, null);
		} catch (UnsupportedEncodingException e) {
			// This branch covers a failure to decode the host, user or password as UTF-8.
			throw new FileActionException("Hostname/Username/Password could not be decoded for login to the SFTP client. " + e.getMessage(), null, null);
		}
	}

	public boolean changeWorkingDirectory(final String pathname) throws FileActionException{
		try{
			// The starting directory is kept so the session can go back to it when the new
			// directory does not check out as valid.
			String baseDir = client.getDir();
			client.setDir(pathname);
			if (client.isValidPath(client.getDir()) == true) {
				return true;
			}
			else {
				client.setDir(baseDir);
				return false;
			}
		}
		catch (SftpException e){
			throw new FileActionException(e.getMessage(), null, null);
		}
	}

	public boolean isConnected(){
		if (client == null)
			return false;

		return client.isConnected();
	}

	public void disconnect(){
		// Requires a prior successful connectAndLogin; with no session, client is null here.
		client.disconnect();
		if (debuging_enabled)
			getDebuger().interrupt();
	}

	protected boolean login(final String username, final String password){
		return false;
	}

	public InputStream retrieveInputStream(final String remote, final boolean issueCdCommand, final FlowContext flowContext){
		try {
			// The stream gets the absolute path and the size up front. A failed size lookup is
			// reported like any other SftpException, so the caller gets null and not an exception.
			return new FtpInputStream(client.getInputStream(remote, 0), getAbsolutePath(remote), getFileSize(remote), this, flowContext);
		} catch (SftpException e) {
			log("Could not retrieve input stream from file " + remote + ". The following error message was generated: " 
					+ e.getMessage());
			return null;
		}
	}

	public boolean storeFile(final String remote, final InputStream local, final boolean issueCdCommand){
		try{
			// Failures are reported only through the log and the false result; the caller must
			// check the result.
			client.upload(local, remote);
			return true;
		}
		catch (SftpException s){
			log("Could not upload file " + remote + " due to the following error: " + s.getMessage());
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public Set listMatchingDirectories(final String token, final FileSystemDev host, final String path){
		Set files = new HashSet();
		Enumeration dirListing;

		RegularExpressionEvaluator analyst = new RegularExpressionEvaluator(token);

		try {
			// Both branches put the session back in its starting directory after listing. An empty
			// path in the second branch lists the current directory.
			if (issueCDCommands){
				FileVariable fileVariable = changeDirectoryRecursively(path);
				dirListing = client.getDirListing(analyst.getFilePattern());
				restoreDirectory(fileVariable);
			}
			else{
				String start_dir = client.getDir();
				if (!path.equalsIgnoreCase(""))
					client.setDir(path);
				dirListing = client.getDirListing(analyst.getFilePattern());
				client.setDir(start_dir);
			}

		} 
		catch (SftpException e) 
		{
			log.log(Level.SEVERE, ErrorMessages.makeUnableToListDirectory(FileCriteriaHelper.appendSlash(path, "/")), e);
			return new HashSet();
		} catch (FileActionException e) {
			log.log(Level.SEVERE, ErrorMessages.makeUnableToListDirectory(FileCriteriaHelper.appendSlash(path,"/")), e);
			return new HashSet();
		}


		while (dirListing.hasMoreElements()){
			SftpFile found = (SftpFile) dirListing.nextElement();
			try{
				if ((found.isDirectory()
						&& analyst.matches(found.getFilename())))
				{
					FtpFile fluxFile = makeFluxFtpFile(found, host);
					files.add(fluxFile);
				}
			}
			catch (Exception e){
				log.log(Level.SEVERE, new StringBuffer("Could not create Flux file from \"").append(found.getFilename()).append("\".").toString());
			}
		}

		return files;
	}


	public OutputStream retrieveOutputStream(final String remote, final boolean issueCdCommand){
		try {
			// Any exception, not only SftpException, turns into a logged null result.
			return new FtpOutputStream(client.getOutputStream(remote, 0, 		false), this);
		} 
		catch (Exception  e) {
			log ("Could not retrieve output stream from file " + remote + ". The following error message was generated: " 
					+ e.getMessage());
			return null;
		} 
	}


	/**
	 * Turns a relative path into an absolute one using the session's current directory. For
	 * example, "a.txt" in "/home/u" gives "/home/u" with a slash added by appendSlash, then
	 * "a.txt". In "/" it gives "/a.txt". Paths that begin with a slash are returned unchanged.
	 */
	private final String getAbsolutePath(final String remotePath) {
		if (FileCriteriaHelper.isStartedWithSlash(remotePath))
			return remotePath;
		else {
			String baseDir = client.getDir();
			if (FileCriteriaHelper.isEndedWithSlash(baseDir)) {
				return baseDir + remotePath;
			}
			else
				return FileCriteriaHelper.appendSlash(baseDir, "/") + remotePath;
		}
	}

	private final long getFileSize(final String remotePath) throws SftpException {
		return client.getFilesize(remotePath);
	}

	public boolean delete(final String pathname, final boolean isFile, final boolean issueCdCommand){
		try{
			if (isFile)
				client.deleteFile(pathname);
			else
				client.deleteDir(pathname, true);
			return true;
		}
		catch (SftpException e){
			log("Could not delete " + pathname + ". ", e, Level.WARNING);
			return false;
		}

	}

	public boolean rename(final String sourceFileName, final String targetFileName){
		try{
			client.renameFile(sourceFileName, targetFileName);
			return true;
		}
		catch (SftpException e){
			// Rename failures are not logged; only the false result reports them.
			return false;
		}
	}


	public boolean makeDirectory(final String pathname){
		try{
			// makeDirRecursive is used so that nested paths are created in one call.
			client.makeDirRecursive(pathname);
			return true;
		}
		catch (SftpException e){
			log(FileMessages.failedToCreateDirectory(pathname, e.getMessage()));
			return false;
		}
	}

	public String printWorkingDirectory(){
		return client.getDir();
	}

	public boolean sendNoOp(){
		return false;
	}


	/**
	 * A path that is not an existing directory is treated as a file pattern and matched in its
	 * parent. An existing directory returns a single entry for itself. Any FileActionException is
	 * logged and turns into an empty array.
	 */
	public FtpFile[] listFiles(final FileSystemDev host, final String path, final boolean issueCdCommands) throws FileActionException{
		FtpFile[] result;
		try{
			RegularExpressionEvaluator analyst = new RegularExpressionEvaluator(path);
			if (doesPathDenoteDirectory(path) == false){
				List list = listCurrentDirectory(analyst, path, host);
				result = new FtpFile[list.size()];
				return (FtpFile[])list.toArray(result);
			}
			else{
				FtpFile file = getDirectoryAsFtpFile(path, host);
				result = new FtpFile[]{file};
			}
		}
		catch (FileActionException e){
			// A port-range failure gets an extra hint in the log suggesting passive mode.
			if (e.getMessage().equalsIgnoreCase("It was not possible to find a port available into the port range"))
				log(e.getMessage() + "\n" + "Set Passive Mode to true and try your flow chart again.");
			else
				log(e.getMessage());
			result = new FtpFile[]{};
		}
		return result;
	}



	/**
	 * Lists the plain files, not directories, that match the analyst's pattern in the directory
	 * part of path, and converts them. host must be an Ftp_Host, or the cast throws
	 * ClassCastException. Library errors are rethrown as FileActionException.
	 */
	public List listCurrentDirectory(final RegularExpressionEvaluator analyst, final String path, final FileSystemDev host) throws FileActionException{
		Enumeration elements;
		try
		{
			if (((Ftp_Host)host).isIssueCdCommandsMode()){	
				FileVariable fileVariable = changeDirectoryRecursively(path);
				// If walking into the directory failed, the whole path is handed to the listing
				// call instead, and the directory is not restored.
				if (fileVariable != null){
					elements = client.getDirListing(analyst.getFilePattern());
					restoreDirectory(fileVariable);
				}
				else
					elements = client.getDirListing(path);
			}
			else{
				String dir = client.getDir();
				// An empty path lists the current directory and skips both directory changes.
				if (!path.equalsIgnoreCase("")) 
					client.setDir(path);
				elements = client.getDirListing(analyst.getFilePattern());
				if (!path.equalsIgnoreCase("")) 
					client.setDir(dir);
			}

			if (elements.hasMoreElements() == false){
				log("No matches were found for the path " + path + ".");
			}
			List foundFiles = buildListFromEnum(elements, false);

			return setupFtpFileList(host, foundFiles, path);
		}catch (SftpException e) {
			throw new FileActionException(e, new HashMap(), new HashMap());
		}
	}




	/**
	 * Moves back to the directory saved when changeDirectoryRecursively was called, which undoes
	 * all the steps it took at once.
	 */
	private void restoreDirectory(final FileVariable fileVariable) throws FileActionException{
		try {
			client.setDir(fileVariable.getDirectory());
		} catch (SftpException e) {
			throw new FileActionException(e, new HashMap(), new HashMap());
		}
	}

	protected void setCurrentDirectoryUp(final int levels) throws FileActionException{
		// Each pass climbs one level; zero or fewer levels do nothing. A failure partway leaves
		// the session in an intermediate directory.
		for (int i=0; i< levels; i++){
			try {
				client.setDirUp();
			} catch (SftpException e) {
				throw new FileActionException(e, new HashMap(), new HashMap());
			}
		}
	}


	@SuppressWarnings("unchecked")
	private final List buildListFromEnum(Enumeration files, boolean includeDirectories) throws SftpException{
		List foundFiles = new ArrayList();

		while (files.hasMoreElements()){
			SftpFile file = (SftpFile)files.nextElement();
			if (includeDirectories == false && file.isDirectory() == true){
				continue;
			}
			else
				foundFiles.add(file);
		}

		return foundFiles;
	}

	public List listDirectSubDirectories(final RegularExpressionEvaluator analist, final FileSystemDev host, final String path) throws FileActionException{						  
		Sftp ftpClient = client;
		List filesList = new ArrayList();

		// The directory part of path becomes the current directory, and listSubDirs then works
		// relative to it.
		FileVariable fileVariable = changeDirectoryRecursively(path);

		if (fileVariable != null){
			listSubDirs(filesList, analist);	         				         
			try {
				ftpClient.setDir(fileVariable.getDirectory());
			} catch (SftpException e) {
				throw new FileActionException(e, new HashMap(), new HashMap());
			}
			return setupFtpFileList(host, filesList, path);
		}
		return new ArrayList();
	}     

	/**
	 * Looks one level down. It collects each matching subdirectory, then enters it to collect
	 * matching plain files inside, and climbs back with setDirUp. Deeper levels are not visited.
	 * Matching uses only the final name component.
	 */
	private final void listSubDirs(final List filesList, final RegularExpressionEvaluator evaluator) throws FileActionException{

		try {
			Enumeration dirListing = client.getDirListing();
			while (dirListing.hasMoreElements()){
				SftpFile file = (SftpFile)dirListing.nextElement();
				if (file.isDirectory()){
					if  (evaluator.matches(FileCriteriaHelper.getFileName((file.getFilename())))){
						filesList.add(file);
					}
					// Entering the subdirectory and climbing back up with setDirUp must stay
					// paired, or later entries would be listed from the wrong directory.
					client.setDir(file.getFilename());
					Enumeration sub = client.getDirListing();
					while (sub.hasMoreElements()){
						SftpFile subfile = (SftpFile)sub.nextElement();
						if (subfile.isDirectory() == false){
							if (evaluator.matches(FileCriteriaHelper.getFileName(subfile.getFilename())))
								filesList.add(subfile);
						}
					}
					client.setDirUp();
				}
			}     		

		} catch (SftpException e) {
			throw new FileActionException(e.getMessage(), new HashMap(), new HashMap());
		}	
	}                             


	/**
	 * Any error, including a path that does not exist, counts as "not a directory", so callers
	 * treat such paths as file patterns.
	 */
	private final boolean doesPathDenoteDirectory(final String path){
		try {
			return client.isDirectory(path);
		} catch (Exception e) {
			return false;
		}
	}


	public void setActiveMode(){
	}

	public void setPassiveMode(){
	}

	public List listAllSubDirectories(final RegularExpressionEvaluator analist, final FileSystemDev host, final String path) throws FileActionException{
		List filesList = new ArrayList();

		FileVariable fileVariable = changeDirectoryRecursively(path);
		// A null result means the directory walk failed; an empty list is returned instead of
		// throwing.
		if (fileVariable != null){					
			// firstCall true keeps the recursion from climbing above the starting directory.
			listFilesRecursively(filesList, true, analist);
			try {
				client.setDir(fileVariable.getDirectory());
			} catch (SftpException e) {
				throw new FileActionException(e, new HashMap(), new HashMap());
			}
			return setupFtpFileList(host, filesList, path);
		}
		else
			return new ArrayList();
	}

	public boolean fileExists(final String filePath, boolean issueCdCommand){
		try{
			// Relative paths are joined to the current directory with "/". For example, "x.txt" in
			// "/in" checks "/in/x.txt".
			if (FileCriteriaHelper.isStartedWithSlash(filePath))
				return client.isValidPath(filePath);
			else{
				return  client.isValidPath(new StringBuffer().append(client.getDir())
						.append("/")
						.append(filePath).toString());
			}
		}
		catch (SftpException e){
			return false;
		}
	}

	/**
	 * Returns the entry for a directory path, or else the first entry the listing call returns for
	 * the path. It returns null when the listing is empty or fails.
	 */
	public FtpFile getSingleFtpFile(final String file_path, final FileSystemDev host, final boolean issueCdCommand) throws FileActionException{

		Enumeration listing;

		try{
			if (doesPathDenoteDirectory(file_path))
				return getDirectoryAsFtpFile(file_path, host);
			else
				listing = client.getDirListing(file_path);
		}
		catch (SftpException e) {
			log(FileMessages.failedToListDirectory(e.getMessage(), file_path));
			return null;
		}

		if (listing.hasMoreElements() == false){
			log("No matches were found for the path " + file_path + ".");
			return null;
		}
		else{
			SftpFile file = (SftpFile)listing.nextElement();
			return makeFluxFtpFile(file, host);
		}
	}

	protected FtpFile getDirectoryAsFtpFile(final String absolutePath, final FileSystemDev host){
		try {
			// A trailing slash is removed first, so "/a/b/c/" and "/a/b/c" both look for "c"
			// inside "/a/b".
			FileVariable fileVariable = changeDirectoryRecursivelyToParentOfLastSubDirectory(FileCriteriaHelper.isEndedWithSlash(absolutePath) 
					? absolutePath.substring(0, absolutePath.length() - 1) : absolutePath);
			Enumeration dirListing = client.getDirListing();
			while (dirListing.hasMoreElements()){
				SftpFile file = (SftpFile)dirListing.nextElement();
				if  (file.getFilename().equals(fileVariable.getFile()) && file.isDirectory()) {
					// The session goes back to its starting directory only when a match is found.
					// No match, or any error, gives null.
					client.setDir(fileVariable.getDirectory());
					return makeFluxFtpFile(file, host);
				}
			}
			return null;
		} 
		catch (Exception e) {
			return null;
		}		
	}

	/**
	 * Walks the current directory depth-first. Matching directories and files are collected, and
	 * each subdirectory is entered and then left by the nested call's setDirUp. The first call
	 * does not climb, so the caller must restore its own starting directory.
	 */
	public void listFilesRecursively(final List filesList, final boolean firstCall, final RegularExpressionEvaluator analyst) throws FileActionException {
		try{
			Enumeration dirListing = client.getDirListing();

			while (dirListing.hasMoreElements()){
				SftpFile file = (SftpFile)dirListing.nextElement();
				if (file.isDirectory()){
					if (analyst.matches(FileCriteriaHelper.getFileName(file.getFilename())))
						filesList.add(file);
					client.setDir(file.getFilename());	      
					listFilesRecursively(filesList, false, analyst);
				}
				else if (analyst.matches(FileCriteriaHelper.getFileName(file.getFilename())))
					filesList.add(file);
			}	

			if (firstCall == false)
				client.setDirUp();					    

		}catch (SftpException e) {
			throw new FileActionException(e.getMessage(), null, null);
		}
	}

	private final FtpFile makeFluxFtpFile(final SftpFile file, final FileSystemDev host) throws FileActionException{
		FtpFile fluxFile = new FtpFile();	
		try{
			fluxFile.setPath(this.generatePath(file.getPath(), file.getFilename(), file.isDirectory(), host));
			fluxFile.setIsDir(file.isDirectory());
			// The library gives modification time in seconds, while the file object takes
			// milliseconds. For example, 60 becomes 60000.
			Long wrapper = new Long(file.getModificationTime() * 1000L);
			fluxFile.updateLastModified(wrapper);
			fluxFile.setSize(file.getFilesize());
			fluxFile.setHost((FtpHost)host);

			//testing permissions:
			if (this.permissionsAnalyzer('r', file.getPermission()))
				fluxFile.setRead(true);
			else
				fluxFile.setRead(false);

			if (this.permissionsAnalyzer('w', file.getPermission()))
				fluxFile.setWrite(true);
			else
				fluxFile.setWrite(false);

		}
		catch (SftpException s)
		{
			throw new FileActionException(s.getMessage(), null, null);
		}
		catch (FileActionException f){
			throw new FileActionException(f.getMessage(), null, null);

		}
		return fluxFile;
	}

	/**
	 * Splits remote into a directory part and a final name, then moves into the directory one
	 * token at a time. For "/data/in/a.txt" it goes to "/", then "data", then "in": level 2, name
	 * "a.txt". "a.txt" alone moves nowhere. "dir/" enters "dir" with an empty name. It returns
	 * null on a library error.
	 */
	protected FileVariable changeDirectoryRecursively(final String remote){
		String temp_path = remote;
		String file_name = remote;

		// A trailing slash means the whole path is a directory, so the name part is empty.
		if (FileCriteriaHelper.isEndedWithSlash(remote) == false){ // lastIndexOf seperator is file name
			String seperator = FileCriteriaHelper.determineSlash(remote);
			if (seperator != null){
				int beginFileIndex = remote.lastIndexOf(seperator);
				temp_path = remote.substring(0, beginFileIndex);
				file_name  = remote.substring(beginFileIndex + 1);
			}
			else
				temp_path = "";
		}
		else
			file_name = "";


		String temp_dir = null;
		int level = 0;

		// The directory before any move is saved in the result so restoreDirectory can return to
		// it.
		temp_dir = client.getDir();
		try {
			StringTokenizer st = new StringTokenizer(temp_path, "/\\");

			if (st.hasMoreTokens()) {
				// If the directory part does not resolve to a valid path, the session is not moved
				// and the level stays 0.
				if (client.isValidPath(client.getRealPath(temp_path)) == true){
					// Path is absolute
					if (FileCriteriaHelper.isStartedWithSlash(remote))
						client.setDir("/");

					while (st.hasMoreTokens()) {
						final String token = st.nextToken();
						client.setDir(token);
						level++;
					}
				}

			}
		} catch (SftpException e) {
			return null;
		}
		return new FileVariable(temp_dir, file_name, level);
	}

	/**
	 * Moves to the parent of the last path component and returns that component's name. For
	 * "/a/b/c" there are 3 tokens: it goes to "/", "a" and "b", giving level 2 and name "c".
	 * Library errors are thrown, not turned into null.
	 */
	private final FileVariable changeDirectoryRecursivelyToParentOfLastSubDirectory(final String remote) throws FileActionException{

		String temp_dir = null;
		String directory = "";
		int level = 0;

		temp_dir = client.getDir();
		StringTokenizer st = new StringTokenizer(remote, "/\\");
		int count = st.countTokens();
		level = 0;

		if (st.hasMoreTokens()){
			try {
				if (client.isValidPath(client.getRealPath(remote)) == true){
					if (FileCriteriaHelper.isStartedWithSlash(remote))
						client.setDir("/");

					for (int i=0; i < count-1; i++){
						String token =  st.nextToken();
						client.setDir(token);
						level++;
					}
				}
			} catch (SftpException e) {
				throw new FileActionException(e.getMessage(), null, null);
			}
		}

		if (count != 0)
			directory = st.nextToken();

		return new FileVariable(temp_dir, directory, level);
	}

	/**
	 * Converts every raw entry to a file object in order. One failed conversion throws and drops
	 * the whole list. Each file's name and new path are logged.
	 */
	protected List setupFtpFileList(final FileSystemDev host, final List filesList, final String path) throws FileActionException{
		log("Found " + filesList.size() + " files or directories in \"" + path + "\":");	    				     

		List newFilesList = new ArrayList(filesList.size());

		for (int i = 0; i < filesList.size(); i++) {
			SftpFile file = (SftpFile)filesList.get(i);

			newFilesList.add(this.makeFluxFtpFile(file, host));
			log(new StringBuffer("File name = ")
			.append(file.getFilename()).toString());
			log(new StringBuffer("New file path = ")
			.append(((FtpFile)newFilesList.get(i)).getPath()).toString());
		}

		return newFilesList;
	}

	/**
	 * Parses the configured string with Boolean.valueOf, so "TRUE" or "true" gives true and
	 * anything else, such as "yes", gives false. A missing key gives false.
	 */
	private final boolean getStrictFingerprintHandling(final RuntimeConfigurationNode node) {
		boolean useStrictFingerprintHandling;
		if (node.contains(SftpClient.STRICT_SECURITY)){
			useStrictFingerprintHandling = Boolean.valueOf((String)node.get (SftpClient.STRICT_SECURITY)).booleanValue();
		}else{
			useStrictFingerprintHandling = DEFAULT_STRICT_FINGERPRINT;
		}
		return useStrictFingerprintHandling;
	}

	protected void setDebugStream(final PrintStream ftpDebugStream){
		// Requires an existing session; before connectAndLogin, client is null.
		client.setDebugStream(ftpDebugStream);
	}


	@SuppressWarnings("unchecked")
	public Set listAllFilesAndDirectories(final String token, final String path, final FileSystemDev host) throws FileActionException {

		final Set files = new HashSet();
		Enumeration dirListing;

		try {
			if (issueCDCommands){
				FileVariable fileVariable = changeDirectoryRecursively(path);
				dirListing = client.getDirListing();
				restoreDirectory(fileVariable);
			}
			else{
				String dir = client.getDir();
				// Unlike listCurrentDirectory, this branch sets the directory even when path is
				// empty.
				client.setDir(path);
				dirListing = client.getDirListing();
				client.setDir(dir);
			}

			List list = buildListFromEnum(dirListing, true);
			final Iterator iter = list.iterator();
			while (iter.hasNext()) {
				final SftpFile found = (SftpFile) iter.next();
				try{
					FtpFile fluxFile = this.makeFluxFtpFile(found, host);
					files.add(fluxFile);
				}
				catch (FileActionException e){
					log.log(
							Level.SEVERE, new StringBuffer("Could not create Flux file from \"").append(found.getFilename()).append("\".").toString());
				}
			}
		}
		catch (SftpException e){
			log.log(Level.SEVERE, ErrorMessages.makeUnableToListFilesAndDirectories(new StringBuffer().append(FileCriteriaHelper.appendSlash(path, "/")).append(token).toString()), e);
		}
		return files;
	}

	@SuppressWarnings("unchecked")
	public Set listDirectories(final String path, FileSystemDev fileSystem) {

		final Set files = new HashSet();

		try {

			Enumeration dirListing;

			if (issueCDCommands){
				FileVariable fileVariable = changeDirectoryRecursively(path);
				dirListing = client.getDirListing();
				restoreDirectory(fileVariable);
			}
			else{
				String dir = client.getDir();
				client.setDir(path);
				dirListing = client.getDirListing();
				client.setDir(dir);
			}

			while (dirListing.hasMoreElements()) {
				final SftpFile found = (SftpFile) dirListing.nextElement();
				if (found.isDirectory()){
					try{
						FtpFile fluxFile = this.makeFluxFtpFile(found, fileSystem);
						files.add(fluxFile);
					}
					catch (FileActionException e){
						log.log(Level.SEVERE, ErrorMessages.makeUnableToListDirectory(path), e);
					}
				}
			}
		}
		catch (SftpException e){
			log.log(Level.SEVERE, ErrorMessages.makeUnableToListDirectory(path), e);
		} catch (FileActionException e) {
			log.log(Level.SEVERE, ErrorMessages.makeUnableToListDirectory(path), e);
		}
		return files;
	}

	/**
	 * The inherited issueCDCommands mode is passed to the base class. The inherited logger is
	 * replaced only when a non-null one is given.
	 */
	public SftpClient(boolean debugMode, Logger fluxLogger, FluxPrivateKey privateKey, boolean issueCDCommands){
		super(issueCDCommands);
		debuging_enabled = debugMode;
		this.privateKey = privateKey;

		if (fluxLogger != null)
			log = fluxLogger;
	}
}
