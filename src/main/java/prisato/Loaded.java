package prisato;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is responsible for keeping the reference for the input stream
 * of a given resource file, and the writeable file.  It also keeps
 * track of the last update time of the resource file and its writeable file name.
 *
 * baseFile is the name of the source the resource was loaded from.
 *
 * resource is set to the input stream of the loaded file if found.
 *
 * writeableFile will provide the ability to determine whether the file can be written
 * to or not.
 *
 */
public class Loaded
{

  private InputStream resource;
  private String writeableFile;
  private String baseFile;
  /**
   * The value -1 means the writeable file did not exist when this object was built.
   */
  private long lastModified=-1;


  public long getLastModified()
  {
    return lastModified;
  }


  public InputStream getResource()
  {
    return resource;
  }


  public String getFile()
  {
    return writeableFile;
  }


  /**
   * Despite the name, this returns the base source name, which may be an informational message
   * rather than a path.
   */
  public String getFileWriteableOrNot()
  {
    return baseFile;
  }


  public boolean isWriteable()
  {
    // A file name counts as writeable only when it is non-null and non-empty.
    return writeableFile!=null && !writeableFile.equals("");
  }


  public Loaded(InputStream resource, String writeableFile, String baseFile)
  {
    this.baseFile=baseFile;
    this.resource=resource;

    //check for writeableFile reference
    if (writeableFile!=null)
    {
      File writeableFileTester=new File(writeableFile);

      if (writeableFileTester.exists())
      {
        lastModified=writeableFileTester.lastModified();

        if (writeableFileTester.canWrite())
        {
          //we can write (and have done a read) so lets keep the writable name
          this.writeableFile=writeableFile;
        }

      }
      else
      {
        boolean result=false;
        try
        {
          // For a missing file, writeability is tested by creating it and then deleting it at
          // once.
          result=writeableFileTester.createNewFile();
        }
        catch (IOException e)
        {
          //we'll continue with the false result
        }

        if (result)
        {
          //the writeable file name is valid.
          this.writeableFile=writeableFile;

          //delete the file we just created
          writeableFileTester.delete();
        }
      }
    }
  }


}
