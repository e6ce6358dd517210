package prisato.file.streaming.output;

import flux.file.FileActionException;

import prisato.file.FtpClientAdapter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * FTP output stream that, once closed, changes the client back to clientBasePath, if one was
 * given.
 */
public class FtpOutputStream extends FluxOutputStream {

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

    /**
     * The wrapped stream is closed first, so the transfer is finished before the working directory
     * changes.
     */
    public void close() throws IOException {
        super.close();
        // A null or empty base path skips the directory change, so a stream built with only
        // jOutput never touches the null client.
        if (clientBasePath == null ||
                clientBasePath.equalsIgnoreCase("")) {
            //Do nothing
        } else {
            try {
                client.changeWorkingDirectory(clientBasePath);
            } catch (FileActionException e) {
                // Only the message is carried over into the IOException, not the original
                // exception.
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Builds a stream with no client and no base path, so closing only closes the wrapped stream.
     */
    public FtpOutputStream(OutputStream jOutput) {
        super(jOutput);
    }

    public FtpOutputStream(OutputStream jOutput, FtpClientAdapter client) {
        this(jOutput);
        this.client = client;
    }

    public FtpOutputStream(OutputStream jOutput, FtpClientAdapter client,
                           String clientBasePath) {
        this(jOutput, client);
        this.clientBasePath = clientBasePath;
    }
}
