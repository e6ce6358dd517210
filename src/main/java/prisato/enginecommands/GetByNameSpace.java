/*
 * Looks up flow charts by namespace for a caller with read permission on it. The group prefix is
 * added before the store query, and the store's FlowChartIterator is returned as the result.
 */
package prisato.enginecommands;

import flux.EngineException;
import flux.FlowChartIterator;
import flux.logging.Logger;
import flux.security.NamespacePermission;

import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class GetByNameSpace extends NamespaceCommand {

  private static final String METHOD_NAME = "flux.Engine.get";

  protected void execute(Connection con, Logger log) throws SQLException, EngineException {
    if (performSecurityCheck) {
      // Permission is checked on the caller's namespace without the group prefix.
      AccessController.checkPermission(new NamespacePermission(FlowchartToNamespace.convert(namespace), namespaceAction));
    }
    String newNamespace = CommandUtil.addGroupName(master, con, namespace);
    result = master.getStore().getFlowChartResultByName(con, newNamespace);
  }

  public GetByNameSpace(Master master, String namespace) {
    super(master, METHOD_NAME, new Class[] { String.class }, new Object[] { namespace }, FlowChartIterator.class, ClientNdcMessages.getAllNdc(), namespace, "read");
  }

}
