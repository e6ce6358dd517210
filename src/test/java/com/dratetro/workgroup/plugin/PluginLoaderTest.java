package com.dratetro.workgroup.plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLoaderTest
{
    @TempDir Path dir;

    /** Builds a plug-in jar whose single plug-in is class demo.&lt;cls&gt;. */
    private void jar(String file, String module, String specVersion, String cls) throws Exception
    {
        // Source and output folders are named per class, so jars built in one test do not
        // overwrite each other.
        Path src = Files.createDirectories(dir.resolve("src-" + cls + "/demo"));
        Files.writeString(src.resolve(cls + ".java"), "package demo; public class " + cls + " {}");
        Path out = Files.createDirectories(dir.resolve("out-" + cls));
        // Compiling needs a JDK; run returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), src.resolve(cls + ".java").toString()));
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Module name and specification version go in the main section. The plug-in itself is a
        // per-entry section named after the class.
        mf.getMainAttributes().putValue("Module-Name", module);
        mf.getMainAttributes().putValue("Module-Specification-Version", specVersion);
        Attributes plugin = new Attributes();
        plugin.putValue("Plugin-Class", "demo." + cls);
        plugin.putValue("Plugin-Type", "Renderer");
        mf.getEntries().put(cls, plugin);
        Files.createDirectories(dir.resolve("plugins"));
        // The JarOutputStream constructor writes the manifest first.
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(dir.resolve("plugins/" + file).toFile()), mf))
        {
            jos.putNextEntry(new JarEntry("demo/" + cls + ".class"));
            jos.write(Files.readAllBytes(out.resolve("demo/" + cls + ".class")));
        }
    }

    @Test
    void mainLoadsModulesFromFolderOfJars() throws Exception
    {
        jar("good.jar", "GoodModule", "1.0", "GoodPlugin");
        // Module names are compared without regard to case.
        jar("same-name.jar", "goodmodule", "1", "ShadowPlugin");   // duplicate module name: omitted
        jar("newer.jar", "NewerModule", "2.0", "NewerPlugin");     // newer specification: invalid
        PluginLoader.getInstance().setAppPluginDir(dir.resolve("plugins").toString());

        // With no arguments, main loads the plug-in folder set above.
        PluginLoader.main(new String[0]);

        PluginModule[] modules = PluginLoader.getInstance().getPluginModules();
        assertEquals(1, modules.length);
        assertEquals("GoodModule", modules[0].getName());
        Plugin[] plugins = PluginLoader.getInstance().getPlugins("Renderer");
        assertEquals(1, plugins.length);
        assertEquals("demo.GoodPlugin", plugins[0].getPluginClass().getName());
        assertEquals(0, PluginLoader.getInstance().getPlugins("Codec").length);
        // Loading the plug-in class again through PluginClassLoader gives the same Class object.
        assertSame(plugins[0].getPluginClass(), PluginClassLoader.getInstance().loadClass("demo.GoodPlugin"));
        // Classes of an invalid module cannot be loaded.
        assertThrows(ClassNotFoundException.class, () -> PluginClassLoader.getInstance().loadClass("demo.NewerPlugin"));
    }
}
