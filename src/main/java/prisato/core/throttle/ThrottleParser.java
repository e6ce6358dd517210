package prisato.core.throttle;

import flux.runtimeconfiguration.ConcurrencyConstraint;
import flux.runtimeconfiguration.ConcurrencyThrottle;

import prisato.ErrorMessages;

/**
 * Parses concurrency throttle expressions. A throttle is one or more constraints joined by "&";
 * a constraint is either a plain limit, such as "5", or a namespace, an operator and a limit, such
 * as "/reports/ < 3" or "/reports/ &lt;= 3". For example: "/a/ <= 2 & /b/ < 4".
 */
public class ThrottleParser implements ThrottleParserConstants
{
  /**
   * Kind of the "&" token, the last entry of tokenImage.
   */
  private static final int AND = 5;

  private final String text;
  private int position;
  private int kind;
  private String image;

  /**
   * Parses a whole throttle expression.
   */
  public static ConcurrencyThrottle parse(String expression)
  {
    ThrottleParser parser = new ThrottleParser(expression);
    ConcurrencyThrottleImpl throttle = new ConcurrencyThrottleImpl();
    // At least one constraint is required; an empty expression fails where a constraint is
    // expected.
    throttle.add(parser.constraint());
    while (parser.kind == AND) {
      parser.next();
      throttle.add(parser.constraint());
    }
    parser.expect(EOF);
    return throttle;
  }

  /**
   * Parses a single constraint.
   */
  public static ConcurrencyConstraint parseSubExpression(String expression)
  {
    // Unlike in parse, an "&" here is an error.
    ThrottleParser parser = new ThrottleParser(expression);
    ConcurrencyConstraint constraint = parser.constraint();
    parser.expect(EOF);
    return constraint;
  }

  private ThrottleParser(String expression)
  {
    if (expression == null) {
      throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("concurrencyConstraint"));
    }
    this.text = expression;
    // This reads one token ahead, so kind and image always hold the current, unconsumed token.
    next();
  }

  private final ConcurrencyConstraint constraint()
  {
    ConcurrencyConstraintImpl constraint = new ConcurrencyConstraintImpl();
    // A bare number sets only the limit, with no namespace or operator.
    if (kind == NUMBER) {
      // A limit beyond Integer.MAX_VALUE, such as "3000000000", throws NumberFormatException
      // instead of the parse error.
      constraint.setLimit(Integer.parseInt(image));
      next();
      return constraint;
    }
    expect(BRANCH);
    String namespace = image;
    next();
    expect(SIGN);
    OperatorImpl operator;
    try {
      operator = OperatorImpl.convert(image);
    }
    catch (IllegalArgumentException e) {
      throw error();
    }
    next();
    expect(NUMBER);
    constraint.setNamespace(namespace);
    constraint.setOperator(flux.runtimeconfiguration.ConcurrencyConstraintOperator.getInstance(operator.toString()));
    constraint.setLimit(Integer.parseInt(image));
    next();
    return constraint;
  }

  private final void expect(int expected)
  {
    if (kind != expected) {
      throw error();
    }
  }

  private final IllegalArgumentException error()
  {
    // position is already past the offending token, since next() has read it.
    return new IllegalArgumentException(ErrorMessages.makeThrottleParseError(text, tokenImage[kind], new Integer(position)));
  }

  /**
   * Reads the next token, skipping white space.
   */
  private final void next()
  {
    while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
      position++;
    }
    if (position >= text.length()) {
      kind = EOF;
      image = null;
      return;
    }
    int start = position;
    char c = text.charAt(position);
    if (Character.isDigit(c)) {
      while (position < text.length() && Character.isDigit(text.charAt(position))) {
        position++;
      }
      kind = NUMBER;
    }
    else if (c == '<') {
      position++;
      // "<=" is one token; "<" followed by anything else stays "<".
      if (position < text.length() && text.charAt(position) == '=') {
        position++;
      }
      kind = SIGN;
    }
    else if (c == '&') {
      position++;
      kind = AND;
    }
    else {
      // A namespace runs to white space, "<" or "&", so "/a/<3" needs no spaces; a namespace
      // starting with a digit is read as a number.
      while (position < text.length() && !Character.isWhitespace(text.charAt(position))
          && text.charAt(position) != '<' && text.charAt(position) != '&') {
        position++;
      }
      kind = BRANCH;
    }
    image = text.substring(start, position);
  }
}
