package com.dratetro.workgroup.remoting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.RMIClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import com.dratetro.workgroup.remoting.codebase.DigestFileToUrlStrategy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodebaseSetupTest
{
    @TempDir Path dir;

    @Test
    void codebaseSetupServesTheJarsOfItsDirectoryAndClassesLoadFromThem() throws Exception
    {
        // a codebase directory with one jar holding a class this JVM does not have
        Path src = Files.createDirectories(dir.resolve("src/dl"));
        // The class is compiled here so that it is nowhere on this JVM's classpath and can only
        // come from the jar.
        Files.writeString(src.resolve("Downloaded.java"), "package dl; public class Downloaded {}");
        Path classes = Files.createDirectories(dir.resolve("classes"));
        // Needs a JDK, since a runtime without a compiler gives no system compiler; 0 is the
        // compiler's success code.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), src.resolve("Downloaded.java").toString()));
        Path codebase = Files.createDirectories(dir.resolve("codebase"));
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(codebase.resolve("service-dl.jar").toFile()), new Manifest()))
        {
            jos.putNextEntry(new JarEntry("dl/Downloaded.class"));
            jos.write(Files.readAllBytes(classes.resolve("dl/Downloaded.class")));
        }
        // Class loading below must go through this project's RMI class loader provider.
        assertTrue(RemoteClassLoaderSpi.isInstalled());

        // Kept so the property can be put back however the test ends.
        String before = System.getProperty("java.rmi.server.codebase");
        ClientCodebaseSetup setup = ClientCodebaseSetup.useLocalAndRemoteCodebases(codebase.toFile());
        setup.install();
        try
        {
            String annotation = System.getProperty("java.rmi.server.codebase");
            assertNotNull(annotation);
            // The property must hold exactly one URL, possibly with surrounding spaces.
            URL url = new URL(annotation.trim());
            assertTrue(url.toString().startsWith(setup.getServedCodebaseUrl()), url.toString());
            byte[] served;
            try (InputStream in = url.openStream())
            {
                served = in.readAllBytes();
            }
            assertArrayEquals(Files.readAllBytes(codebase.resolve("service-dl.jar")), served);
            // The URL path carries a digest of the jar: the served bytes pass, any other bytes are
            // refused.
            DigestFileToUrlStrategy.validate(url.getPath(), served);
            assertThrows(DigestFileToUrlStrategy.DigestValidationException.class,
                () -> DigestFileToUrlStrategy.validate(url.getPath(), "other".getBytes()));

            // a process that does not serve that codebase itself loads the class from it
            restore(before);
            // downloading code needs the security manager the process installs when it registers a service
            if (null == System.getSecurityManager())
            {
                System.setSecurityManager(new java.rmi.RMISecurityManager());
            }
            // The class can only come from the codebase URL given as annotation.
            Class<?> downloaded = RMIClassLoader.loadClass(annotation, "dl.Downloaded");
            assertEquals("dl.Downloaded", downloaded.getName());
            // Loaded by the project's preferred class loader, not by the application class loader.
            assertInstanceOf(CustomPreferredClassLoader.class, downloaded.getClassLoader());
            // The test's own class loader still cannot see the class.
            assertThrows(ClassNotFoundException.class, () -> Class.forName("dl.Downloaded"));
        }
        finally
        {
            restore(before);
        }
    }

    /**
     * Clears or resets the property, then has the provider read it again so both agree.
     */
    private static void restore(String codebase)
    {
        if (null == codebase)
        {
            System.clearProperty("java.rmi.server.codebase");
        }
        else
        {
            System.setProperty("java.rmi.server.codebase", codebase);
        }
        RemoteClassLoaderSpi.loadCodebaseFromProperty();
    }
}
