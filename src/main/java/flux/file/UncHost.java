/*
 * Network host that also carries a domain, for UNC-style paths.
 */
package flux.file;

public interface UncHost extends NetworkHost {
    String getDomain();
    void setDomain(String domain);
}
