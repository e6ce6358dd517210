/*
 * Stand-in for com.jscape.inet.ssh.util.SshParameters of the JSCAPE Secure iNet Factory library,
 * which can't be had: only what the project calls. Where and as whom the Sftp stand-in connects:
 * with a password, or with a private key file and its optional passphrase.
 */
package com.jscape.inet.ssh.util;

import java.io.File;

public class SshParameters {

    private final String hostname;
    private final int port;
    private final String username;
    private final String password;
    private final String passPhrase;
    private final File privateKeyFile;

    public SshParameters(String hostname, int port, String username, String password) {
        this(hostname, port, username, password, null, null);
    }

    public SshParameters(String hostname, int port, String username, String passPhrase, File privateKeyFile) {
        this(hostname, port, username, null, passPhrase, privateKeyFile);
    }

    public SshParameters(String hostname, int port, String username, File privateKeyFile) {
        this(hostname, port, username, null, null, privateKeyFile);
    }

    private SshParameters(String hostname, int port, String username, String password, String passPhrase, File privateKeyFile) {
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
        this.passPhrase = passPhrase;
        this.privateKeyFile = privateKeyFile;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPassPhrase() {
        return passPhrase;
    }

    public File getPrivateKeyFile() {
        return privateKeyFile;
    }
}
