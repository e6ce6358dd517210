package prisato.ftps;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The FTPS (FTP over SSL) URL handler -- presently unsupported. It lets the ftps URLs that
 * Ftps_Host makes for file action and trigger results be built, as the
 * factory registers the prisato package for URL handlers.
 */
public class Handler extends URLStreamHandler 
{
    /**
     * The public no-argument constructor lets the handler be made from its class name alone when a
     * URL with the ftps protocol is built.
     */
    public Handler() {}

    /**
     * Every URL with this handler fails here with an unchecked exception, so callers never receive
     * a connection.
     */
    protected URLConnection openConnection(URL u) throws IOException 
    {
        throw new UnsupportedOperationException("Ftps url not supported.");
    }
}
