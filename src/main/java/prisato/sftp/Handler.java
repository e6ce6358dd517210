/*
 * Makes every attempt to open a connection through this URL handler fail at once with an unchecked
 * UnsupportedOperationException that carries a prepared error message.
 */
package prisato.sftp;

import prisato.ErrorMessages;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The SFTP URL handler -- presently unsupported.
 * 
 */
public class Handler extends URLStreamHandler 
{
    public Handler() {}

    protected URLConnection openConnection(URL u) throws IOException 
    {
        throw new UnsupportedOperationException(
            ErrorMessages.makeSecureFtpURLNotSupported());
    }
}
