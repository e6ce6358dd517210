package prisato.core.joining;

import prisato.ErrorMessages;

import java.util.Collection;

/**
 * Evaluates join expressions. A join expression names the actions whose flows must have arrived
 * before a join point goes on, combined with AND, OR and NOT (in any case, or as &&, || and !) and
 * parentheses. An action name is true when it is among the arrived names. Names that contain
 * spaces or operator characters are written in single or double quotes. For example:
 * "A and (B or 'Load data')".
 */
public class ConditionParser
{
  private final String text;
  private final Collection arrived;
  private int position;

  /**
   * Returns whether the expression holds for the names of the actions that have arrived. A
   * malformed expression throws IllegalArgumentException, so parsing against an empty collection
   * checks the syntax.
   */
  public static boolean parse(String expression, Collection arrivedActionNames)
  {
    // Null is rejected here; an empty or blank expression fails later, in name().
    if (expression == null) {
      throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("joinExpression"));
    }
    ConditionParser parser = new ConditionParser(expression, arrivedActionNames);
    boolean result = parser.or();
    parser.skipWhite();
    // Leftover text, as in "A B", is an error rather than being ignored.
    if (parser.position < parser.text.length()) {
      throw parser.error();
    }
    return result;
  }

  private ConditionParser(String text, Collection arrived)
  {
    this.text = text;
    this.arrived = arrived;
  }

  /**
   * This is the lowest precedence, so "A and B or C" reads as "(A and B) or C".
   */
  private final boolean or()
  {
    boolean result = and();
    while (operator("||") || keyword("or")) {
      // Both sides are always parsed, so a syntax error on the right is found either way.
      boolean right = and();
      result = result || right;
    }
    return result;
  }

  private final boolean and()
  {
    boolean result = not();
    while (operator("&&") || keyword("and")) {
      // The right side is not short-circuited here either, for the same reason as in or().
      boolean right = not();
      result = result && right;
    }
    return result;
  }

  private final boolean not()
  {
    if (operator("!") || keyword("not")) {
      return !not();
    }
    return primary();
  }

  private final boolean primary()
  {
    skipWhite();
    if (operator("(")) {
      boolean result = or();
      if (!operator(")")) {
        throw error();
      }
      return result;
    }
    String name = name();
    return arrived.contains(name);
  }

  private final String name()
  {
    skipWhite();
    if (position >= text.length()) {
      throw error();
    }
    char c = text.charAt(position);
    if (c == '\'' || c == '"') {
      // There are no escapes: a name ends at the next quote of the same kind, so "It's" needs
      // double quotes.
      int end = text.indexOf(c, position + 1);
      if (end < 0) {
        throw error();
      }
      String name = text.substring(position + 1, end);
      position = end + 1;
      return name;
    }
    int start = position;
    while (position < text.length() && isNameChar(text.charAt(position))) {
      position++;
    }
    if (start == position) {
      throw error();
    }
    return text.substring(start, position);
  }

  private static final boolean isNameChar(char c)
  {
    // Any character not listed here belongs to a name, so "A-B" is one name.
    return !Character.isWhitespace(c) && "()!&|'\"".indexOf(c) < 0;
  }

  private final boolean operator(String symbol)
  {
    skipWhite();
    // Symbols need no spaces around them, so "A&&B" reads as A && B.
    if (text.startsWith(symbol, position)) {
      position += symbol.length();
      return true;
    }
    return false;
  }

  /**
   * Matches the keyword in any case when it stands alone, not as the start of a longer name.
   */
  private final boolean keyword(String word)
  {
    skipWhite();
    int end = position + word.length();
    // The word must end at a non-name character, so "android" is a name and "and(" is a keyword;
    // an action named "and" must be quoted.
    if (text.regionMatches(true, position, word, 0, word.length())
        && (end == text.length() || !isNameChar(text.charAt(end)))) {
      position = end;
      return true;
    }
    return false;
  }

  private final void skipWhite()
  {
    while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
      position++;
    }
  }

  private final IllegalArgumentException error()
  {
    return new IllegalArgumentException(ErrorMessages.makeJoinExpressionParseError(text, new Integer(position)));
  }
}
