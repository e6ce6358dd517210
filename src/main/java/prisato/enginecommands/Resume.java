/*
 * Resumes a namespace through the store and keeps the store's count as a Long result. It checks
 * permission and adjusts the name the same way as its sibling namespace commands. After the work,
 * it wakes every thread waiting on the master's monitor.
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

/**
 * Resume a namespace.
 */
public class Resume extends NamespaceCommand
{
  private static final String METHOD_NAME = "flux.Engine.resume";

  protected void execute(Connection con, Logger log)
      throws SQLException, EngineException
  {
    if (performSecurityCheck)
    {
      AccessController.checkPermission(new NamespacePermission(
          FlowchartToNamespace.convert(namespace), namespaceAction));
    }
    String newNamespace = CommandUtil.addGroupName(master, con, namespace);
    result = new Long(master.getStore().resume(con, newNamespace, log));
  }

  protected void postcondition() throws EngineException
  {
    // notifyAll needs the monitor of master, so the call is made inside a block synchronized on
    // it; without the lock it would throw IllegalMonitorStateException.
    synchronized (master)
    {
      master.notifyAll();
    }
  }

  protected boolean wasCommandSuccessful()
  {
    // A count of 0 means nothing was resumed and is reported as unsuccessful.
    return getResultAsLong() > 0;
  }

  public Resume(Master master, String namespace)
  {
    super(master, METHOD_NAME, new Class[]
    { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) }, new Object[]
    { namespace }, long.class, ClientNdcMessages.resumeNdc(namespace),
        namespace, "write");
  }

  private static Class stringClass;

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
