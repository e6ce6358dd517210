/*
 * Removes everything the store holds under a namespace and keeps the store's count as a Long
 * result. When the inherited security flag is set, execute first checks a NamespacePermission on
 * the name as given, converted by FlowchartToNamespace. It then passes the name through
 * CommandUtil.addGroupName before calling the store.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class Remove extends NamespaceCommand
{
  private static final String METHOD_NAME = "flux.Engine.remove";

  protected void execute(Connection con, Logger log)
      throws SQLException, EngineException
  {
    if (performSecurityCheck)
    {
      AccessController.checkPermission(new NamespacePermission(
          FlowchartToNamespace.convert(namespace), namespaceAction));
    }
    String newNamespace = CommandUtil.addGroupName(master, con, namespace);
    result = new Long(master.getStore().remove(con, newNamespace, log));
  }

  protected boolean wasCommandSuccessful()
  {
    // Success means the store reported at least one removal, so a result of 0 counts as
    // unsuccessful.
    return getResultAsLong() > 0;
  }

  public Remove(Master master, String namespace)
  {
    super(master, METHOD_NAME, new Class[]
    { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) }, new Object[]
    { namespace }, long.class, ClientNdcMessages.removedNdc(namespace),
        namespace, "write");
  }

  private static Class stringClass;

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so the
   * constructor's lazy lookup needs no try block.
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
