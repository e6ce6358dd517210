package prisato.file;

import flux.file.FileActionException;
import flux.logging.Logger;

import prisato.dev.file.HostFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * This class wraps the jcifs.smb.SmbFile class, which does all of the direct
 * UNC file stuff.
 */
public class UncFile implements HostFile
{
    /** The file that is acted on. */
    private SmbFile file;
    /**
     * Keeping the file from having to hunt around for a log.
     */
    private Logger log;

    /**
     * Returns a boolean value of whether or not the two UncFiles are equal
     * in terms of the actual file they represent.
     * @param obj The object to compare.
     * @return boolean Whether or not the two objects represent the same file.
     */
    public boolean equals(final Object obj)
    {
	// A wrapper with no file never equals anything, not even itself.
	if ((file != null) && (obj instanceof UncFile))
	    {
		return (file.equals(((UncFile)obj).file));
	    }
	else
	    {
		return false;
	    }
    }

    /**
     * Returns an int represnting the hashcode for this object. In this
     * case, just the hashcode of the SmbFile object held on to by the
     * object itself.
     * @return int The hashcode.
     */
    public int hashCode()
    {
	if (file != null)
	    {
		return (file.hashCode());
	    }
	else
	    {
		// Every wrapper without a file shares this fixed hash code, which keeps hashCode
		// consistent with equals.
		return (1234321);
	    }
    }

    /**
     * Returns a String representation of this object.
     * @return String An String representation of this object.
     */
    public String toString()
    {
	if (file != null)
	    {
		return (file.toString());
	    }
	else
	    {
		return ("");
	    }
    }

    /**
     * Creates a file and all appropriate parent directories.
     * @return boolean Return true if the file has been created, false if there is no file.
     */
    public boolean createNewFile() throws FileActionException
    {
	if (file != null)
	{
            //  I need to check the existence of the parent directory somehow...
	    SmbFile parent = null;
            try
            {
                // The parent is built from the file's parent URL so missing directories can be
                // created before the file.
                parent = new SmbFile(file.getParent());
            }
            catch (MalformedURLException e)
            {
                throw new FileActionException(e,null,null);
            }
	    if (parent != null)
	        {
		    try
		        {
			    parent.mkdirs();
		        }
		    catch (SmbException e)
                {
                    try
                    {
                        file.createNewFile();
                        return true;
                    }
                    catch (SmbException f)
                    {
                        throw new FileActionException(e,null,null);
                    }
                    
                }
	    }
        try
        {
            // This runs only when mkdirs succeeded; the fallback above returns once it created the file.
            file.createNewFile();
        }
        catch (IOException e)
        {
            throw new FileActionException(e,null,null);
        }
        return true;
	}
    else
	    {
        return (false);
	    }
    }

    /**
     * Deletes this file or directory. Returns true if delete is successful, otherwise
     * it was not. (Or some other UNC related error.)
     * @return boolean True if the file or directory is deleted, otherwise false.
     * @throws FileActionException If their is a problem deleting the file.
     */
    public boolean delete() throws FileActionException
    {
	if (file != null)
	    {
		try
		    {
			file.delete();
		    }
		catch (SmbException e)
		    {
			throw new FileActionException(e,null,null);
		    }
		return (true);
	    }
	else
	    {
		return (false);
	    }
    }

    /**
     * Returns if this host file exists (and can be found presumably via some other means).
     * @return boolean Whether or not this file can be found.
     */
    public boolean exists() throws FileActionException
    {
	if (file != null)
	    {
		try
		    {
			return (file.exists());
		    }
		catch (SmbException e)
		    {
			throw new FileActionException(e,null,null);
		    }
	    }
	else
	    {
		return (false);
	    }
    }

    /**
     * Returns the absolute path for the file.
     * @return String The Absolute Path.
     * @throws FileActionException If there is an error getting the path.
     */
    public String getAbsolutePath() throws FileActionException
    {
	if (file != null)
	    {
		try
		    {
            if (file.isDirectory())
            {
                // Directories get a trailing slash so callers can append child names directly.
                return FileCriteriaHelper.appendSlash(file.getPath(),"/");
            }
            else
            {
                return (file.getPath());
            }
		    }
		catch (SmbException e)
		    {
			throw new FileActionException(e,null,null);
		    }
	    }
	else
	    {
		return ("");
	    }
    }

    /**
     * Returns the canonical file which this abstract file represents.
     * @return HostFile The Canonical File.
     * @throws FileActionException If there is an error getting the file.
     */
    public HostFile getCanonicalFile() throws FileActionException
    {
        if (file != null)
	    {
		// No canonical form is computed; the result wraps the same SmbFile.
		return (new UncFile(file,log));
	    }
	else
	    {
		return (null);
	    }
    }

    /**
     * Returns the canonical path for this file.
     * @return String The Canonical Path.
     * @throws IOException If there is an error getting the path for some reason.
     */
    public String getCanonicalPath() throws IOException
    {
        if (file != null)
	    {
            if (file.isDirectory())
            {
                return FileCriteriaHelper.appendSlash(file.getCanonicalPath(),"/");
            }
            else
            {
                return (file.getCanonicalPath());
            }
	    }
        else
        {
            return ("");
        }
    }

    /**
     * Returns the name of this file, the name is of the format specific to this
     * particular host even, it could be quite complicated.
     * @return String The Name.
     */
    public String getName()
    {
	if (file != null)
	    {
		return (file.getName());
	    }
	else
	    {
		return ("");
	    }
    }

    /**
     * Returns the parent for this file.
     * @return String The Parent.
     */
    public String getParent()
    {
	if (file != null)
	    {
		return (file.getParent());
	    }
	else
	    {
        return ("");
	    }
    }

    /**
     * Returns the parent with this particular filesystem as a File Object.
     * @return HostFile The Parent.
     * @throws FileActionException If there is an error getting the file.
     */
    public HostFile getParentFile() throws FileActionException
    {
        if (file != null)
	    {
        // A null parent ends the chain at the top of the share.
        if (file.getParent() == null)
        {
            return null;
        }
        else
        {
            return (new UncFile(file.getParent(),log));
        }
	    }
	else
	    {
        return (null);
	    }
    }

    /**
     * Returns the path for this HostFile.
     * @return String The Path.
     */
    public String getPath()
    {
	if (file != null)
	    {
		return (file.getPath());
	    }
	else
	    {
        return ("");
	    }
    }

    /**
     * Must return the root file for this file, if there is no root file, then
     * a null is returned.
     * @return HostFile The Root File.
     * @throws FileActionException If there is any error in figuring out the root or creating the
     * object.
     */
    public HostFile getRootFile() throws FileActionException
    {
        if (file != null)
	    {
		String path = file.getPath();

		// I don't have to check for the drive letter an colon, NT Paths are UNC based, and Java DOES
		// recognize/understand unc paths.

		return (getUNCRoot(path));
                                                        
	    }
	else
	    {
        return (null);
	    }
    }

    /**
     * Is this a BLUdit compliant format? If so, return true. If not, then return
     * false.
     * @return boolean If the object represents a valid BLUdit format.
     */
    public boolean isAbsolute()
    {
	if ((file == null)||(file.getName().equalsIgnoreCase("")))
	    {
		return (false);
	    }else{
            return(true);
        }
    }

    /**
     * Get the UNC root for this path.
     * @param path The path of the file to use for checking.
     * @return HostFile The HostFile representing the root.
     */
    private final HostFile getUNCRoot(final String path) throws FileActionException
    {
	int start = path.indexOf("//");
	int serverEnd = path.indexOf('/', start + 2);
	int shareEnd = (serverEnd < 0) ? -1 : path.indexOf('/', serverEnd + 1);
	String base = (shareEnd < 0) ? path : path.substring(0, shareEnd + 1);
	
	return(new UncFile(base,log));
    }

    /**
     * Find the last slash in the path.
     * @param path The path to find the last shlash in.
     * @return int The index of the last slash.
     */
    private final int findLastSlashInPath(final String path)
    {
	// Both separators are checked and the later one wins; if neither exists the result is -1.
	int retval = path.lastIndexOf("\\");
	int t = path.lastIndexOf("/");

	if (retval > t)
	    {
		return(retval);
	    }
	else
	    {
		return(t);
	    }
    }

    /**
     * Returns whether or not this is a directory or not. Returns true if it is, otherwise
     * false.
     * @return boolean Whether or not this is a directory.
     * @throws FileActionException if there is an error checking whether or not this is a directory
     */
    public boolean isDirectory() throws FileActionException
    {
	if (file != null)
	    {
		try
		    {
			return (file.isDirectory());
		    }
		catch (SmbException e)
		    {
			throw new FileActionException(e,null,null);
		    }
	    }
	else
	    {
		return (false);
	    }
    }

    /**
     * Return whether or not this is a file itself or not.
     * @return boolean Whether or not this is a file.
     * @throws FileActionException If there is an error in some way in checking the status of the file.
     */
    public boolean isFile() throws FileActionException
    {
	if (file != null)
	    {
		try
		    {
			return (file.isFile());
		    }
		catch (SmbException e)
		    {
			throw new FileActionException(e,null,null);
		    }
	    }
	else
	    {
		return (false);
	    }
    }

    /**
     * Return last modified timestamp for this file.
     * @return long millis since epoch when the file was last modified
     */
    public long lastModified() throws FileActionException
    {
	if (file != null)
	    {
		try
		    {
			return (file.lastModified());
		    }
		catch (SmbException e)
		    {
			throw new FileActionException(e,null,null);
		    }
	    }
	else
	    {
		return (0);
	    }
    }

    /**
     * Returns the length of this file if it is a file. This is the file size. If
     * it's a directory or something different than an actual file, the result is undefined.
     * @return long The length or size of the file.
     */
    public long length() throws FileActionException
    {
	if (file != null)
	    {
		try
		    {
			return (file.length());
		    }
		catch (SmbException e)
		    {
			log.warning("Could not retrieve the length of the following file: " + file.getPath());
			log.warning("The following error occured: " + e.getMessage());
			return (0);
		    }
	    }
	else
	    {
		return (0);
	    }
    }

    /**
     * Returns an array of HostFiles that adhere to the criteria of this file. For a directory,
     * the files contained within it are returned. For anything else, the files in the parent
     * directory matching this file's name are returned. If there is no instance of
     * the file, than an array of 0 elements should be returned.
     * @return HostFile[] The array representing the representation.
     * @throws FileActionException If there is any problem getting the files attached to this HostFile.
     */
    public HostFile[] listFiles() throws FileActionException
    {
	try
	    {
		if (file != null)
		    {
			if (file.isDirectory())
			    {
				SmbFile[] files = file.listFiles();
				if (files == null)
				{
				    return(new UncFile[0]);
				}
                UncFile[] hostFiles = new UncFile[files.length];
                for (int i = 0; i < files.length; i++)
                {
                    SmbFile smbf = files[i];
                    hostFiles[i] = new UncFile(smbf,log);
                }
                return (hostFiles);
                }
            else
            {
                    // For a non-directory, the name is used as a filter in the parent directory,
                    // so wildcard names list every match.
                    SmbFile[] files= null;
                    SmbFile parent = null;
                    try
                    {
                        parent = new SmbFile(file.getParent());
                    }
                    catch (MalformedURLException e)
                    {
                        throw new FileActionException("Could not generate a parent file from the file " + file.getPath() + ". " + e.getMessage(),null,null);
                    }
                    try
                    {
                        files = parent.listFiles(file.getName());
                    }
                    catch (SmbException e)
                    {
				        log.warning("No UNC files were found matching the following filename: " + file.getName());
				        log.warning("The following error message was produced while attempting to list files: " + e.getMessage());
				        files = new SmbFile[0];
                    }
			        if (files == null)
			        {
                        return new UncFile[0];
			        }
                    else
                    {
                        final UncFile[] hostFiles = new UncFile[files.length];
                        for (int i = 0; i < files.length; i++)
                        {
                            SmbFile smbf = files[i];
                            hostFiles[i] = new UncFile(smbf,log);
                        }
                        return (hostFiles);
                    }
                }
		    }
		else
		    {
			return (new UncFile[0]);
		    }
	    }
	catch (SmbException e)
	    {
		throw new FileActionException(e.getMessage(),new HashMap(),new HashMap());
	    }
    }

    /**
     * Make a directory at this path.
     * @return boolean Whether or not the directory was created.
     * @throws FileActionException If there is any error making the directory.
     */
    public boolean mkdir() throws FileActionException
    {
	if (file != null)
	    {
		try
		    {
			file.mkdir();
		    }
		catch (SmbException e)
		    {
			throw new FileActionException(e,null,null);
		    }
		return (true);
	    }
	else
	    {
		return (false);
	    }
    }

    /**
     * Make a directory, including any necessary but nonexistent parent directories.
     * @return boolean Whether or not this directory and all needed parent directories were
     * created.
     */
    public boolean mkdirs() throws FileActionException
    {
	if (file != null)
	    {
		try
		    {
			file.mkdirs();
		    }
		catch (SmbException e)
		    {
			throw new FileActionException(e,null,null);
		    }
		return (true);
	    }
	else
	    {
		return (false);
	    }
    }

    /**
     * rename this file to a new name. This will be a string that is valid for this HostFile.
     * @param targetFile The file to rename to.
     * @return boolean Whether or not the file was renamed.
     */
    public boolean rename(final HostFile targetFile) throws FileActionException
    {
	if (file != null)
	    {
		try
		    {
                SmbFile target = new SmbFile(targetFile.getPath());
			file.renameTo(target);
		    }
		catch (SmbException e)
		    {
			throw new FileActionException(e,null,null);
		    }
        catch (MalformedURLException e)
        {
            throw new FileActionException(e,null,null);
        }
		return (true);
	    }
	else
	    {
		return (false);
	    }
    }

    /**
     * Set the last modified time of the file.
     * @param time the time in millis from the epoch to set the file to.
     * @return boolean whether or not the operation was successful.
     */
    public boolean setLastModified(final long time) throws FileActionException
    {
	if (file != null)
	    {
		try
		    {
			file.setLastModified(time);
		    }
		catch (SmbException e)
		    {
			log.warning("Could not set last modified on file " + file.getPath());
			return (false);
		    }
		return (true);
	    }
	else
	    {
		return (false);
	    }
    }

    /**
     * Return file contents without worrying about whether or not it's local or not.
     */
    public InputStream getInputStream() throws FileActionException
    {
        if (file != null)
	    {
        try
		    {
			return(file.getInputStream());
		    }
		catch (IOException e)
		    {
			throw new FileActionException(e,null,null);
	        }
	    }
        else
        {
            return (null);
        }
    }

    /**
     * Return a stream to write to the file, remote or otherwise.
     */
    public OutputStream getOutputStream() throws FileActionException
    {
        if (file != null)
	    {
        try
		    {
			return(file.getOutputStream());

		    }
		catch (IOException e)
		    {
			throw new FileActionException(e,null,null);
	        }
	}
        else
        {
            return (null);
        }
	}

    /**
     * Return a URL pointer for this file. This may or may not be a URL for a file
     * that is currently opened for use. Useful for debugging purposes.
     * @return URL The URL for this file.
     */
    public URL getUrl()
    {
    if (file != null)
        {
        return(file.getURL());
}
    else
{
    return (null);
}}

/**
 * Create a UNC file with the given smbfile. This only gets created by listFiles
 * and perhaps some other things that need an object, but it's easier to create a new
 * object outside of the default constructor.
 * @param smbfile The SmbFile to wrap.
 */
private UncFile(SmbFile smbfile, Logger log) throws FileActionException
{
    file = smbfile;
	this.log = log;
}

/**
 * Default constructor, creates a UncFile object from a UNC smburl.
 * @param smbUrl The smbURL for this file.
 * @throws FileActionException If there is a problem getting/creating the file object.
 */
public UncFile(final String smbUrl, Logger log) throws FileActionException
{
    try
    {
	    // An empty URL leaves the file null, so every method takes its null branch.
	    if (!smbUrl.equalsIgnoreCase(""))
	    {
	        file = new SmbFile(smbUrl);
	        // The logger must be non-null here, since it is used before the field is set.
	        log.fine("UncFile " + file.getPath() + " has been created.");

        }
    }
    catch (MalformedURLException e)
    {
        log.warning("Could not create UncFile from the following URL: " + smbUrl);
        throw new FileActionException(e,null,null);
    }
    this.log = log;
}
}
