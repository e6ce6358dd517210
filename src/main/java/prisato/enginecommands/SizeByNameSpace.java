/*
 * Counts the items the store holds under a namespace and keeps the count as a Long result. The
 * namespace needs only read permission, checked when the inherited flag is set. The name passed to
 * the store is the one returned by CommandUtil.addGroupName.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientMessages;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class SizeByNameSpace extends NamespaceCommand
{
  private static final String METHOD_NAME = "flux.Engine.size";

  protected void execute(Connection con, Logger log)
      throws SQLException, EngineException
  {
    if (performSecurityCheck)
    {
      AccessController.checkPermission(new NamespacePermission(
          FlowchartToNamespace.convert(namespace), namespaceAction));
    }
    String newNamespace = CommandUtil.addGroupName(master, con, namespace);
    result = new Long(master.getStore().size(con, newNamespace, log));
  }

  public String getEndMessage()
  {
    // Builds the closing log message from the count that execute stored in the result.
    return ClientMessages.endSize(getResultAsLong());
  }

  public SizeByNameSpace(Master master, String namespace)
  {
    super(master, METHOD_NAME, new Class[]
    { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), }, new Object[]
    { namespace }, long.class, ClientNdcMessages.sizeNdc(), namespace,
        "read");
  }

  private static Class stringClass;

  /**
   * Lookup failure becomes an unchecked NoClassDefFoundError, so the constructor can call it
   * without handling.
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
