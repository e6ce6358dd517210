package prisato.file;

import flux.file.FileActionException;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.HostFile;
import prisato.logging.messages.action.FileTriggerMessages;
import prisato.util.RegularExpressionEvaluator;
import prisato.variables.file.Unc_Host;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Given include "fileCriteria", generate an array of files.
 *
 * This class should be tied closely to Java UNC source specific stuff.
 */
public class UncFileScanner extends AbstractFileScanner

{
    private Unc_Host host;

	public Set searchExistingFilesAndDirs()
        throws FileActionException
    {
	// build the search tree; sets end up being specialized for specific 
	// hosts sometimes.
        TreeRootAndIncludePatterns treeRootAndIncludePatterns = growFileTree(fileCriteria.getIncludePatterns());
	/* build a lumberjack to distinguish between the trees and find files */
        FileLumberjack paul = new FileLumberjack(treeRootAndIncludePatterns.getRoot());
        paul.walkTree();
        // grab the files Paul found, add them to the list and filter them.
        retrieved_files.addAll(paul.getFiles());
        // Files from earlier calls on this scanner stay in retrieved_files, since it is added to,
        // not replaced.
        retrieved_files = filter(retrieved_files);
        if (log != null) FileTriggerMessages.foundFiles(log,UncFile.class,retrieved_files);
        // reset the hostfiles to be the files setup for that filescanner concrete class
        treeRootAndIncludePatterns.setHostFiles(retrieved_files);

        // A single-element set is returned so callers can treat hosts with several trees alike.
        Set tRAIP = new HashSet();
        tRAIP.add(treeRootAndIncludePatterns);
        return(tRAIP);
}

    public Set searchExistingTargetsFilesAndDirs(Set targetIncludes)
        throws FileActionException
    {
	// build the search tree; sets end up being specialized for specific 
	// hosts sometimes.
        TreeRootAndIncludePatterns treeRootAndIncludePatterns = growFileTree(targetIncludes);
	/* build a lumberjack to distinguish between the trees and find files */
        FileLumberjack paul = new FileLumberjack(treeRootAndIncludePatterns.getRoot());
        paul.walkTree();
        // grab the files Paul found and add them to the list, unfiltered.
        retrieved_files.addAll(paul.getFiles());
        if (log != null) FileTriggerMessages.foundFiles(log,UncFile.class,retrieved_files);
        // Unlike the search above, these target files are returned unfiltered.
        return(retrieved_files);

    }

	/**
	 * Searches the existing files and dirs and filters the result.
	 */
	public void searchExistingFilesAndDirsForDelete(Set includesResult, Set filtered)
		throws FileActionException
	{
		// Both parameters are filled in place, so the caller's sets receive the results.
		includesResult.addAll(searchExistingFilesAndDirs());
		filtered.addAll(filter(includesResult));
	}

    public Set searchExcludedFilesAndDirs()
        throws FileActionException
    {
	/* build the search tree from the exclude patterns */
        TreeRootAndIncludePatterns treeRootAndIncludePatterns = growFileTree(fileCriteria.getExcludes());
        FileLumberjack paul = new FileLumberjack(treeRootAndIncludePatterns.getRoot());
        paul.walkTree();
        retrieved_files.addAll(paul.getFiles());
        // A copy is filtered so retrieved_files itself is left unchanged by the filter.
        return(filter(new HashSet(retrieved_files)));
    }

	// Matches the token against the names in the directory at path; with more
	// tokens to come only directories are matched.
	protected Set evaluateToken(String token, boolean hasMoreTokens, String path)
        {
		Set matched_files = new HashSet();

		try
		{
			RegularExpressionEvaluator analyst = new RegularExpressionEvaluator(token);
			// With more tokens to come, only matching directories are kept so the walk can descend
			// into them.
			if (hasMoreTokens) 
			{
		        	UncFile file = (UncFile) host.makeFileObject(host.makeUrl(path));
		        	UncFile[] files = (UncFile[]) file.listFiles();
		        	for(int i = 0; i < files.length; i++)
		        	{
                            UncFile listed_file = files[i];
		        	    if (analyst.matches(listed_file.getName()))
					if (listed_file.isDirectory())
		           		     matched_files.add(listed_file);
			        }
				return matched_files;
		    }
		    HostFile[] files = null;
        	try
			{
        	        // The token is tried as a literal path; a directory with more tokens stands
        	        // for itself, otherwise its listing is matched.
        	        UncFile hostFile = (UncFile) host.makeFileObject(FileCriteriaHelper.appendSlash(path,"/") + token);
			    if (hostFile.isDirectory() && hasMoreTokens)
			    {
		   		    files = new UncFile[1];
		        	files[0] = host.makeFileObject(FileCriteriaHelper.appendSlash(host.makeUrl(FileCriteriaHelper.appendSlash(path,"/") + token),"/"));
			    }
			    else
			    {
                                files = hostFile.listFiles();
            		}
	        }
		catch (MalformedURLException e)
		{
            if (log != null) log.info("Unable to create URL from " + fileCriteria.getBaseDirectoryForRuntime() + token + ". Error message: " + e.getMessage());
		}
		// If the URL could not be built, files stays null and the empty set is returned.
		if (files != null)
		{
	        	for(int i = 0; i < files.length; i++)
		           if (analyst.matches(files[i].getName())) 
				matched_files.add(files[i]);
			return matched_files;
		}
		}
		catch (FileActionException e)
		{
		  e.printStackTrace();
		}
		catch (MalformedURLException e)
		{
		  e.printStackTrace();
		}
        return matched_files;
	}

	protected Set listAllDirectoriesAndFiles(String token, String path)
        {
		Set result = new HashSet();
        	try
		{
		        UncFile file = (UncFile) host.makeFileObject(host.makeUrl(path));
			
			UncFile[] files = (UncFile[]) file.listFiles();
		        // Every entry is returned, directories and files alike; the token only appears in
		        // the error message.
		        result.addAll(Arrays.asList(files));
		}
		catch (FileActionException e)
		{
           	     	log.log(Level.SEVERE, 
				ErrorMessages.makeUnableToListFilesAndDirectories(FileCriteriaHelper.appendSlash(path,"/") + token),e);
		} 
		catch (MalformedURLException e)
		{
                     log.log(Level.SEVERE, 
				ErrorMessages.makeUnableToListFilesAndDirectories(FileCriteriaHelper.appendSlash(path,"/") + token),e);
                } 

		return result;
	}

	protected Set listDirectories(String path)
        {
		Set result = new HashSet();
        	try
		{
		        UncFile file = (UncFile) host.makeFileObject(host.makeUrl(path));
        		UncFile[] files = (UncFile[]) file.listFiles();
        		for(int i = 0; i < files.length; i++)
			{
		           	UncFile found = files[i];
				// Plain files are dropped; a failed listing gives an empty set after logging.
				if (found.isDirectory())
					result.add(found);
			}
		}
		catch (FileActionException e)
		{
                	log.log(Level.SEVERE, ErrorMessages.makeUnableToListDirectory(FileCriteriaHelper.appendSlash(path,"/")), e);
		} 
		catch (MalformedURLException e)
		{
                     log.log(Level.SEVERE, ErrorMessages.makeUnableToListDirectory(FileCriteriaHelper.appendSlash(path,"/")), e);
                } 
		return result;
	}

    public UncFileScanner(FileCriteriaDev fileCriteria, Unc_Host host, Logger _log)
    {
        super(fileCriteria,_log);
	this.host = host;
    }
}
