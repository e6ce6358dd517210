/*
 * Stand-in for com.jscape.inet.ftp.FtpException of the JSCAPE Secure iNet Factory library, which
 * can't be had: only what the project calls. Thrown by the Ftp and Ftps stand-ins.
 */
package com.jscape.inet.ftp;

public class FtpException extends Exception {

    public FtpException(String message) {
        super(message);
    }

    public FtpException(String message, Throwable cause) {
        super(message, cause);
    }
}
