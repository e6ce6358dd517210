package prisato.dev.file;

import flux.FlowContext;
import flux.file.FileActionException;
import flux.file.FileInfo;
import flux.logging.Logger;

import prisato.file.FileScanner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

/**
 * A physical file system that file criteria read from and write to: its files, streams and URLs,
 * and the setup before and cleanup after an operation.
 */
public interface FileSystemDev {

    /**
     * Opens whatever the file system needs (a connection, a temporary file) before an operation.
     */
    public void setup(FlowContext flowContext) throws Exception;

    /**
     * Performs what the file system needs after an operation on a file.
     */
    public void cleanupAfterOperation(boolean success) throws Exception;

    /**
     * Writes a new file with the given content.
     */
    public void create(InputStream content, String file) throws FileActionException;

    public String getDefaultBaseDirectory();

    public String getSeparator();

    public char getSeparatorChar();

    public HostFile makeFileObject(String name) throws FileActionException;

    /**
     * @return the name, size, dates and URL of the file
     */
    public FileInfo makeFileInfoObject(HostFile file) throws FileActionException;

    /**
     * Takes the flow context, unlike makeOutputStream.
     */
    public InputStream makeInputStream(String file, FlowContext flowContext) throws FileActionException;

    public OutputStream makeOutputStream(String file) throws FileActionException;

    /**
     * @return the URL of the file, as a string
     */
    public String makeUrl(String fileName) throws MalformedURLException;

    /**
     * @return a scanner that finds the files of the criteria on this file system
     */
    public FileScanner makeFileScanner(FileCriteriaDev criteria, FileSystemDev sourceHost, Logger log)
            throws FileActionException;

    /**
     * Public here, unlike Object.clone, so any holder of the interface can copy it.
     */
    public Object clone() throws CloneNotSupportedException;
}
