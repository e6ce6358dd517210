package com.dratetro.workgroup.remoting;

import com.dratetro.workgroup.remoting.codebase.DigestFileToUrlStrategy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.rmi.server.RMIClassLoader;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Lombok;
import net.jini.loader.pref.PreferredClassProvider;

import sun.net.www.protocol.file.FileURLConnection;
import sun.net.www.protocol.jar.Handler;
import sun.net.www.protocol.jar.JarURLConnection;

/**
 * Subclass of {@link net.jini.loader.pref.PreferredClassProvider} that inserts
 * {@link CustomPreferredClassLoader} as the class loader used by 
 * {@link java.rmi.server.RMIClassLoader}.
 * <p>
 * This class also overrides the <code>getClassAnnotation()</code> methods:
 * class loaders are annotated with the value of the
 * <code>java.rmi.server.codebase</code> property, and a private marker class
 * gets a fixed annotation so that {@link #isInstalled()} can detect whether
 * this provider is in use.
 */

public class RemoteClassLoaderSpi extends PreferredClassProvider {

    // Marker class whose fixed annotation shows whether this provider is installed.
    private static class MagicClass { 
        private MagicClass() {
            assert false;
        } 
        static final String ANNOTATION =
                "http://abracadabra/";
    } 
    
    private static final Logger s_logger = Logger.getLogger(RemoteClassLoaderSpi.class.getPackage().getName());
    
    private static final boolean USE_JAR_CACHING = Boolean.parseBoolean(
            System.getProperty("com.dratetro.workgroup.remoting.useJarCaching", "true"));
    
    static { 
        // Runs before the s_codebase declaration below; since that field has no initializer, the
        // value stored here is kept rather than reset to null.
        loadCodebaseFromProperty();
    } 
    
    private static String s_codebase;
    
    /**
     * Set the internal <i>codebase</i> value to the current value of <code>
     * "java.rmi.server.codebase</code>.  This is done automatically when the 
     * class is loaded but may be done manually as well so that any subsequent 
     * change to the property is picked up.  A blank value is stored as
     * <code>null</code>.
     */
    public static void loadCodebaseFromProperty() {
        String codebase = System.getProperty("java.rmi.server.codebase");
        if (null != codebase) {
            // Doing this so no separate variable is needed.
            codebase = codebase.trim();
            // A codebase of only whitespace becomes null, so getClassAnnotation(ClassLoader) then
            // answers null instead of an empty string.
            codebase = (0 < codebase.length()) ? codebase : null; 
        } 
        s_codebase = codebase;
    } 
    
    public static boolean isInstalled() { 
        // Only this provider maps MagicClass to the fixed annotation, so any other answer
        // (including null from another provider) means a different provider is installed.
        String magicAnnotation = RMIClassLoader.getClassAnnotation(MagicClass.class);
        return (null != magicAnnotation) && magicAnnotation.equals(MagicClass.ANNOTATION);
    } 
    
    /**
     * @see net.jini.loader.pref.PreferredClassProvider#getClassAnnotation(java.lang.Class)
     */
    public String getClassAnnotation(Class cl) {
        //
        // When it's the MagicClass return the magic annotation; otherwise
        // answer with the same as the superclass.
        // 
        return (cl == MagicClass.class) ? MagicClass.ANNOTATION :
            super.getClassAnnotation(cl);
    } 
    
    /**
     * Every loader gets the same annotation, the property value read by loadCodebaseFromProperty,
     * regardless of which URLs the loader actually uses.
     */
    protected String getClassAnnotation(ClassLoader loader) {
    	//
    	// Return the previously-saved codebase.
    	//
    	return s_codebase;
    }
    
    protected ClassLoader createClassLoader(
            final URL[] urls, 
            final ClassLoader parent, 
            final boolean requireDlPerm) {
    	// The loader is built inside doPrivileged with the context from
    	// getLoaderAccessControlContext, so creation runs with the permissions held for those
    	// codebase URLs.
    	return (ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
    		public Object run() {
    			// When caching is off, the null factory is handed to CustomPreferredClassLoader in
    			// place of the caching handler.
    			URLStreamHandlerFactory handlerFactory = 
    			        USE_JAR_CACHING ? new JarCachingStreamHandlerFactory() : null;
    				return new CustomPreferredClassLoader(
    						urls, 
    						parent, 
    						null, // no load context as the parent loader	
    						requireDlPerm,
    						handlerFactory);
    		} 
    	}, // Grant the permissions our classes carry for each codebase URL. 
    	CustomPreferredClassLoader.getLoaderAccessControlContext(urls));
    } 
    
    private static final class JarCachingStreamHandlerFactory implements URLStreamHandlerFactory {
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if ("jar".equals(protocol)) {
                return new AvidJarURLStreamHandler();
            } 
            // For all other protocols instantiate the JDK's own
            // sun.net.www.protocol.<protocol>.Handler.
            return AccessController.doPrivileged(
                new PrivilegedAction<URLStreamHandler>() {
                public URLStreamHandler run() {
                    String name = "sun.net.www.protocol." + protocol + ".Handler";
                    try {
                        Class c = Class.forName(name);
                        return (URLStreamHandler) c.newInstance();
                    } 
                    catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } 
                    catch (InstantiationException e) {
                        e.printStackTrace();
                    } 
                    catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } 
                    // Reached only after one of the reflective failures above; the message is
                    // concatenated without a space before "system".
                    throw new InternalError("could not load " + protocol + "system protocol handler");
                } 
            });                 
        } 
        // handling concurrent access to Jar files
        private final static Map<File, Object> s_locks = new HashMap<File, Object>();        
        
        /**
         * Every jar: URL opened through this loader gets a CachingJarURLConnection, so the jar
         * file part may be redirected to the local cache.
         */
        private final class AvidJarURLStreamHandler extends Handler {
            protected URLConnection openConnection(URL u) throws IOException {    
                s_logger.finest("NEW JAR URL CONNECTION FOR " + u);
                return new CachingJarURLConnection(u, this);            
            } 
        } 
        
        private final class CachingJarURLConnection extends JarURLConnection {
            
            private Permission m_origPermission = null;
            
            public CachingJarURLConnection(URL u, Handler handler) throws MalformedURLException, IOException {
                super(u, handler);
            } 
            
            // This is where we transform the URL of the url to a cache file
            public URL getJarFileURL() {
                // Any IOException from the cache lookup is logged and the original jar file URL is
                // returned, so loading goes on without the cache.
                URL jarUrl = super.getJarFileURL();
                try {
                    jarUrl = transformUrl(jarUrl);
                } 
                catch (IOException e) {
                    s_logger.log(Level.WARNING, "unexpected exception checking the jar cache", e);
                } 
                s_logger.finest("JAR URL = " + jarUrl);
                return jarUrl;
            } 
            /**
             * After a cache hit or fill, the permission of a connection to the original remote URL
             * is reported instead of the local file permission, so security checks see the
             * codebase URL.
             */
            public Permission getPermission() throws IOException {
                if (null == m_origPermission) 
                    return super.getPermission();
                else 
                    return m_origPermission;                    
            }
            
            private URL transformUrl(URL u) throws IOException {
                URL returnURL = null;
                // only jar paths accepted by the digest strategy are cached
                String path = u.getPath();
                // Paths the digest strategy rejects are never cached and resolve to the original
                // URL unchanged.
                if (DigestFileToUrlStrategy.validate(path)) {
                    returnURL = AccessController.doPrivileged(
                            new PrivilegedAction<URL>() {
                                public URL run() {
                                    try {
                                        return getCachedUrl(u);
                                    } 
                                    catch (MalformedURLException e) {                            
                                        // A malformed cached URL is treated as a miss, so the
                                        // original URL is used.
                                        return null;
                                    } 
                                } 
                            }
                            );    
                } 
                
                if (null == returnURL) {
                    returnURL = u;
                } 
                s_logger.finest("RESOLVE TO " + returnURL);
                return returnURL;
            } 
            
            private URL getCachedUrl(URL u) throws MalformedURLException {
                String path = u.getPath();
                URL returnURL = null;  // by default fall through to the original
                File jarFile = getJarCacheFile(path);
                if (null != jarFile) {                    
                    // One lock object per cache file serializes the exists check and the download,
                    // so two connections never write the same file at once.
                    synchronized (getJarFileLock(jarFile)) {
                        if (jarFile.exists()) {
                            try {
                                // keep the permission of a connection to the original URL
                                m_origPermission = new URL(u.toString()).openConnection().getPermission();
                                returnURL = jarFile.toURL();
                                s_logger.finer("Cache hit: " + u);
                            } catch (IOException e) {
                                s_logger.log(Level.WARNING, "Failed to set up cache hit: " + u, e);
                            }
                        } else {
                            try {
                                s_logger.finer("Cache miss: " + u);
                                // Any failure while caching, including digest validation, is
                                // logged and leaves returnURL null, so the caller falls back to
                                // the original URL.
                                m_origPermission = cacheJar(u, jarFile);
                                returnURL = jarFile.toURL();
                                s_logger.info("Cache miss now cached " + u);
                            } catch (Throwable t) {
                                s_logger.log(Level.WARNING, "Failed to cache URL: " + u, t);
                            }
                        }
                    }
                    
                    // If returnURL isn't null, then it might have a permission we want.
                    if (null != returnURL) {
                        // Copied into a final local so the anonymous handler below can capture it;
                        // the value is fixed at the point this line runs.
                        final Permission perm = m_origPermission; // holder for Permission
                        // This file handler returns connections whose permission is the remote
                        // one, so reading the cached file is checked like reading from the
                        // codebase.
                        URLStreamHandler fileHandler = new sun.net.www.protocol.file.Handler() {
                            protected URLConnection createFileURLConnection(URL url, File file) {
                                try {
                                    return new FileURLConnection(url, file) {
                                        public Permission getPermission() throws IOException {
                                            return (null == perm) ? super.getPermission() : perm;
                                        }
                                    };
                                } catch (Throwable ex) {
                                    // createFileURLConnection cannot declare checked exceptions,
                                    // so they are rethrown unchecked.
                                    throw Lombok.sneakyThrow(ex);
                                }
                            }
                        };
                        // The cached file URL is rebuilt with the custom handler so its
                        // connections carry the captured permission.
                        returnURL = new URL(
                                null,
                                returnURL.toString(),
                                fileHandler);
                    }
                }
                
                return returnURL;
            }
            
            private Object getJarFileLock(File jarFile) {
                synchronized (s_locks) {
                    // Lock entries are added and never removed, so the map grows by one per
                    // distinct cache file.
                    Object lock = s_locks.get(jarFile);
                    if (null == lock) {
                        lock = new Object();
                        s_locks.put(jarFile, lock);
                    } 
                    return lock;
                } 
            } 
            
            private File getJarCacheFile(String path) {
                // compute the filename by stripping off the leading '/',
                // doubling '_' and replacing anything that's not [\w\-\.] with '_'
                File returnVal = null;
                try {
                    File cachedir = JiniConfigUtility.getInstanceJiniAppDataConfigFile("jarcache");
                    // With no usable cache directory this returns null and the caller uses the
                    // original URL.
                    if (cachedir.exists() || cachedir.mkdirs()) {
                        // Assumes the path starts with '/'; an empty path would throw
                        // StringIndexOutOfBoundsException.
                        String stripped = path.substring(1);
                        // Doubling '_' before the replacement keeps names distinct, for example
                        // "/a_b/c" gives "a__b_c" while "/a/b_c" gives "a_b__c".
                        String leaf = stripped.replaceAll("_", "__").replaceAll("[^\\w\\-\\.]","_");
                        returnVal = new File(cachedir, leaf);
                    }
                } 
                catch (IOException ex) {
                    // this is unexpected but we can still continue without the cache
                } 
                return returnVal;                
            }
            
            private Permission cacheJar(URL u, File jarFile) throws IOException, DigestFileToUrlStrategy.DigestValidationException {
                // The whole jar is held in memory first; 80,000 bytes is only the initial capacity
                // and the buffer grows as needed.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(80*1000); // default a 80K
                // a new URL built from the string form is opened rather than the given instance
                final URLConnection connection = new URL(u.toString()).openConnection();
                final InputStream stream = connection.getInputStream();
                try { // finally close the the InputStream
                    BufferedInputStream bis = new BufferedInputStream(stream);
                    try { // finally close the BufferedInputStream
                        byte[] buf = new byte[4096];
                        int bytesRead;
                        // Reads until end of stream (-1); a zero-length read writes nothing.
                        while((bytesRead = bis.read(buf)) >= 0) {
                            if (bytesRead > 0)
                                baos.write(buf, 0, bytesRead);
                        }
                    } 
                    finally {
                        bis.close(); 
                    } 
                } 
                finally {
                    stream.close(); 
                } 

                // validate the downloaded bytes against the digest in the path
                DigestFileToUrlStrategy.validate(u.getPath(), baos.toByteArray());
                
                boolean success = false;
                try {
                    FileOutputStream fos = new FileOutputStream(jarFile);
                    try {
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        try {
                            bos.write(baos.toByteArray());
                        } 
                        finally {
                            bos.close();
                        }
                    } 
                    finally {
                        fos.close(); 
                    } 
                    success = true;
                } 
                finally {
                    if (! success) {
                        // A failed write deletes the file so a later lookup does not take a
                        // truncated jar as a cache hit.
                        jarFile.delete(); // don't leave a partial file in the cache
                    } 
                } 
                // Taken from the connection to the original URL so the cached copy reports the
                // remote permission.
                return connection.getPermission();
            }             
        }
    }
  
}
