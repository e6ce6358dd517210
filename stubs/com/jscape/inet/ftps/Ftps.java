/*
 * Stand-in for com.jscape.inet.ftps.Ftps of the JSCAPE Secure iNet Factory library, which can't
 * be had: only the members the project calls. The Ftp stand-in over TLS, through the FTPS client
 * of Apache Commons Net: explicit TLS (AUTH TLS) by default, AUTH_SSL for explicit SSL and
 * IMPLICIT_SSL for a TLS connection from the start. Server certificates are not checked.
 */
package com.jscape.inet.ftps;

import com.jscape.inet.ftp.Ftp;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

import java.io.IOException;

public class Ftps extends Ftp {

    public static final int AUTH_TLS = 0;
    public static final int AUTH_SSL = 1;
    public static final int IMPLICIT_SSL = 2;

    private int connectionType = AUTH_TLS;

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    protected FTPClient makeClient() {
        final FTPSClient ftps = new FTPSClient(connectionType == AUTH_SSL ? "SSL" : "TLS", connectionType == IMPLICIT_SSL);
        if (connectionType == AUTH_SSL) {
            ftps.setAuthValue("SSL");
        }
        ftps.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
        return ftps;
    }

    /**
     * Data connections are protected too.
     */
    protected void afterLogin() throws IOException {
        ((FTPSClient) client).execPBSZ(0);
        ((FTPSClient) client).execPROT("P");
    }
}
