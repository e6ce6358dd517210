package com.dratetro.workgroup.remoting.codebase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names a codebase file by the digest of its content: the URL path of a file is
 * <code>/&lt;algorithm&gt;-&lt;hex digest&gt;/&lt;file name&gt;</code>. A client can therefore cache a
 * downloaded jar under its path and check the bytes it received against the path.
 * 
 * @see CodebaseServer
 */
public class DigestFileToUrlStrategy
{
    /**
     * Matches an optional prefix ending in '/', then <algorithm>-<lower-case hex>/<name>. For
     * example, /SHA1-0a1b/app.jar gives group 1 "SHA1" and group 2 "0a1b".
     */
    private static final Pattern DIGEST_PATH = Pattern.compile("^(?:.*/)?([A-Za-z0-9]+)-([0-9a-f]+)/[^/]+$");

    /**
     * Thrown when downloaded content does not match the digest in its path.
     */
    public static class DigestValidationException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public DigestValidationException(String message)
        {
            super(message);
        }
    }

    private final String m_algorithm;

    /**
     * @param algorithm the name of the message digest algorithm, for example "SHA1".
     */
    public DigestFileToUrlStrategy(String algorithm)
    {
        m_algorithm = algorithm;
    }

    /**
     * Returns the URL path under which the file is served.
     * 
     * @param file the file.
     * @return the path, beginning with '/'.
     * @throws IOException if the file cannot be read.
     */
    public String getUrlPath(File file) throws IOException
    {
        MessageDigest md = newDigest(m_algorithm);
        InputStream in = new FileInputStream(file);
        try
        {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 only at end of stream. A zero-length read just adds nothing.
            while ((n = in.read(buf)) >= 0)
            {
                md.update(buf, 0, n);
            }
        }
        finally
        {
            in.close();
        }
        // The algorithm name goes into the path as given, and validate looks it up by that same
        // name.
        return "/" + m_algorithm + "-" + toHex(md.digest()) + "/" + file.getName();
    }

    /**
     * Tells whether the path is one this strategy makes, with a digest algorithm known here.
     * 
     * @param path the URL path.
     * @return <code>true</code> if the path carries a digest.
     */
    public static boolean validate(String path)
    {
        Matcher m = DIGEST_PATH.matcher(path);
        if (!m.matches())
        {
            return false;
        }
        try
        {
            // This only checks that the algorithm exists. The hex length is not compared with the
            // digest size.
            newDigest(m.group(1));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Checks content against the digest in its path.
     * 
     * @param path the URL path the content was read from.
     * @param content the content.
     * @throws DigestValidationException if the path carries no digest or the digest of the
     *             content differs.
     */
    public static void validate(String path, byte[] content) throws DigestValidationException
    {
        Matcher m = DIGEST_PATH.matcher(path);
        if (!m.matches())
        {
            throw new DigestValidationException("No digest in path " + path);
        }
        String actual;
        try
        {
            actual = toHex(newDigest(m.group(1)).digest(content));
        }
        catch (IOException e)
        {
            throw new DigestValidationException(e.getMessage());
        }
        // The comparison is case-sensitive. toHex writes lower case, and the pattern admits only
        // lower-case hex.
        if (!actual.equals(m.group(2)))
        {
            throw new DigestValidationException("Digest of content " + actual + " does not match path " + path);
        }
    }

    private static MessageDigest newDigest(String algorithm) throws IOException
    {
        try
        {
            return MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException("Unknown digest algorithm " + algorithm, e);
        }
    }

    private static String toHex(byte[] bytes)
    {
        // Two hex digits per byte, so 20 SHA-1 bytes make 40 characters.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // Mask after the shift because the byte is sign-extended. For example, 0xAB gives the
            // digits a and b.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
