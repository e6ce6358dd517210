/*
 * Renames a namespace inside a transaction. The store builds a DatabaseScript and returns a map of
 * old names to new ones; the script runs against the connection, and then each pair is applied to
 * the store adapter. The result is the number of renamed entries, and both names must pass a write
 * NamespacePermission check.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.Master;
import prisato.store.sql.DatabaseScript;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

public class Rename extends TransactionalCommand
{
  private static final String METHOD_NAME = "flux.Transactable.rename";

  protected void execute(Connection con, Logger log)
      throws SQLException, EngineException
  {
    DatabaseScript script = new DatabaseScript();
    // These assignments overwrite the fields, so after execute both hold the names returned by
    // CommandUtil.addGroupName rather than those passed to the constructor.
    oldNamespace = CommandUtil.addGroupName(master, con, oldNamespace);
    newNamespace = CommandUtil.addGroupName(master, con, newNamespace);
    Map renameMap = master.getStore().rename(script, con, oldNamespace, newNamespace);
    
    // With an empty map nothing is renamed and the script is not run; the loop below is then
    // skipped and the result is 0.
    if (!renameMap.isEmpty())
    {
      script.execute(con);
    }
    
    Iterator iterator = renameMap.entrySet().iterator();
    while (iterator.hasNext())
    {
     Map.Entry entry = (Map.Entry) iterator.next();
     // The adapter is updated only after the script has run without throwing, so a failing script
     // leaves the adapter unchanged.
     master.getStore().getStoreAdapter().rename((String) entry.getKey(), (String) entry.getValue());
    }
    result = new Long(renameMap.size());
  }

  protected void performSecurityChecks()
  {
    AccessController.checkPermission(new NamespacePermission(oldNamespace, "write"));
    AccessController.checkPermission(new NamespacePermission(newNamespace, "write"));
  }

  public Rename(Master master, String oldNamespace, String newNamespace)
  {
    // reminder: don't forget to update the second argument to super if you
    // rename this method

    super(master, METHOD_NAME, new Class[]
    {
	stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
	stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) },
	new Object[]{ oldNamespace, newNamespace}, 
	long.class,
        new StringBuffer().append("renaming namespace \"").append(oldNamespace).append("\" to \"")
	.append(newNamespace).append("\"").toString());
    this.oldNamespace = oldNamespace;
    this.newNamespace = newNamespace;
  }

  private String oldNamespace, newNamespace;

  private static Class stringClass;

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
