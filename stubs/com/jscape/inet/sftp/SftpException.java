/*
 * Stand-in for com.jscape.inet.sftp.SftpException of the JSCAPE Secure iNet Factory library,
 * which can't be had: only what the project calls. Thrown by the Sftp stand-in.
 */
package com.jscape.inet.sftp;

public class SftpException extends Exception {

    public SftpException(String message) {
        super(message);
    }

    public SftpException(String message, Throwable cause) {
        super(message, cause);
    }
}
