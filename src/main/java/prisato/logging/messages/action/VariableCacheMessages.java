/*
 * Builds log messages for a variable cache: membership checks, lookups served from the cache or
 * the database, puts, removals, deletions and scope sizes. Every method is static and stateless.
 * The two lookup messages share variableFound, so their wording differs only in the source they
 * name.
 */
package prisato.logging.messages.action;

public class VariableCacheMessages {
  public static String contains(String varName, boolean retVal,
                                String scope) {
    // Example: contains("x", true, "flow") gives "Scope flow contains variable x: true".
    return new StringBuffer().append("Scope ").append(scope).append(
        " contains variable ").
        append(varName).append(": ").append(retVal).toString();
  }

  public static String variableFoundInCache(String variableName,
      Object variable, String scope) {
    String source = "cache";
    return variableFound(variableName, variable, source);
  }

  public static String variableDoesNotExist(String variableName,
      String scope) {
    return new StringBuffer().append("Variable ").append(variableName).append(
      " does not exist or has been deleted from  ").append(scope).append(" scope.").
      toString();
  }

  public static String variableFetchedFromDatabase(String variableName,
      Object value) {
    return variableFound(variableName, value, "database");
  }

  /**
   * Reports the value's runtime class and its toString, or a null notice. For example, name x,
   * Integer 5 and source cache give "Variable x found in cache. Class:class java.lang.Integer
   * toString 5".
   */
  private final static String variableFound(String variableName,
      Object variable,
      String source) {
    String start = new StringBuffer().append("Variable ").append(variableName).
        append(" found in ").append(source).append(".").toString();

    // This is checked first because calling getClass on a null value would throw
    // NullPointerException.
    if (variable == null) {
      return new StringBuffer().append(start).append(" Variable is null").
          toString();
    } else {
      return new StringBuffer().append(start).append(" Class:").append(variable.
          getClass()).
          append("  toString ").append(variable).toString();
    }
  }

  public static String putVariable(String variableName, Object variable,
                                   String scope,
                                   boolean trans) {
    // Example: putVariable("x", 5, "flow", false) gives "Put variable transiently: false  Scope:
    // flow  Name: x value: 5". A null value prints as "null".
    String prefix = new StringBuffer("Put variable transiently: ").append(trans).
        toString();
    String end = new StringBuffer().append("  Scope: ").append(scope).
        append("  Name: ").append(variableName).
        append(" value: ").append(variable).toString();
    return new StringBuffer().append(prefix).append(end).toString();
  }

  public static String removeVariableWithSameNameAndDifferentType(String variableName,
      String columName) {
    return new StringBuffer().append("Remove existing varible with name ").
        append(variableName).append(" from ").
          append(columName).append(" scope.").toString();
  }

  public static String deleteVariable(String name, String scope) {
    return new StringBuffer().append("Delete variable ").append(name).append(" from ").
        append(scope).append(" scope.").toString();
  }

  /**
   * Example: size(2, "flow") gives "2 variables in flow scope.". The count is appended as given,
   * so zero reads "0 variables".
   */
  public static String size(int count, String scope) {
    return new StringBuffer().append(count).append(" variables in ").
        append(scope).
        append(" scope.").toString();
  }

  private VariableCacheMessages() {
  }
}
