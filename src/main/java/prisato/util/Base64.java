package prisato.util;

/**
 * Encodes bytes as Base64 text and decodes it back, through the JDK's codec.
 */
public class Base64
{
  /**
   * Encodes <var>source</var> as Base64 text without line breaks.
   */
  public static String encodeBytes(byte[] source)
  {
    // Null input throws NullPointerException rather than giving null.
    return java.util.Base64.getEncoder().encodeToString(source);
  }

  /**
   * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
   */
  public static byte[] decode(String s)
  {
    return java.util.Base64.getMimeDecoder().decode(s);
  }

  /**
   * Only static methods, so no instance is made.
   */
  private Base64() {}
}
