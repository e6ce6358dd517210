/*
 * Stand-in for com.jscape.inet.ftp.FtpFileParser of the JSCAPE Secure iNet Factory library, which
 * can't be had: only what the project calls. A parser of directory listings the Ftp stand-in hands
 * the raw listing to.
 */
package com.jscape.inet.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public interface FtpFileParser {

    /**
     * @return the FtpFile entries of the listing
     */
    Enumeration parse(InputStream listStream, String encoding) throws IOException;
}
