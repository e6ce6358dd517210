/*
 * Counts the items in a namespace that are in a given super-state and sub-state, and keeps the
 * count as a Long result. precondition validates the state pair together with the namespace
 * through CommandUtil.validateState. execute then checks read permission when the inherited flag
 * is set and asks the store for the count under the name returned by CommandUtil.addGroupName.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.SubState;
import flux.SuperState;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Determine the size of a namespace by state.
 */
public class SizeByState extends NamespaceCommand
{
  private static final String METHOD_NAME = "flux.Engine.sizeByState";

  protected void execute(Connection con, Logger log)
      throws SQLException, EngineException
  {
    if (performSecurityCheck)
    {
      AccessController.checkPermission(new NamespacePermission(
          FlowchartToNamespace.convert(namespace), namespaceAction));
    }
    String newNamespace = CommandUtil.addGroupName(master, con, namespace);
    result = new Long(master.getStore().sizeByState(con, newNamespace,
        superState, subState, log));
  }

  public String getEndMessage()
  {
    return ClientMessages.endSize(getResultAsLong());
  }

  protected void precondition() throws EngineException
  {
    // Validation is delegated entirely; whatever CommandUtil.validateState throws reaches the
    // caller unchanged.
    CommandUtil.validateState(namespace, superState, subState);
  }

  public SizeByState(Master master, String namespace, SuperState superState,
      SubState subState)
  {
    // The declared argument types list only the two states; the namespace goes to the superclass
    // separately, along with the read action.
    super(master, METHOD_NAME, new Class[]
    { superStateClass != null ? superStateClass
        : (superStateClass = classForName("flux.SuperState")),
        subStateClass != null ? subStateClass
            : (subStateClass = classForName("flux.SubState")), }, new Object[]
    { superState, subState }, long.class, ClientNdcMessages.sizeByStateNdc(
        superState, subState), namespace, "read");
    this.superState = superState;
    this.subState = subState;
  }

  private final SuperState superState;

  private final SubState subState;

  private static Class superStateClass, subStateClass;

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
