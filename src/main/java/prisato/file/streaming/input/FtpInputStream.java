/*
 * An input stream bound to an FTP client adapter, with all reading and progress reporting from
 * FluxInputStream. On close it shuts the wrapped stream and then moves the client's working
 * directory to clientBasePath when that is non-empty. A FileActionException from that change is
 * rethrown as an IOException. The constructors differ only in which of client, base path, file
 * path and size they fill in.
 */
package prisato.file.streaming.input;

import flux.FlowContext;
import flux.file.FileActionException;

import prisato.file.FtpClientAdapter;

import java.io.IOException;
import java.io.InputStream;

public class FtpInputStream extends FluxInputStream {

    private FtpClientAdapter client;
    private String clientBasePath;

    /**
     * Getter for property client.
     *
     * @return Value of property client.
     */
    public FtpClientAdapter getClient() {
        return client;
    }

    /**
     * Setter for property client.
     *
     * @param client New value of property client.
     */
    public void setClient(FtpClientAdapter client) {
        this.client = client;
    }

    /**
     * Getter for property clientBasePath.
     *
     * @return Value of property clientBasePath.
     */
    public String getClientBasePath() {
        return clientBasePath;
    }

    /**
     * Setter for property clientBasePath.
     *
     * @param clientBasePath New value of property clientBasePath.
     */
    public void setClientBasePath(String clientBasePath) {
        this.clientBasePath = clientBasePath;
    }

    public void close() throws IOException {
        // The wrapped stream is closed before the directory change, so it is shut even when the
        // change fails. If this close throws, the directory is not changed.
        super.close();
        try {
            // A null or empty base path means no directory change. Comparing with "" ignoring case
            // is the same as an emptiness test.
            if (clientBasePath == null ||
                    clientBasePath.equalsIgnoreCase("")) {
                //Do nothing
            } else {
                // Needs a non-null client whenever a base path is set, or this throws
                // NullPointerException.
                client.changeWorkingDirectory(clientBasePath);
            }
        } catch (FileActionException e) {
            // Only the message is carried over; the FileActionException is not attached as the
            // cause.
            throw new IOException(e.getMessage());
        }
    }

    public FtpInputStream(InputStream stream, FtpClientAdapter client,
                          FlowContext flowContext) {
        super(stream, flowContext);
        this.client = client;
    }

    public FtpInputStream(InputStream stream, FtpClientAdapter client,
                          String clientBasePath, FlowContext flowContext) {
        this(stream, client, flowContext);
        this.clientBasePath = clientBasePath;
    }

    public FtpInputStream(InputStream jInput, String absoluteFilePath,
                          long fileSize, FtpClientAdapter client,
                          String clientBasePath, FlowContext flowContext) {
        // Sets path and size directly, with the same effect as the base class's four-argument
        // constructor.
        super(jInput, flowContext);
        this.client = client;
        this.clientBasePath = clientBasePath;
        this.absoluteFilePath = absoluteFilePath;
        this.fileSize = fileSize;
    }

    public FtpInputStream(InputStream jInput, String absoluteFilePath,
                          long fileSize, FtpClientAdapter client,
                          FlowContext flowContext) {
        super(jInput, flowContext);
        this.client = client;
        this.absoluteFilePath = absoluteFilePath;
        this.fileSize = fileSize;
    }
}
