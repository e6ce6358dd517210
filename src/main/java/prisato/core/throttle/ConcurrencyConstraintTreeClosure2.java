/*
 * Keeps the property finder passed at construction; initialize receives the same finder and does
 * nothing with it.
 */
package prisato.core.throttle;

import prisato.runtimeconfiguration.LastNonNullRuntimeConfigurationPropertyFinder;

final class ConcurrencyConstraintTreeClosure2
{
  private final LastNonNullRuntimeConfigurationPropertyFinder owner;

  ConcurrencyConstraintTreeClosure2(LastNonNullRuntimeConfigurationPropertyFinder owner)
  {
    this.owner = owner;
    initialize(owner);
  }

  private final void initialize(LastNonNullRuntimeConfigurationPropertyFinder owner)
  {
  }
}
