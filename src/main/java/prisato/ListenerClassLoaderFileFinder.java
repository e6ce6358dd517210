package prisato;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ListenerClassLoaderFileFinder
{
	private File[] files;

	/**
	 * This method extracts the jar files in <code>classpath</code>.
	 * @param classpath the class path that contains the class files,
	 * the jar files, and the directories that have the same characteristics.
	 */
	private final void init(String classpath)
	{
		List filesList = new ArrayList();

 	  //Makes certain that the user supplied forward slashes instead of backslashes
		//so that the parse using StringTokenizer works.
		classpath = classpath.replace('\\', '/');

    //StringTokenizer using the class path separator as a delimiter.
		StringTokenizer tokenizer = createTokenizer(classpath);

    //For each item.
		while (tokenizer.hasMoreTokens())
		{
			String pathItem = tokenizer.nextToken();

			//Creates a file from the path item. 
			File pathItemFile = new File(pathItem);

			 //if the item is directory.
			if (pathItemFile.isDirectory())
			{
				//adds the directory.
				filesList.add(pathItemFile);

	      //adds every jar file in the directory.
	      //order them in a set in order to have them in a more friendly way.
	      Set jarFilesSet = new TreeSet(new FileComparator());
				// A directory entry is followed by every jar beneath it, at any depth, sorted by
				// absolute path.
				getAllJarFiles(pathItemFile, jarFilesSet);

				for (Iterator it = jarFilesSet.iterator(); it.hasNext();)
				{
					filesList.add((File) it.next());
				}
			}
			else
			{
				// Non-directories are added even if they do not exist; the class loader filters
				// them later.
				filesList.add(pathItemFile);
			}
		}

		loadFilesArray(filesList);
	}

	private final StringTokenizer createTokenizer(String classpath)
	{
		String pathSeparator = System.getProperty("path.separator");

		// Where the separator is ';', a ':' becomes ';' unless two characters earlier is ';',
		// which keeps drive letters like C: intact.
		if (!pathSeparator.equals(":"))
		{
			char[] chars = classpath.toCharArray();

			for (int i = 0; i < chars.length; i++)
			{
				if ((chars[i] == ':') && (i > 1))
				{
					if (chars[i - 2] != ';')
					{
						chars[i] = ';';
					}
				}
				else if (chars[i] == ';')
				{
					// A ';' at index 1, or two characters after another ';', is read as a drive
					// colon and restored to ':'.
					if (i == 1)
					{
						chars[i] = ':';
					}
					else if (i > 1)
					{
						if (chars[i - 2] == ';')
						{
							chars[i] = ':';
						}
					}
				}
			}

			classpath = new String(chars);
		}
		else
		{
			// Where the separator is ':', every ';' is treated as a list separator.
			classpath = classpath.replace(';', ':');
		}

		return new StringTokenizer(classpath, System.getProperty("path.separator"));
	}

	private final void loadFilesArray(List filesList)
	{
		files = new File[filesList.size()];

		int counter = 0;

		for (Iterator it = filesList.iterator(); it.hasNext();)
		{
			files[counter++] = (File) it.next();
		}
	}

	/**
	 * This method collects every <code>file</code> that has jar extension into
	 * the <code>jarFilesSet</code>.
	 * @param file the file that has the jar files.
	 * @param jarFilesSet the set of jar files.
	 */
	private final void getAllJarFiles(File file, Set jarFilesSet)
	{
		// listFiles returns null for an unreadable directory, which is then skipped.
		File[] jarsAndDirs = file.listFiles(new JarFileAndDirFilter());

		if (jarsAndDirs == null)
		{
			return;
		}

		for (int i = 0; i < jarsAndDirs.length; i++)
		{
			if (jarsAndDirs[i].isDirectory())
			{
				getAllJarFiles(jarsAndDirs[i], jarFilesSet);
			}
			else
			{
				jarFilesSet.add(jarsAndDirs[i]);
			}
		}
	}

	public File[] getFiles()
	{
		if (files == null)
		{
			// A null or empty classpath gives an empty array, so loaders search nothing.
			return new File[0];
		}
		else
		{
			return files;
		}
	}

  /**
   *
   * @param listenerClassPath a class path that could have class files, jar files
   * and theirs directories in order to search for the class of the engine's
   * plugins.
   */
  public ListenerClassLoaderFileFinder(String listenerClassPath)
  {
    //extracts all the directories and files given in the class path.
  	if ((listenerClassPath != null) && (!"".equals(listenerClassPath)))
    {
      init(listenerClassPath);
    }
  }

  private class FileComparator implements Comparator
  {

    public int compare(Object o1, Object o2)
    {
    	// Ordering by absolute path also removes duplicate jars reached twice.
    	return ((File)o1).getAbsolutePath().compareTo(((File)o2).getAbsolutePath());
    }

  }

  private class JarFileAndDirFilter implements FileFilter
  {

    public boolean accept(File file)
    {
    	if (file.isDirectory())
    	{
    		return true;
    	}
    	else
    	{
    	  return file.getName().toLowerCase().endsWith("jar");
    	}
    }

  }

}
