package prisato.core.throttle;

/**
 * Token kinds and lexical state for the throttle expression parser, with tokenImage indexed by
 * kind; index 5 is the literal "&".
 */
public abstract interface ThrottleParserConstants
{
  public static final int EOF = 0;
  public static final int NUMBER = 1;
  public static final int BRANCH = 2;
  public static final int SIGN = 3;
  public static final int WHITE = 4;
  public static final int DEFAULT = 0;
  public static final String[] tokenImage = { "<EOF>", "<NUMBER>", "<BRANCH>", "<SIGN>", "<WHITE>", "\"&\"" };
}
