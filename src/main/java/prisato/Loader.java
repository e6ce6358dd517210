package prisato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class is responsible for loading resource files from the system classpath, or the
 * current user directory, if specified to do so.
 *
 * The search order will be:
 * 1) system class path
 * 2) current class loader
 * 3) context class loader
 * 4) user directory
 *
 */
public class Loader
{


  public Loader()
  {
  }


  public Loaded load(String filename)
  {
    return load(filename, true);
  }


  public List loadAll(String filename)
  {
    return loadAll(filename, true);
  }


  public Loaded load(String filename, boolean lookInUserDir)
  {
    InputStream resourceInputStream=null;

    try
    {

      URL resource=findFileOnSystemClasspath(filename);

      if (resource!=null)
      {
        // The URL's file part becomes both the writeable name and the base name.
        String file=resource.getFile();

        //the resource was found on the system classpath
        return new Loaded(resource.openStream(), file, file);
      }


      //lets try the class loader for this class
      resourceInputStream=findFileUsingCurrentClassLoader(filename);

      if (resourceInputStream!=null)
      {
        //the resource was found using the current class loader
        return new Loaded(resourceInputStream,null, ErrorMessages.makeLoadedUsingCurrentClassLoaderInformationMessage());
      }


      //lets try the context class loader
      resourceInputStream=findFileUsingContextClassLoader(filename);

      if (resourceInputStream!=null)
      {
        //the resource was found using the context class loader
        return new Loaded(resourceInputStream,null, ErrorMessages.makeLoadedUsingCurrentClassLoaderInformationMessage());
      }

      // The user directory is tried last, and only when asked for.
      if (lookInUserDir)
      {
        return findFileInUserDir(filename);
      }

      //the resource was not found in any of the class loaders and lookInUserDir is false
      return new Loaded(null,null, filename);
    }
    catch (IOException e)
    {
      // On an I/O failure every field is null, including the base name.
      return new Loaded(null,null, null);
    }

  }


  public List loadAll(String filename, boolean lookInUserDir)
  {
    List loaded=new ArrayList();

    try
    {

      ClassLoader classLoader=ClassLoader.getSystemClassLoader();
      Enumeration systemResources=classLoader.getResources(filename);

      while(systemResources.hasMoreElements())
      {
        URL url=(URL)systemResources.nextElement();
        // System classpath hits record the requested name, not the URL, as their file names.
        loaded.add(new Loaded(url.openStream(), filename, filename));
      }

      List filesOnCurrent=findFilesUsingCurrentClassLoader(filename);

      for (Iterator it=filesOnCurrent.iterator();it.hasNext();)
      {
        URL url=(URL)it.next();
        InputStream resourceInputStream=url.openStream();

        if (resourceInputStream!=null)
        {
          //the resource was found using the current class loader
          loaded.add(new Loaded(resourceInputStream,null, ErrorMessages.makeLoadedUsingCurrentClassLoaderInformationMessage()));
        }
      }


      //lets try the context class loader
      List filesOnContext=findFilesUsingContextClassLoader(filename);

      for (Iterator it=filesOnContext.iterator();it.hasNext();)
      {
        URL url=(URL)it.next();
        InputStream resourceInputStream=url.openStream();

        if (resourceInputStream!=null)
        {
          //the resource was found using the context class loader
          loaded.add(new Loaded(resourceInputStream,null, ErrorMessages.makeLoadedUsingContextClassLoaderInformationMessage()));
        }
      }


      if (lookInUserDir)
      {
        Loaded fileInDir=findFileInUserDir(filename);

        // The user directory result is added only when a stream was actually opened.
        if (fileInDir!=null && fileInDir.getResource()!=null)
        {
          loaded.add(fileInDir);
        }
      }

    }
    catch (IOException e)
    {
      //do nothing : return what was loaded so far
    }

    return loaded;
  }


  private final Loaded findFileInUserDir(String filename)
  {
    Loaded loaded=null;

    try
    {
      loaded=new Loaded(new FileInputStream(filename), filename, filename);
    }
    catch (FileNotFoundException fnfe)
    {
      //the resource was not found in the user directory
      loaded=new Loaded(null,filename, filename);
    }
    catch (SecurityException se)
    {
      //the resource was not found in the user directory due to security
      loaded=new Loaded(null,null, filename);
    }

    return loaded;
  }


  private final InputStream findFileUsingCurrentClassLoader(String filename)
    {
    InputStream resourceInputStream=null;

    //lets try the class loader for this class
    resourceInputStream=this.getClass().getResourceAsStream("/"+filename);

    if (resourceInputStream!=null)
    {
      //the resource was found using the current class loader
      return resourceInputStream;
    }

    return null;
  }


  private final InputStream findFileUsingContextClassLoader(String filename)
  {
    InputStream resourceInputStream=null;

    // getContextClassLoader can return null, which would throw NullPointerException here.
    resourceInputStream=Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);
      if (resourceInputStream!=null)
      {
      //the resource was found using the context class loader
      return resourceInputStream;
      }

    return null;
    }


  private final List findFilesUsingContextClassLoader(String filename) throws IOException
  {
    Enumeration resources=Thread.currentThread().getContextClassLoader().getResources(filename);

    List urlList=new ArrayList();

    while (resources.hasMoreElements())
    {
      URL url=(URL)resources.nextElement();
      urlList.add(url);
    }

    return urlList;
  }


  private final List findFilesUsingCurrentClassLoader(String filename) throws IOException
  {
    Enumeration resources=this.getClass().getClassLoader().getResources(filename);

    List urlList=new ArrayList();

    while (resources.hasMoreElements())
    {
      URL url=(URL)resources.nextElement();
      urlList.add(url);
    }

    return urlList;
  }


  private final URL findFileOnSystemClasspath(String filename) throws MalformedURLException
  {
    //search the entries of the system class path with a separate URLClassLoader
    String cp = System.getProperty("java.class.path");

    //parse the URLs for the classpath
    StringTokenizer tokenizer = new StringTokenizer(cp, File.pathSeparator);

    URL[] urls=new URL[tokenizer.countTokens()];

    int index=0;

    while(tokenizer.hasMoreTokens())
    {
      String token = tokenizer.nextToken();
      try
      {
        File file = new File(token);

        // A classpath entry whose last name part equals filename is returned directly as a file
        // URL, without searching further.
        if (file.getName().equals(filename))
        {
          //we found our particular file, please don't look further
          return new URL("file:"+file.getCanonicalPath());
        }

        // Use the canonical path of the class path entry.
        token = file.getCanonicalPath();
      }
      catch (IOException e) { }

      // Make sure any directory on the classpath ends in the file separator char.
      String fileUrl = "file:" + token;
      // Directories must end with a separator for URLClassLoader to treat them as directories
      // rather than jars.
      if (token.length()>0 && token.charAt(token.length() - 1) != File.separatorChar)
      {
        File fileToken = new File(token);
        if (fileToken.isDirectory())
        {
          fileUrl = fileUrl + File.separatorChar;
        }
      }

      urls[index]=new URL(fileUrl);

      index++;
    }

    // A separate loader over the classpath URLs finds the resource's URL directly, ignoring parent
    // loaders first.
    URLClassLoader ucl=new URLClassLoader(urls);
    return ucl.findResource(filename);

  }


}
