/*
 * Replaces the master's runtime configuration with a copy of a root RuntimeConfigurationNode. The
 * argument is checked when execute runs, not when the command is built, so a null or non-root node
 * is only rejected then.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

public class SetRuntimeConfig extends NontransactionalCommand
{
  private static final String METHOD_NAME = "flux.Engine.setRuntimeConfiguration";

  protected void execute(Logger log) throws EngineException
  {
    if (root == null)
    {
      throw new IllegalArgumentException(
          ErrorMessages.makeNullOrEmptyError("runtime configuration node"));
    }
    // A node with a parent is not the top of its tree and is refused with
    // IllegalArgumentException.
    if (root.getParent() != null)
    {
      throw new IllegalArgumentException(ErrorMessages.makeSettingNonRootRuntimeConfigNode());
    }
    try
    {
      // The configuration receives the result of clone() instead of the caller's node, and a clone
      // failure is wrapped in EngineException.
      master.getConfiguration().setRuntimeConfiguration((RuntimeConfigurationNode)root.clone());
    }
    catch (CloneNotSupportedException e)
    {
      throw new EngineException(e);
    }
  }

  public SetRuntimeConfig(Master master, RuntimeConfigurationNode root)
  {
    super(master, METHOD_NAME, new Class[]
    { runtimeConfigurationNodeClass != null ? runtimeConfigurationNodeClass : (runtimeConfigurationNodeClass = classForName("flux.runtimeconfiguration.RuntimeConfigurationNode")) }, new Object[]
    { root }, void.class, ClientNdcMessages.setRuntimeConfigNdc(), true);
    this.root = root;
  }

  private RuntimeConfigurationNode root;

  /**
   * Cached on first construction by the ternary in the constructor; later constructions reuse it.
   */
  private static Class runtimeConfigurationNodeClass;

  /**
   * Perform the forName method call. <code>ClassNotFoundException</code> is
   * mapped to <code>NoClassDefFoundError</code>.
   * 
   * @param className
   * @return Class
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
