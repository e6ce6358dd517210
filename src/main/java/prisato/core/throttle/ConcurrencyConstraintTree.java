/*
 * Builds and checks a chain of throttles, one per configuration node along a flow chart's path,
 * using the local or cluster-wide throttle property. A property finder walks the runtime
 * configuration tree and hands each throttle it finds to processProperty, which appends a node to
 * the chain. Evaluation walks from the deepest node back up, and the candidate is admitted only if
 * every throttle in the chain passes.
 */
package prisato.core.throttle;

import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.runtimeconfiguration.LastNonNullRuntimeConfigurationPropertyFinder;
import prisato.store.ConcurrencyConstraintChecker;

import java.sql.SQLException;

public class ConcurrencyConstraintTree
{
  private ConcurrencyThrottleImpl throttle;
  private ConcurrencyConstraintTree child;

  boolean evalConstraint()
  {
    return false;
  }

  public ConcurrencyThrottleImpl getThrottle() {
    return this.throttle;
  }

  public ConcurrencyConstraintTree getChild() {
    return this.child;
  }

  public void setThrottle(ConcurrencyThrottleImpl throttle) {
    this.throttle = throttle;
  }

  public void setChild(ConcurrencyConstraintTree child) {
    this.child = child;
  }

  public static ConcurrencyConstraintTree buildConstraintTreeForLocal(String flowChartToEval, RuntimeConfigurationNode root)
  {
    return buildConstraintTree(flowChartToEval, root, "CONCURRENCY_THROTTLE");
  }

  public static ConcurrencyConstraintTree buildConstraintTreeForCluster(String flowChartToEval, RuntimeConfigurationNode root)
  {
    return buildConstraintTree(flowChartToEval, root, "CONCURRENCY_THROTTLE_CLUSTER_WIDE");
  }

  private static final ConcurrencyConstraintTree buildConstraintTree(String flowChartToEval, RuntimeConfigurationNode root, String propertryName)
  {
    return (ConcurrencyConstraintTree)new LastNonNullRuntimeConfigurationPropertyFinder()
    {
      protected final Object processProperty(Object currentProperty, String qualifiedNamespace, Object head, Object parent)
      {
        // Each throttle is cloned so that filling in namespaces below does not change the throttle
        // stored in the configuration.
        ConcurrencyThrottleImpl clonedProperty = (ConcurrencyThrottleImpl)((ConcurrencyThrottleImpl)currentProperty).clone();

        // Constraints that had no namespace of their own are bound to the qualified namespace of
        // the node where the throttle was found.
        clonedProperty.setNamespace(qualifiedNamespace);

        ConcurrencyConstraintTree concurHead = (ConcurrencyConstraintTree)head;

        // When the head node has no throttle yet, the first throttle found fills it instead of
        // adding a child.
        if (concurHead.getThrottle() == null) {
          concurHead.setThrottle(clonedProperty);
          return head;
        }

        // The new node is linked under the parent and returned so that it becomes the parent for
        // the next throttle found.
        ConcurrencyConstraintTree current = new ConcurrencyConstraintTree(clonedProperty);

        ((ConcurrencyConstraintTree)parent).setChild(current);
        return current;
      }

      protected final Object makeHeadNode(Object property)
      {
        return new ConcurrencyConstraintTree((ConcurrencyThrottleImpl)property);
      }
    }
    .find(flowChartToEval, root, propertryName, false);
  }

  /**
   * Recurses into the child before checking this node, so the deepest throttle is checked first.
   * The first failing throttle returns false without checking the rest, and a node without a
   * throttle counts as passing.
   */
  public boolean evaluate(ConcurrencyConstraintChecker available, String candidateNamespace, ConcurrencyConstraintChecker.RunningJobCounter counter)
    throws SQLException
  {
    boolean childResult = true;
    if (this.child != null)
      childResult = this.child.evaluate(available, candidateNamespace, counter);
    if (!childResult)
      return false;
    if (this.throttle == null) {
      return true;
    }
    return this.throttle.evaluate(available, candidateNamespace, counter);
  }

  /**
   * Private, so nodes are only made by the builder and its finder.
   */
  private ConcurrencyConstraintTree(ConcurrencyThrottleImpl throttle) {
    this.throttle = throttle;
  }
}
