package prisato.util;

import prisato.file.AbstractFileScanner;
import prisato.file.FileCriteriaHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Matches file paths against slash-separated wildcard expressions, where '*' and '**' match any
 * run of characters and '?' matches at most one.
 */
public class RegularExpressionEvaluator {
  
  /**
   * The regular expression to evaluate
   */
  private String expression;
  
  /**
   * The expression of NODE that is used to match the file path nodes. This
   * expression applies to the NODE-NAME rather than the file path as a whole
   */
  private Pattern pFileName;
  
  /**
   *  A stack that contains the chain of regular expressions that must
   * be traversed
   */
  private List chain;
  
  public String getExpression() {
    return expression;
  }
  
  public String getFilePattern() {
    return pFileName.pattern();
  }
  
  public List getChain() {
    return chain;
  }
  
  /**
   * Analyze the expression and break it down into individual pieces for
   * evaluation
   */
  private final void analyze() {
    /*
     * Split at path separator, then traverse the list and create regular
     * expressions
     */
    int lastIndexOfSlash = expression.lastIndexOf('/');
    if (lastIndexOfSlash == -1) {
      /*
       * We have simple expression like *.xls
       */
      pFileName = Pattern.compile(Mapper.mapExpr(expression));
    } else {
      pFileName = Pattern.compile(Mapper.mapExpr(expression
                                  .substring(expression.lastIndexOf('/') + 1)));
    }
    StringTokenizer tokenizer = new StringTokenizer(expression, "/", false);
    while (tokenizer.hasMoreTokens()) {
      chain.add(Pattern.compile(Mapper.mapExpr(tokenizer.nextToken())));
    }
  }
  
  /**
   * Only the last segment's pattern is used, and a single trailing slash is dropped first.
   */
  public boolean matches(String str) {
    if (str.endsWith("/")) {
      str = str.substring(0, str.lastIndexOf("/"));
    }
    return pFileName.matcher(str).matches();
  }
  
  /**
   * Is the regular expression contained in node
   * 
   * @param node
   *          the node to check
   * @return true if contained
   */
  public boolean matches(AbstractFileScanner.TreeNode node) {
    // Matching starts with the last chain element against the node itself and walks up one parent
    // per element. An empty chain, as from "" or "/", gives index -1 and fails in chain.get.
    return matchRecursively(node, chain.size() - 1);
  }
  
  /**
   * This strips off a path file level with each recursive call of
   * this method. As long as each call matches the regex in the stack,
   * we are fine
   * 
   * @param node
   *          the current node to check
   * @param index
   *          the index on the expression stack to pop off
   * @return true if we have exhausted all path levels in the stack and we are
   *         ok
   */
  private final boolean matchRecursively(AbstractFileScanner.TreeNode node,
                                         int index) {
    if (node == null) {
      return false;
    }
    /*
     * Strip a trailing slash from the file path before matching.
     */
    String path = node.getFilePath();
    // Each node's full file path is tested against one segment pattern, so a pattern must match
    // the whole path string, not just the node name.
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    if (!((Pattern)chain.get(index)).matcher(path).matches()) {
      return false;
    } else {
      // Fails if the tree runs out of parents before all segments have matched.
      if (index != 0) {
        return matchRecursively(node.getParent(), --index);
      } else {
        return true;
      }
    }
  }
  
  /**
   * Do we have a regular expression? This enables component to then decide
   * whether to use this class or not
   */
  public static boolean hasWildcards(String expression) {
    StringBuffer buffer = new StringBuffer(expression);
    for (int i = 0; i < buffer.length(); i++) {
      Character character = new Character(buffer.charAt(i));
      if (character.compareTo(new Character(Mapper.ANY_CHAR.charAt(0))) == 0 ||
          character.compareTo(new Character(Mapper.ANY_ONE_CHAR.charAt(0))) ==
          0) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Given the expression, attempt to parse the regex request
   */
  public RegularExpressionEvaluator(String expression) {
    this.expression = expression;
    chain = new ArrayList();
    analyze();
  }
  
  /**
   * A helper class to map FLUX expressions to regular expressions. FLUX may
   * use some character sets which may collide with the regular expression
   * set. These must be canceled out.
   */
  public static class Mapper {
    
    /**
     * We map the flux expression version to the regular expression version
     */
    private static Map regex;
    
    public static final String ANY_CHAR = "*";
    public static final String ANY_DIR = "**";
    public static final String ANY_ONE_CHAR = "?";
    
    private final static Set wildcards;
    
    static {
      regex = new HashMap();
      regex.put(ANY_DIR, ".*");
      regex.put(ANY_ONE_CHAR, ".?");
      regex.put(ANY_CHAR, ".*");
      wildcards = new HashSet();
      wildcards.add("!");
      wildcards.add("@");
      wildcards.add("#");
      wildcards.add("$");
      wildcards.add("%");
      wildcards.add("^");
      wildcards.add("&");
      wildcards.add("+");
      wildcards.add("(");
      wildcards.add(")");
      wildcards.add("{");
      wildcards.add("}");
      wildcards.add("<");
      wildcards.add(">");
    }
    
    /**
     * Map the expression as needed. Later used to construct regular
     * expressions
     */
    public static String mapExpr(String expr) {
      /*
       * Must remove beginning slash or receive no match
       */
      expr = FileCriteriaHelper.removeBeginningSlash(expr);
      String replaced = expr;
      // Dots are escaped first so they stay literal; "**" is replaced before "*" so it becomes one
      // ".*" rather than two.
      replaced = replaced.replaceAll("\\.", "\\\\.");
      replaced = replaced.replaceAll("\\*\\*", ANY_CHAR);
      replaced = replaced.replaceAll("\\*", (String)regex.get(ANY_CHAR));
      // '?' becomes ".?", so it also matches zero characters.
      replaced = replaced.replaceAll("\\?", (String)regex.get(ANY_ONE_CHAR));
      replaced = cancelOutOtherWildcards(replaced);
      return replaced;
    }
    
    /**
     * This escapes the special characters so they cannot be interpreted as
     * regular expressions
     */
    public static String cancelOutOtherWildcards(String stringToCancel) {
      StringBuffer buffer = new StringBuffer(stringToCancel);
      for (int i = 0; i < buffer.length(); i++) {
        String charAsString = new String(new char[] {buffer.charAt(i)});
        if (wildcards.contains(charAsString)) {
          String toReplace = "\\";
          // The index skips past the inserted backslash so the same character is not escaped
          // again.
          buffer = buffer.insert(i, toReplace);
          i = i + toReplace.length();
        }
      }
      return buffer.toString();
    }
    
    public static String getExpression(String fluxExp) {
      return (String)regex.get(fluxExp);
    }
    
  }
  
}
