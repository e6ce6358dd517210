/*
 * Implements the host operations for the local file system with java.io. Files, directories,
 * streams, file-info records and file: URLs all use the given paths, so relative paths resolve
 * against the JVM's working directory. Setup and every cleanup method do nothing, because there is
 * no connection to manage. All instances are interchangeable: equals accepts any Local_Host, and
 * the hash depends only on the class name.
 */
package prisato.variables.file;

import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileInfo;
import flux.file.LocalHost;

import prisato.dev.file.FileCriteriaDev;
import prisato.dev.file.HostDev;
import prisato.dev.file.HostFile;
import prisato.file.FileCriteriaHelper;
import prisato.file.LocalFile;
import prisato.file.LocalFileInfo;
import prisato.file.streaming.input.LocalInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class Local_Host extends AbstractHost implements HostDev, LocalHost, Serializable
{

    public boolean equals(Object obj)
    {
        return obj instanceof Local_Host;
    }

    public int hashCode()
    {
        return getClass().getName().hashCode();
    }

    public void cleanup()
    {
        return;
    }

    public void cleanup(FileCriteriaDev criteria) throws Exception
    {
        return;
    }

    public void cleanupAfterOperation(boolean success) throws Exception
    {
        return;
    }

    public void cleanupSources(FileCriteriaDev sources, FileCriteriaDev targets, boolean isLastCriteria, boolean isMove) throws Exception
    {
        return;
    }

    public void cleanupTargets(FileCriteriaDev targets, FileCriteriaDev sources) throws Exception
    {
        return;
    }

    /**
     * Returns a new instance rather than a copy, which equals treats as identical because the
     * class has no state of its own.
     */
    public Object clone()
    {
        return new Local_Host();
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1. A null stream leaves an empty
     * file, since FileOutputStream has already created or truncated it. The input stream is not
     * closed here.
     */
    public void create(InputStream data, String remoteFile) throws FileActionException
    {
        try
        {
            final File localFile = new File(remoteFile);
            final FileOutputStream writer = new FileOutputStream(localFile);
            if (writer != null && data != null)
            {
                final byte[] contents = new byte[8192];
                synchronized (contents)
                {
                    for (int read = 0; (read = data.read(contents)) >= 0;)
                    {
                        writer.write(contents, 0, read);
                    }
                }
            }

            if (writer != null)
            {
                writer.close();
            }
        }
        catch (IOException e)
        {
            throw new FileActionException(e, null, null);
        }
    }

    /**
     * Reports success by existence, so a directory that already exists, or a plain file at that
     * path, also gives true.
     */
    public boolean createAsDirectory(String dir)
    {
        final File d = new File(dir);
        d.mkdirs();

        return d.exists();
    }

    /**
     * Creates any missing parent directories first, then returns true if the file exists
     * afterwards, including when it already existed.
     */
    public boolean createAsFile(String file) throws FileActionException
    {
        final File f = new File(file);
        final File parent = f.getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
        try
        {
            f.createNewFile();
        }
        catch (IOException e)
        {
            throw new FileActionException(e, null, null);
        }
        return f.exists();
    }

    public String getHostProtocolString()
    {
        return "Local Host";
    }

    public String getDefaultBaseDirectory()
    {
        return ".";
    }

    public String getSeparator()
    {
        return File.separator;
    }

    public char getSeparatorChar()
    {
        return File.separatorChar;
    }

    /**
     * Builds the record from the path as given, without first checking that the file exists.
     */
    public FileInfo makeFileInfoObject(String absolutePath)
    {
        File localFile;

        if (FileCriteriaHelper.isEndedWithSlash(absolutePath))
        {
            localFile = new File(absolutePath);
        }
        else
        {
            localFile = new File(absolutePath);
        }

        return makeLocalFileInfo(new LocalFile(localFile), absolutePath);
    }

    /**
     * Copies metadata from the file; a URL that cannot be built is stored as null instead of
     * failing the call.
     */
    private final FileInfo makeLocalFileInfo(LocalFile localFile, String absolutePath)
    {
        LocalFileInfo info = new LocalFileInfo();
        info.setFilename(localFile.getName());
        info.setLastModified(new Date(localFile.lastModified()));
        info.setParent(localFile.getParent());
        info.setRead(localFile.canRead());
        info.setWrite(localFile.canWrite());
        info.setSize(localFile.length());

        try
        {
            info.setUrl(new URL(makeUrl(absolutePath)));
        }
        catch (MalformedURLException e)
        {
            info.setUrl(null);
        }
        return info;
    }


    /**
     * The cast requires a LocalFile; the URL is built from that file's absolute path.
     */
    public FileInfo makeFileInfoObject(HostFile file) throws FileActionException
    {
        return makeLocalFileInfo((LocalFile) file, file.getAbsolutePath());
    }

    /**
     * Constructs the proper URL for a file.
     * @param fileName
     *            the path to the file
     * @return the newly constructed URL
     */
    public String makeUrl(String fileName) throws MalformedURLException
    {
        String machine = "";
        if (FileCriteriaHelper.isUNCPath(fileName))
        {
            machine = "/";
        }
        else if (!FileCriteriaHelper.isStartedWithSlash(fileName))
        {
            // a path such as C:/templates gets a leading '/' so the url becomes file:///C:/templates
            machine = "/";
        }
        // Separators are normalized to '/' by replaceHostSlashes before the path is appended.
        String stringURL = new StringBuffer().append("file://").append(machine).append(FileCriteriaHelper.replaceHostSlashes(fileName, "/".charAt(0))).toString();
        // throws MalformedURLException for an invalid url
        new URL(stringURL);
        return stringURL;
    }

    public HostFile makeFileObject(String path)
    {
        return new LocalFile(path);
    }

    /**
     * Returns null when the parent is not a LocalFile, which includes a null parent.
     */
    public HostFile makeFileObject(HostFile parent, String name)
    {
        if (parent instanceof LocalFile)
        {
            return new LocalFile((LocalFile) parent, name);
        }
        return null;
    }

    /**
     * The path and length go to LocalInputStream only when exists() is true; otherwise null and 0
     * are passed, and opening the file decides whether the call fails.
     */
    public InputStream makeInputStream(String file, FlowContext flowContext) throws FileActionException
    {
        final File fileInstance = new File(file);
        try
        {
            if (fileInstance.exists())
            {
                return new LocalInputStream(new BufferedInputStream(new FileInputStream(file)),
                        fileInstance.getAbsolutePath(),
                        fileInstance.length(),
                        flowContext);
            }
            return new LocalInputStream(new BufferedInputStream(new FileInputStream(file)), null, 0L, flowContext);
        }
        catch (IOException e)
        {
            throw new FileActionException(e, null, null);
        }
    }

    /**
     * Returns the path unchanged; no temporary copy is made for local files.
     */
    public String makeLocalTemp(String file)
    {
        return file;
    }

    /**
     * Opening creates or truncates the file; a failure is wrapped with null file lists.
     */
    public OutputStream makeOutputStream(String file) throws FileActionException
    {
        try
        {
            return new BufferedOutputStream(new FileOutputStream(file));
        }
        catch (IOException e)
        {
            throw new FileActionException(e, null, null);
        }
    }

    public void setup(FlowContext flowContext)
    {
        return;
    }

}
