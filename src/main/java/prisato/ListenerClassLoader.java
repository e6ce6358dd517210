package prisato;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * An extension of ClassLoader that loads a class from a list of directories or jar files
 * which are represented by the listenerClassPath.<br>
 * Each entry of the class path is searched for the requested class (className):
 * <ul>
 * <li> if the entry is a directory then load the class from its class file
 * <li> if the entry is a jar file then load the class from the jar file
 * </ul>
 *
 */
public class ListenerClassLoader
	extends ClassLoader
{

	private File[] files;

	/**
	 * Finds the class with the specified binary name in the classpath.
	 *
	 * @param className The binary name of the class
	 * @return The resultant Class object
	 * @throws ClassNotFoundException - If the class could not be found in the classpath directories.
	 **/
	protected Class findClass(String className)
		throws ClassNotFoundException
	{
		//form the entry name for which we are searching
		String classFileName = className.replace('.', '/') + ".class";

		Class clas = null;

		//search each file in the searching path (directory or jar).
		for (int i = 0; i < files.length; i++)
		{
			//if the searching path is a directory
			if (files[i].isDirectory())
			{
				clas = useClassFile(files[i], classFileName, className);
			}
			//if the searching path is a jar file
			else if ((files[i].exists())
					  && (files[i].getAbsolutePath().toLowerCase().endsWith("jar")))
			{
				clas = useJarFile(files[i], classFileName, className);
			}

			//if the class (className) was found in one of the directory/jar entries
			if (clas != null )
			{
				//exit the loop
				break;
			}
		}

		//if the class (className) was not found.
		if (clas == null)
		{
			//make ClassNotFoundException active.
			throw new ClassNotFoundException();
		}
		else
		{
			return clas;
		}
	}


	/**
	 * This method is used to search for the resource <code>resourceName</code> in the class path entries,
	 * falling back to the superclass lookup if it is not found there.
	 * @param resourceName the name of the resource to look for.
	 * @return a <code>URL</code> object for reading the resource, or <code>null</code> if
   * the resource could not be found.
	 */
	protected URL findResource(String resourceName)
	{
	  URL resourceUrl=null;

		//search each file in the searching path (directory or jar).
		for (int i = 0; i < files.length; i++)
		{
			//if the searching path is a directory
			if (files[i].isDirectory())
			{
				try
				{
					// A bad URL for one directory is ignored and the search goes on to the next
					// entry.
					resourceUrl = useResourceFile(files[i], resourceName);
				}
				catch (MalformedURLException mue)
				{
					//keep searching
				}
			}
			//if the searching path is a jar file
			else if ((files[i].exists())
					  && (files[i].getAbsolutePath().toLowerCase().endsWith("jar")))
			{
			  try
			  {
			    ZipFile zf=new ZipFile(files[i].getAbsolutePath());
			    ZipEntry ze=zf.getEntry(resourceName);
			    zf.close();
			    if (ze!=null)
			    {
				    try
				    {
				  	  return new URL ("jar:file:"+files[i].getAbsolutePath()+"!/"+resourceName);
				    }
			      catch (MalformedURLException mue)
				    {
			  		  //keep searching
				    }
			    }
			  }
			  catch (IOException ioe)
			  {
			    //keep searching
			  }
			}

			//if the resource was found in one of the directory/jar entries
			if (resourceUrl != null )
			{
				//exit the loop
				break;
			}
		}

  	//if the resource (resourceName) was not found.
		if (resourceUrl == null)
		{
      // Only when no entry holds the resource is the lookup handed to the superclass.
      return super.findResource(resourceName);
		}
		else
		{
			return resourceUrl;
		}
	}

  /**
   * If the searching path is a directory, the method loads the class from the class file.
   * @param dir the searching path
   * @param classFileName the entry name
   * @param className the binary name
   * @return the class that is found by the method.
   */
 	private final Class useClassFile(File dir, String classFileName, String className)
 	{
 	  Class clas = null;
 	  InputStream inputStream = null;

 	  //search the file (in the directory searching path) <classFileName>.
 	  File classFile = new File(findClassFileAbsolutePath(dir, classFileName));

 	  //if the class was found then read it and get its class.
 	  if (classFile.exists())
 	  {
 	    try
 	    {
 	      // The buffer size is taken from the file length, and the file is read with a single read
 	      // call.
 	      byte[] b = new byte[(int) classFile.length()];
 	      inputStream = new FileInputStream(classFile);
 	      inputStream.read(b, 0, b.length);
 	      // defineClass throws ClassFormatError or LinkageError, not IOException, so those errors
 	      // are not caught here.
 	      clas = defineClass(className, b, 0, b.length);
 	    }
 	    catch (IOException e)
 	    {
 	      clas = null;
 	    }
 	    finally
 	    {
 	      if (inputStream != null)
 	      {
 	        try
 	        {
 	          inputStream.close();
 	        }
 	        catch (IOException ioe)
 	        {
 	          //cannot be done
 	        }
 	      }
 	    }
 	  }

    return clas;
 	}

  /**
   * If the searching path is a directory, the method returns the URL of the resource file in it.
   * @param dir the searching path
   * @param resourceFileName the resource name
   * @return the URL of the resource file, or <code>null</code> if it does not exist.
   */
 	private final URL useResourceFile(File dir, String resourceFileName)
 	  throws MalformedURLException
 	{
 	  URL clas = null;

 	  //search the file (in the directory searching path) <resourceFileName>.
 	  File classFile = new File(findClassFileAbsolutePath(dir, resourceFileName));

 	  //if the resource was found then return its URL.
 	  if (classFile.exists())
 	  {
 	  	return classFile.toURL();
 	  }

    return clas;
 	}

  /**
   * If the searching path is a jar file, the method loads the class from the class
   * entry in the jar file.
   * @param jarFile the searching path
   * @param classFileName the entry name
   * @param className the binary name
   * @return the class that is found by the method.
   */
 	private final Class useJarFile(File jarFile, String classFileName, String className)
 	{
 	  Class clas = null;
 	  InputStream inputStream = null;

 	  JarFile jar = null;


 	  try
 	  {
 	    jar = new JarFile(jarFile);

      //get the jar entry by the entry name
 	    JarEntry je = jar.getJarEntry(classFileName);

      //if this is the correct entry.
 	    if (je != null)
 	    {
 	      // The declared entry size sets the buffer; the loop then reads until it is full or the
 	      // stream ends.
 	      int size = (int) je.getSize();
 	      byte[] b = new byte[size];
 	      inputStream = jar.getInputStream(je);

 	      int chunk = 0;
 	      int readByte = 0;

 	      while ((size - readByte) > 0)
 	      {
 	        chunk = inputStream.read(b, readByte, (size - readByte));

 	        // At end of stream the rest of the buffer stays zero-filled but is still passed to
 	        // defineClass.
 	        if (chunk == -1)
 	        {
 	          break;
 	        }

 	        readByte = readByte + chunk;
 	      }

 	      clas = defineClass(className, b, 0, b.length);
 	    }

 	  }
 	  catch (IOException e)
 	  {
 	    clas = null;
 	  }
 	  finally
 	  {
 	    if (jar != null)
 	    {
 	      try
 	      {
 	        jar.close();
 	      }
 	      catch (IOException ex)
 	      {
 	        //cannot be done
 	      }
 	    }

 	    if (inputStream != null)
 	    {
 	      try
 	      {
 	        inputStream.close();
 	      }
 	      catch (IOException ioe)
 	      {
 	        //cannot be done
 	      }
 	    }
 	  }

    return clas;
 	}

  /**
   * Ensures that the path in which the class file (dir)/(entryName) is stored ends with a
   * separator.
   * @param dir the directory where the class file is stored.
   * @param entryName the class file name e.g. path/mysample.class
   * @return the absolute path of the class file.
   */
	private final String findClassFileAbsolutePath(File dir, String entryName)
	{
		String dirPlusClassFileName = dir.getAbsolutePath();

		// Adds a separator only when missing, so a root directory does not get a doubled one.
		if (!dirPlusClassFileName.endsWith(File.separator))
		{
			dirPlusClassFileName = dirPlusClassFileName + File.separator;
		}

		dirPlusClassFileName = dirPlusClassFileName + entryName;

		return dirPlusClassFileName;
	}

  /**
   *
   * @param listenerClassPath the class path that the methods look into.
   * @param parentClassLoader this class loader's parent class loader.
   */
  public ListenerClassLoader(String listenerClassPath, ClassLoader parentClassLoader)
  {
    super(parentClassLoader);
    files = new ListenerClassLoaderFileFinder(listenerClassPath).getFiles();
  }

}
