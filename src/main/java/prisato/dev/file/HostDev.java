package prisato.dev.file;

import flux.file.Host;

/**
 * A host as the engine sees it: a file system behind a flux.file.Host.
 */
public interface HostDev extends FileSystemDev, Host {

    /**
     * @return the kind of host and its name, for messages
     */
    public String getHostProtocolString();
}
