package com.dratetro.workgroup.remoting;

import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.PropertyPermission;

import net.jini.loader.pref.PreferredClassLoader;

/**
 * The {@link PreferredClassLoader} that {@link RemoteClassLoaderSpi} creates for a codebase, so
 * that the jar URLs of the codebase are opened through the handlers of the given
 * {@link URLStreamHandlerFactory} (the jar cache).
 */
public class CustomPreferredClassLoader extends PreferredClassLoader
{
    /**
     * @param urls the codebase URLs.
     * @param parent the parent class loader.
     * @param exportAnnotation the annotation for classes of this loader, or <code>null</code> for
     *            the space-separated URLs.
     * @param requireDlPerm whether classes must be granted <code>DownloadPermission</code>.
     * @param factory the factory for the URL stream handlers, or <code>null</code>.
     */
    public CustomPreferredClassLoader(
            URL[] urls,
            ClassLoader parent,
            String exportAnnotation,
            boolean requireDlPerm,
            URLStreamHandlerFactory factory)
    {
        // All arguments pass straight to PreferredClassLoader. A null factory leaves the default
        // URL stream handlers in use.
        super(urls, parent, exportAnnotation, requireDlPerm, factory);
    }

    /**
     * Returns the context in which a loader for the given codebase URLs is created: the
     * permissions the policy grants to code of no particular origin, the permission to create a
     * class loader and read the <code>java.*</code> properties, and the permissions to reach
     * each of the URLs.
     * 
     * @param urls the codebase URLs.
     * @return the access control context.
     */
    public static AccessControlContext getLoaderAccessControlContext(URL[] urls)
    {
        // Reads the policy with this class's privileges, so a narrower caller context cannot make
        // Policy.getPolicy fail.
        PermissionCollection perms = (PermissionCollection) AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    // A code source with no location and no certificates gets only what the policy
                    // grants to any code.
                    CodeSource codesource = new CodeSource(null, (Certificate[]) null);
                    Policy p = Policy.getPolicy();
                    // When no policy is installed, start from an empty permission set.
                    return (null != p) ? p.getPermissions(codesource) : new Permissions();
                }
            });
        perms.add(new RuntimePermission("createClassLoader"));
        perms.add(new PropertyPermission("java.*", "read"));
        for (int i = 0; i < urls.length; i++)
        {
            try
            {
                // The connection's permission, such as a SocketPermission for an http URL, is what
                // reading that URL needs.
                Permission p = urls[i].openConnection().getPermission();
                if (null != p)
                {
                    perms.add(p);
                }
            }
            catch (IOException e)
            {
                // The URL cannot be reached, so no permission is added for it.
            }
        }
        // The domain's code source takes the first URL, or no location when the list is empty.
        ProtectionDomain pd = new ProtectionDomain(
            new CodeSource((urls.length > 0 ? urls[0] : null), (Certificate[]) null), perms);
        return new AccessControlContext(new ProtectionDomain[] { pd });
    }
}
