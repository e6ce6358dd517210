package prisato;

/**
 * String checks and conversions shared by the engine's classes.
 */
public class StringUtil
{
  /**
   * True when the string is null or has no characters.
   */
  public static boolean isNullOrEmpty(String string)
  {
    return string == null || string.length() == 0;
  }

  /**
   * True when the string, ignoring leading white space and case, starts with the given prefix.
   * For example, "Signal 'done'" starts with "signal". A null string never matches.
   */
  public static boolean isCaseInsensitiveStartsWithMatchFor(String string, String prefix)
  {
    if (string == null || prefix == null) {
      return false;
    }
    String trimmed = string.trim();
    return trimmed.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  /**
   * Throws IllegalArgumentException naming the argument when the string is null or empty.
   */
  public static void verifyNotEmtpy(String string, String argumentName)
  {
    if (isNullOrEmpty(string)) {
      throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError(argumentName));
    }
  }

  /**
   * Throws IllegalArgumentException naming the argument when the string is null, empty or only
   * white space.
   */
  public static void verifyString(String string, String argumentName)
  {
    if (string == null || string.trim().length() == 0) {
      throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError(argumentName));
    }
  }

  /**
   * Escapes the string the way a Java string literal is written: backslash, double quote and
   * control characters get a backslash escape, other characters outside printable ASCII become
   * \\uXXXX. When the result is used as a regular expression that has to match another escaped
   * string, every backslash it contains is escaped once more.
   */
  public static String escapeJava(String string, boolean forRegularExpression)
  {
    if (string == null) {
      return null;
    }
    String backslash = forRegularExpression ? "\\\\" : "\\";
    StringBuffer result = new StringBuffer(string.length() * 2);
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      switch (c) {
        case '\\': result.append(backslash).append(backslash); break;
        case '"':  result.append(backslash).append('"'); break;
        case '\n': result.append(backslash).append('n'); break;
        case '\r': result.append(backslash).append('r'); break;
        case '\t': result.append(backslash).append('t'); break;
        case '\b': result.append(backslash).append('b'); break;
        case '\f': result.append(backslash).append('f'); break;
        default:
          if (c < 32 || c > 0x7e) {
            String hex = Integer.toHexString(c).toUpperCase();
            result.append(backslash).append('u').append("0000".substring(hex.length())).append(hex);
          }
          else {
            result.append(c);
          }
      }
    }
    return result.toString();
  }
}
