/*
 * Models one concurrency rule made of a namespace prefix, an operator and a non-negative limit. It
 * passes when the number of running jobs under the namespace, plus the candidate job if it falls
 * under that namespace, still satisfies the operator against the limit. Equality, hashing and
 * ordering use only the namespace and the operator, never the limit. A sorted set of these rules
 * therefore keeps at most one entry per namespace and operator pair.
 */
package prisato.core.throttle;

import flux.EngineException;
import flux.runtimeconfiguration.ConcurrencyConstraint;
import flux.runtimeconfiguration.ConcurrencyConstraintOperator;

import prisato.ErrorMessages;
import prisato.enginecommands.Put;
import prisato.store.ConcurrencyConstraintChecker;

import java.io.Serializable;
import java.sql.SQLException;

public class ConcurrencyConstraintImpl
  implements ConcurrencyConstraint, Serializable
{
  public static final int MIN = 0;
  private String namespace;
  private int limit;
  /**
   * Constraints built with the no-argument constructor, or whose operator is never set, compare
   * with less-than-or-equal.
   */
  private OperatorImpl operator = OperatorImpl.LESS_THAN_OR_EQUAL;

  public String getNamespace()
  {
    return this.namespace;
  }

  public int getLimit() {
    return this.limit;
  }

  public ConcurrencyConstraintOperator getOperator()
  {
    return ConcurrencyConstraintOperator.getInstance(this.operator.toString());
  }

  public void setNamespace(String namespace) {
    if ((namespace == null) || (namespace.equals(""))) {
      throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("namespace"));
    }
    // The slash is checked here first, and Put.validate then applies its own rules; any
    // EngineException it raises surfaces as an IllegalArgumentException with the same message.
    if (!namespace.startsWith("/")) {
      throw new IllegalArgumentException(ErrorMessages.makeNamespaceMustStartWithSlash());
    }
    try
    {
      Put.validate(namespace);
    } catch (EngineException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
    this.namespace = namespace;

    // The trailing slash makes the prefix test in evaluate match whole path segments only, so "/a"
    // is stored as "/a/", and a candidate in "/ab/x" is not counted against it.
    if (!this.namespace.endsWith("/")) {
      this.namespace = (this.namespace + "/");
    }
  }

  public void setLimit(int limit) {
    // Zero is accepted as a limit; only negative values are rejected.
    if (limit < 0) {
      throw new IllegalArgumentException(ErrorMessages.makeConcurrencyThrottleLimitOutOfRangeError(0));
    }
    this.limit = limit;
  }

  public void setOperator(ConcurrencyConstraintOperator operator) {
    if (operator == null) {
      throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("operator"));
    }
    this.operator = OperatorImpl.convert(operator.toString());
  }

  public String toString()
  {
    // With no namespace, only the limit is printed, such as "5"; otherwise the namespace, operator
    // and limit are printed separated by single spaces.
    if (getNamespace() == null) {
      return "" + getLimit();
    }
    StringBuffer sb = new StringBuffer();
    sb.append(getNamespace());
    sb.append(" ");
    sb.append(getOperator());
    sb.append(" ");
    sb.append(getLimit());

    return sb.toString();
  }

  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }if (!(o instanceof ConcurrencyConstraintImpl))
    {
      return false;
    }
    ConcurrencyConstraintImpl concurrencyConstraint = (ConcurrencyConstraintImpl)o;

    // The limit takes no part in equality, so two constraints on the same namespace and operator
    // with different limits are equal.
    if (this.namespace != null ? !this.namespace.equals(concurrencyConstraint.namespace) : concurrencyConstraint.namespace != null)
    {
      return false;
    }

    if (this.operator != null ? !this.operator.equals(concurrencyConstraint.operator) : concurrencyConstraint.operator != null)
    {
      return false;
    }

    return true;
  }

  public int hashCode()
  {
    int result = this.namespace != null ? this.namespace.hashCode() : 0;
    result = 29 * result + (this.operator != null ? this.operator.hashCode() : 0);
    return result;
  }

  /**
   * Ordering puts a constraint without a namespace before any with one, then compares namespaces
   * ignoring case, then falls back to the operator text.
   */
  public int compareTo(Object o)
  {
    ConcurrencyConstraintImpl other = (ConcurrencyConstraintImpl)o;

    if (equals(o)) {
      return 0;
    }

    if ((getNamespace() == null) && (other.getNamespace() == null))
    {
      return compareOperators(other);
    }

    if ((getNamespace() == null) && (other.getNamespace() != null)) {
      return -1;
    }

    if ((getNamespace() != null) && (other.getNamespace() == null)) {
      return 1;
    }

    int namespaceCompare = getNamespace().compareToIgnoreCase(other.getNamespace());

    if (namespaceCompare == 0) {
      return compareOperators(other);
    }

    return namespaceCompare;
  }

  /**
   * Copies field by field; the operator is one of the shared OperatorImpl constants.
   */
  public Object clone()
  {
    try
    {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  private final int compareOperators(ConcurrencyConstraintImpl other)
  {
    return this.operator.compareTo(other.operator);
  }

  /**
   * The extra one counts the thread about to be taken, so with i = 4 and limit 5, "<=" gives 5 <=
   * 5, true, while "<" gives false.
   */
  public boolean evaluateForThreadPool(int i) {
    return this.operator.evaluateForRuntime(i + 1, getLimit());
  }

  public boolean evaluate(ConcurrencyConstraintChecker store, String candidatesNamespace, ConcurrencyConstraintChecker.RunningJobCounter counter)
    throws SQLException
  {
    int count = counter.countRunningJobs(getNamespace());

    // Example: namespace "/a/", limit 2, operator "<=", two jobs running, candidate "/a/b": the
    // count becomes 3, and 3 <= 2 is false.
    if (candidatesNamespace.startsWith(getNamespace())) {
      count++;
    }

    return this.operator.evaluateForRuntime(count, getLimit());
  }

  /**
   * The setters do the namespace and limit checks, so a constraint built here has a
   * slash-terminated namespace.
   */
  public ConcurrencyConstraintImpl(String namespace, OperatorImpl operator, int limit) {
    setNamespace(namespace);
    setLimit(limit);
    if (operator == null) {
      throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("operator"));
    }
    this.operator = operator;
  }

  /**
   * Leaves the namespace null and the limit 0; ConcurrencyThrottleImpl.add(int) fills in the
   * limit, and setNamespace there supplies the namespace later.
   */
  public ConcurrencyConstraintImpl()
  {
  }
}
