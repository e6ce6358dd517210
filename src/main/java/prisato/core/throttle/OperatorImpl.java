/*
 * Provides the two comparison operators as shared instances, each taking its text from the
 * matching library operator and evaluating "left < right" or "left <= right". convert maps
 * operator text back to the instance. readResolve returns the same shared instance after
 * deserialization, so reference comparisons still hold. Ordering compares the operator text,
 * ignoring case.
 */
package prisato.core.throttle;

import flux.runtimeconfiguration.ConcurrencyConstraintOperator;

import java.io.Serializable;

public abstract class OperatorImpl
  implements Comparable, Serializable
{
  public static final OperatorImpl LESS_THAN = new OperatorImpl(ConcurrencyConstraintOperator.LESS_THAN.toString())
  {
    public final boolean evaluateForRuntime(int left, int right) {
      return left < right;
    }
  };
  public static final OperatorImpl LESS_THAN_OR_EQUAL = new OperatorImpl(ConcurrencyConstraintOperator.LESS_THAN_OR_EQUAL.toString())
  {
    public final boolean evaluateForRuntime(int left, int right) {
      return left <= right;
    }
  };
  private String sign;

  public static OperatorImpl convert(String sign)
  {
    if (LESS_THAN.toString().equals(sign)) {
      return LESS_THAN;
    }
    if (LESS_THAN_OR_EQUAL.toString().equals(sign)) {
      return LESS_THAN_OR_EQUAL;
    }

    // Text that matches neither operator is rejected with an exception that has no message.
    throw new IllegalArgumentException();
  }

  public String toString()
  {
    return this.sign;
  }

  public abstract boolean evaluateForRuntime(int left, int right);

  public int compareTo(Object o)
  {
    return toString().compareToIgnoreCase(o.toString());
  }

  protected Object readResolve()
  {
    return convert(this.sign);
  }

  protected OperatorImpl(String sign) {
    this.sign = sign;
  }
}
