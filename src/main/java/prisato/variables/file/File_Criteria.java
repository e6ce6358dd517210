package prisato.variables.file;

import flux.file.Host;

import prisato.dev.file.FileSystemDev;
import prisato.dev.file.HostDev;

/**
 * Persistent variable for file criteria on a host; the host is the local file system, and the base
 * directory its default one, until others are set.
 */
public class File_Criteria extends AbstractFileCriteria {

    /**
     * Each instance gets its own local host until setHost replaces it.
     */
    public HostDev host = new Local_Host();

    public File_Criteria() {
        // equals and hashCode need a base directory; a new criteria starts at the host's default.
        setBaseDirectory(host.getDefaultBaseDirectory());
    }

    public FileSystemDev getFileSystem() {
        return host;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        // The cast requires a HostDev; any other Host throws ClassCastException.
        this.host = (HostDev) host;
    }

    /**
     * The host is cloned too, so the clone shares no host state with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        File_Criteria theClone = (File_Criteria) super.clone();
        if (host != null) {
            // A null host stays null in the clone.
            theClone.host = (HostDev) host.clone();
        }
        return theClone;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof File_Criteria) || !super.equals(o)) {
            return false;
        }
        final File_Criteria other = (File_Criteria) o;
        // Two null hosts count as equal.
        return host != null ? host.equals(other.host) : other.host == null;
    }

    public int hashCode() {
        // Uses the same parts as equals. Example: a super hash of 1 and a host hash of 2 give 29 +
        // 2 = 31.
        return 29 * super.hashCode() + (host != null ? host.hashCode() : 0);
    }
}
