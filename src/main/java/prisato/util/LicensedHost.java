/*
 * Holds one licensed host entry: the host name or pattern, its CPU count and the host it replaces.
 * Only the constructor sets these fields.
 */
package prisato.util;

public class LicensedHost {
    
    private String hostName = null;
    private int    cpuCount = 0;
    private String replacementFor = null;
    
    public String getHostName()
    {
        return hostName;
    }

    public int getCpuCount()
    {
        return cpuCount;
    }

    public String getReplacementFor()
    {
        return replacementFor;
    }

    public LicensedHost(String hostName, int cpuCount, String replacementFor)
    {
        this.hostName = hostName;
        this.cpuCount = cpuCount;
        this.replacementFor = replacementFor;
    }

}
