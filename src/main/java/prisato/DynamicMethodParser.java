package prisato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class "parses" Java method signature of the form: method_name(type1, type2, ...)
 * For example, "foo()", "foo(int)", "foo( int )" and "foo(int, double)" are all valid.
 */
public class DynamicMethodParser {
  private List params;
  private String methodName;
  private int listenerMethodArgCount;
  /**
   * Keys are exact, case-sensitive type names. Primitives appear only by keyword; wrappers and
   * String appear by both their simple and fully qualified names.
   */
  private static final Map KNOWN_TYPES;

  // Lazily loaded classes for the known types.
  private static Class booleanClass;
  private static Class byteClass;
  private static Class characterClass;
  private static Class doubleClass;
  private static Class floatClass;
  private static Class integerClass;
  private static Class longClass;
  private static Class shortClass;
  private static Class stringClass;
  private static Class stringArrayClass;

  // Initialize the recognized types map.
  static {
    Map temp = new HashMap();
    temp.put("boolean", boolean.class);
    // Each cached class field starts null, so the first entry of each pair loads the class and the
    // second reuses it.
    temp.put("java.lang.Boolean", booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean")));
    temp.put("Boolean", booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean")));
    temp.put("byte", byte.class);
    temp.put("java.lang.Byte", byteClass != null ? byteClass : (byteClass = classForName("java.lang.Byte")));
    temp.put("Byte", byteClass != null ? byteClass : (byteClass = classForName("java.lang.Byte")));
    temp.put("char", char.class);
    temp.put("java.lang.Character", characterClass != null ? characterClass : (characterClass = classForName("java.lang.Character")));
    temp.put("Character", characterClass != null ? characterClass : (characterClass = classForName("java.lang.Character")));
    temp.put("double", double.class);
    temp.put("java.lang.Double", doubleClass != null ? doubleClass : (doubleClass = classForName("java.lang.Double")));
    temp.put("Double", doubleClass != null ? doubleClass : (doubleClass = classForName("java.lang.Double")));
    temp.put("float", float.class);
    temp.put("java.lang.Float", floatClass != null ? floatClass : (floatClass = classForName("java.lang.Float")));
    temp.put("Float", floatClass != null ? floatClass : (floatClass = classForName("java.lang.Float")));
    temp.put("int", int.class);
    temp.put("java.lang.Integer", integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer")));
    temp.put("Integer", integerClass != null ? integerClass : (integerClass = classForName("java.lang.Integer")));
    temp.put("long", long.class);
    temp.put("java.lang.Long", longClass != null ? longClass : (longClass = classForName("java.lang.Long")));
    temp.put("Long", longClass != null ? longClass : (longClass = classForName("java.lang.Long")));
    temp.put("short", short.class);
    temp.put("java.lang.Short", shortClass != null ? shortClass : (shortClass = classForName("java.lang.Short")));
    temp.put("Short", shortClass != null ? shortClass : (shortClass = classForName("java.lang.Short")));
    temp.put("java.lang.String", stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
    temp.put("String", stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
    // Class.forName needs the binary array name. Both spellings map to the same String[] class.
    temp.put("String[]", stringArrayClass != null ? stringArrayClass : (stringArrayClass = classForName("[Ljava.lang.String;")));
    temp.put("java.lang.String[]", stringArrayClass != null ? stringArrayClass : (stringArrayClass = classForName("[Ljava.lang.String;")));

    KNOWN_TYPES = Collections.unmodifiableMap(temp);
  }
  
  public DynamicMethodParser() {}

  // Return the parameters derived from the last parsing.
  public List getParams() {
    return this.params;
  }

  // Return the method's name derived from the last parsing.
  public String getMethodName() {
    return this.methodName;
  }

  // How many args did the method have after the last parsing.
  public int getListenerMethodArgCount() {
    return this.listenerMethodArgCount;
  }

  /**
   * Utility method that parses the Java method signature string sig, returning
   * true if the parsing was successful, false otherwise.
   */
  public boolean parseSignature(String sig) {
    // Reset state.
    this.params = new ArrayList();
    this.listenerMethodArgCount = 0;
    this.methodName = null;

    // Can't parse null.
    if (sig == null) {
      // State was reset first, so a null input leaves an empty list, a null name and a count of
      // zero.
      return false;
    }

    // Clean string.
    sig = this.clean(sig);

    // Parse string using StringTokenizer to split string.
    final String DELIM = "(,) ";
    // Delimiters come back as tokens. After clean, a space token survives only between two words,
    // and only the space character counts, so tabs stay inside tokens.
    StringTokenizer st = new StringTokenizer(sig, DELIM, true);
    if (st.countTokens() < 3) {
      // A false return after this point may leave the name and some params from this call in the
      // getters.
      return false; // We need at least three tokens (i.e. "t()")
    }

    // Get method name.
    this.methodName = st.nextToken();
    String delim = st.nextToken();
    // Two words before "(" mean the first is dropped, so "void foo(int)" gives the name "foo".
    if (" ".equals(delim)) {
      this.methodName = st.nextToken();
      delim = st.nextToken();
    } else if (!"(".equals(delim)) {
      return false;
    }
      
    // Make sure there is at least ")" left.
    if (st.countTokens() < 1) {
      return false;
    }

    // Get new token.
    delim = st.nextToken();

    // Parse argument list.
    while (!delim.equals(")")) {
      // Init parameter.
      String paramType = delim;

      // Make sure we have ")" or "," left.
      if (st.countTokens() < 1) {
        return false;
      }
      
      // Add the parameter we found.
      this.params.add(this.listenerMethodArgCount, paramType);
      ++this.listenerMethodArgCount;

      // Next token.
      delim = st.nextToken();

      // Check for "," or ")".  If we find ")" break out of while loop.
      if (delim.equals(",")) {
        // Make sure there is ")" or another token left.
        while (true) {
          if (st.hasMoreTokens()) {
            delim = st.nextToken();
          } else {
            // A trailing comma leaves delim as ",". The next pass then rejects it because no
            // tokens remain.
            break;
          }
          // Skip past spaces.
          if (!delim.equals(" ")) {
            break;
          }
        }
      } else if (delim.equals(" ")) { // Or whitespace until "," or ")".
        // Now there should be a lot of tokens left i.e. ") " or ", " or "r, " at least.
        if (st.countTokens() < 2) {
          // A space after a type means a parameter name follows. The name is read and discarded,
          // so "foo(int a, long b)" gives the types int and long.
          return false;
        }
          
        while (delim.equals(" ")) { // Skip all whitespace.
          if (st.countTokens() < 1) {
            return false;
          }
          delim = st.nextToken();
        }
        
        // After the whitespace we expect to see "," or ")".
        if (delim.equals(")")) {
          // Only a closing ")" with nothing after it succeeds here.
          if (st.countTokens() == 0) {
            return true;
          }
          return false;  // There should be no tokens left!
        }
        
        // Now skip commas and whitespace before next parameter.
        delim = st.nextToken();
        // Commas and spaces are skipped together, and the token after them becomes the next type.
        while (delim.equals(",") || delim.equals(" ")) {
          if (st.countTokens() < 1) {
            return false;
          }
          delim = st.nextToken();
        }
      }
    }

    // Verify there are no token left.
    if (st.countTokens() != 0) {
      // Text after ")", as in "foo(int)x", makes the parse fail.
      return false;
    }

    // Done.
    return true;
  }

  // Returns if the String given is a recognizable type that a parameter may be.
  public static boolean isRecognizedType(String type) {
    // Parsed parameter types are stored as written and never checked against this table.
    return KNOWN_TYPES.containsKey(type);
  }

  // Gets the class type for a given type name.
  public static Class getKnownType(String type) {
    // Returns null for an unknown name. "int" gives the primitive class, which is distinct from
    // "Integer".
    return (Class) KNOWN_TYPES.get(type);
  }

  // Trims the string, collapses runs of spaces and drops spaces next to "(", "," and ")".
  private final String clean(String s) {
    StringBuffer result = new StringBuffer();
    s = s.trim();
    s = this.stripRuns(s);   // This strips runs of whitespace not normally required.
    // Example: "foo( int ,  double )" becomes "foo( int , double )" after stripRuns and
    // "foo(int,double)" after this loop.
    final int LEN = s.length();
    // 'X' is a neutral neighbour, so the first and last characters are judged only by their real
    // neighbour.
    char prevchar = 'X';
    for (int index = 0; index < LEN; index++) {
      final char ch = s.charAt(index);
      final char nextchar;
      if (index != LEN - 1) {
        nextchar = s.charAt(index + 1);
      } else {
        nextchar = 'X';
      }
      // A space is kept only when neither neighbour is "(", "," or ")". prevchar is the input
      // character, so a dropped space still counts as the previous character.
      if (ch != ' ' || nextchar != '(' && nextchar != ',' && nextchar != ')' &&
                      prevchar != '(' && prevchar != ',' && prevchar != ')') {
        result.append(ch);
      }
      prevchar = ch;
    }
    return result.toString();
  }

  // Strip out runs of whitespace, leaving one: i.e. "  " => " ".
  private final String stripRuns(String s) {
    StringBuffer result = new StringBuffer();
    final int LEN = s.length();
    char prevchar = 'X';
    for (int index = 0; index < LEN; index++) {
      final char ch = s.charAt(index);
      // Only the space character collapses; tabs and other whitespace are copied unchanged.
      if (ch != ' ' || prevchar != ' ') {
        result.append(ch);
      }
      prevchar = ch;
    }
    return result.toString();
  }

  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch(ClassNotFoundException e) {
      // Turns the checked exception into an Error so the call can sit inside the static
      // initializer's expressions.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
