package com.dratetro.workgroup.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericHttpServerTest
{
    @TempDir
    Path docRoot;

    private static HttpURLConnection get(int port, String path) throws Exception
    {
        // Connect and read timeouts of 5 s make a hung server fail the test instead of blocking
        // it.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        return c;
    }

    @Test
    void servesFilesUnderTheDocumentRoot() throws Exception
    {
        Files.createDirectories(docRoot.resolve("lib"));
        Files.write(docRoot.resolve("lib/service-dl.jar"), "jar bytes".getBytes(StandardCharsets.UTF_8));

        // Port 0 lets the server pick a free port, which is read back through getServerPort.
        GenericHttpServer server = new GenericHttpServer(0, docRoot.toString());
        try
        {
            int port = server.getServerPort();

            HttpURLConnection ok = get(port, "/lib/service-dl.jar");
            assertEquals(200, ok.getResponseCode());
            try (InputStream in = ok.getInputStream())
            {
                assertEquals("jar bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            // A file that does not exist gives 404.
            assertEquals(404, get(port, "/lib/missing.jar").getResponseCode());
            // a directory is listed with a 403
            assertEquals(403, get(port, "/lib").getResponseCode());
            // %2e%2e encodes "..". The request is refused with 403 even though the path resolves
            // back inside the root.
            assertEquals(403, get(port, "/lib/%2e%2e/lib/service-dl.jar").getResponseCode());
        }
        finally
        {
            server.terminate();
        }
    }

    @Test
    void servesAFileRequestedWithAQueryString() throws Exception
    {
        Files.write(docRoot.resolve("service-dl.jar"), "jar bytes".getBytes(StandardCharsets.UTF_8));

        GenericHttpServer server = new GenericHttpServer(0, docRoot.toString());
        try
        {
            // The query string is ignored when mapping the path to a file.
            assertEquals(200, get(server.getServerPort(), "/service-dl.jar?v=2").getResponseCode());
        }
        finally
        {
            server.terminate();
        }
    }
}
