/*
 * Holds a set of concurrency constraints that must all pass together, kept sorted by the
 * constraints' own ordering. Constraints are added as objects, as bare limits or as parsed text,
 * and evaluate checks them in sorted order and stops at the first failure. Clone copies every
 * constraint so that setNamespace can bind blank namespaces on a copy. isSimpleNumber and
 * getLimitIfSimpleForLocation detect a throttle that amounts to a single number at one namespace.
 */
package prisato.core.throttle;

import flux.runtimeconfiguration.ConcurrencyConstraint;
import flux.runtimeconfiguration.ConcurrencyThrottle;

import prisato.ErrorMessages;
import prisato.StringUtil;
import prisato.store.ConcurrencyConstraintChecker;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ConcurrencyThrottleImpl
  implements ConcurrencyThrottle, Serializable
{
  /**
   * Because constraints compare as equal on namespace and operator, adding "/a/ <= 5" after "/a/
   * <= 3" changes nothing, and the first limit stays. Several methods cast elements to
   * ConcurrencyConstraintImpl, so only that type should be stored.
   */
  private SortedSet constraints = new TreeSet();

  public void add(ConcurrencyConstraint concurrencyConstraint) {
    if (concurrencyConstraint == null) {
      throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("concurrencyConstraint"));
    }
    this.constraints.add(concurrencyConstraint);
  }

  /**
   * The constraint gets no namespace, so it prints as the bare limit until setNamespace binds it.
   */
  public ConcurrencyConstraint add(int limit) {
    ConcurrencyConstraintImpl c = new ConcurrencyConstraintImpl();
    c.setLimit(limit);
    add(c);
    return c;
  }

  public ConcurrencyConstraint add(String concurrencyConstraint) {
    if ((concurrencyConstraint == null) || (concurrencyConstraint.equals(""))) {
      throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("concurrencyConstraint"));
    }
    // The text is parsed by ThrottleParser into a single constraint before being added.
    ConcurrencyConstraint c = ThrottleParser.parseSubExpression(concurrencyConstraint);
    add(c);
    return c;
  }

  public void clear() {
    this.constraints.clear();
  }

  public boolean contains(ConcurrencyConstraint concurrencyConstraint) {
    return this.constraints.contains(concurrencyConstraint);
  }

  public Iterator iterator() {
    return this.constraints.iterator();
  }

  public boolean remove(ConcurrencyConstraint concurrencyConstraint) {
    return this.constraints.remove(concurrencyConstraint);
  }

  public int size() {
    return this.constraints.size();
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    // Constraints are joined in sorted order, for example "/a/ <= 3 & /b/ < 2".
    for (Iterator it = this.constraints.iterator(); it.hasNext(); ) {
      ConcurrencyConstraintImpl throttleConstraint = (ConcurrencyConstraintImpl)it.next();
      sb.append(throttleConstraint);
      if (it.hasNext()) {
        sb.append(" & ");
      }
    }

    return sb.toString();
  }

  public Object clone()
  {
    ConcurrencyThrottleImpl clone = null;
    try {
      clone = (ConcurrencyThrottleImpl)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e.getMessage());
    }

    // A fresh set is needed because super.clone would share the original set; each constraint is
    // cloned as well, so later setNamespace calls on the copy leave the original untouched.
    clone.constraints = new TreeSet();

    for (Iterator it = this.constraints.iterator(); it.hasNext(); ) {
      ConcurrencyConstraint constraint = (ConcurrencyConstraint)it.next();
      clone.constraints.add(constraint.clone());
    }

    return clone;
  }

  public boolean isSimpleNumber()
  {
    if (this.constraints.size() == 1) {
      ConcurrencyConstraintImpl cc = (ConcurrencyConstraintImpl)this.constraints.first();

      // Expects namespaces to be bound already; a constraint on the root "/" alone means the
      // throttle is a plain number.
      if (cc.getNamespace().equals("/"))
      {
        return true;
      }
    }

    return false;
  }

  public boolean evaluateForThreadPool(int i) {
    // Only the first constraint is used; TreeSet.first throws NoSuchElementException when the set
    // is empty.
    ConcurrencyConstraintImpl cc = (ConcurrencyConstraintImpl)this.constraints.first();
    return cc.evaluateForThreadPool(i);
  }

  public boolean evaluate(ConcurrencyConstraintChecker available, String candidateNamespace, ConcurrencyConstraintChecker.RunningJobCounter counter)
    throws SQLException
  {
    Iterator it = this.constraints.iterator();
    ConcurrencyConstraintImpl cc;

    // stops at the first constraint that is not satisfied
    do {
      // An empty set, or running past the last constraint, means every constraint passed.
      if (!it.hasNext()) {
        return true;
      }
      cc = (ConcurrencyConstraintImpl)it.next();
    } while (cc.evaluate(available, candidateNamespace, counter));

    return false;
  }

  public int getLimitIfSimpleForLocation(String currentNamespace)
  {
    // The limit is returned only for exactly one constraint whose namespace equals
    // currentNamespace; anything else throws with the throttle's text in the message.
    if (this.constraints.size() == 1) {
      ConcurrencyConstraintImpl cc = (ConcurrencyConstraintImpl)this.constraints.first();
      if (cc.getNamespace().equals(currentNamespace)) {
        return cc.getLimit();
      }
    }

    throw new IllegalStateException(ErrorMessages.makeComplexConcurrecnyTrottle(toString()));
  }

  public void setNamespace(String qualifiedNamespace) {
    for (Iterator it = this.constraints.iterator(); it.hasNext(); ) {
      ConcurrencyConstraint concurrencyConstraint = (ConcurrencyConstraint)it.next();
      // Only constraints with a null or empty namespace are bound, and the constraint's own setter
      // appends the trailing slash.
      if (StringUtil.isNullOrEmpty(concurrencyConstraint.getNamespace())) {
        concurrencyConstraint.setNamespace(qualifiedNamespace);
      }
    }
  }
}
