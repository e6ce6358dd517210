/*
 * Builds a DOM document whose root "actions" element holds one flat "action" element for each
 * catalog node, found by walking the action catalog tree depth-first. Each element carries
 * attributes read from the node's BeanInfo descriptor. A node whose bean info or children cannot
 * be loaded is still listed, as an element marked with error="true" and category "Unable to Load".
 */
package prisato.enginecommands;

import flux.CatalogNode;
import flux.EngineException;
import flux.Factory;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetActionCatalog extends TransactionalCommand {

  private static final String METHOD_NAME = "flux.Engine.getSeal";

  /**
   * Set from the master's system logger in the constructor, and used to report catalog nodes that
   * fail to load.
   */
  private Logger logger;

  protected void execute(Connection con, Logger log) throws SQLException, EngineException {
    final CatalogNode rootNode = Factory.makeInstance().makeEngineHelper().getActionCatalog();
    final Document actionsCatalogDoc = new DocumentImpl();
    final Element actionsNode = actionsCatalogDoc.createElement("actions");
    // Children are appended to the root before the root is attached to the document, so the whole
    // tree is added in one step.
    getActionCatalogChildren(rootNode, actionsNode);
    actionsCatalogDoc.appendChild(actionsNode);
    result = actionsCatalogDoc;
  }

  /**
   * Recurses into every child that has a non-null children set, adding all descendants as siblings
   * under the same actionsNode rather than nesting them.
   */
  private final void getActionCatalogChildren(CatalogNode catalogNode, Element actionsNode) throws EngineException {
    if (catalogNode != null) {
      final Set actions = catalogNode.getChildren();
      for (final Iterator actionIterator = actions.iterator(); actionIterator.hasNext();) {
        final CatalogNode actionCatalogNode = (CatalogNode)actionIterator.next();
        final String catalogNodeName = actionCatalogNode.getName();

        // Exclude the business process management category.
        if (catalogNodeName.equals("flux/businessprocessmanagement")) continue;

        final Element actionNode = actionsNode.getOwnerDocument().createElement("action");
        BeanInfo beanInfo;

        // Any exception from getBeanInfo is logged and turned into an error element, and the walk
        // goes on with the node's children.
        try {
          beanInfo = actionCatalogNode.getBeanInfo();
        } catch (Exception e) {
          logger.log(Level.SEVERE, e);
          beanInfo = null;
          makeErrorCatalogNode(actionsNode, catalogNodeName, actionNode, e);
        }
        if (beanInfo != null) {
          final BeanDescriptor beanDescriptor = beanInfo.getBeanDescriptor();
          final String displayName = beanDescriptor.getDisplayName();
          final String name = beanDescriptor.getBeanClass().getName();
          final String shortDescription = beanDescriptor.getShortDescription();
          final boolean hidden = beanDescriptor.isHidden();
          actionNode.setAttribute("displayName", displayName);
          actionNode.setAttribute("name", name);
          actionNode.setAttribute("catalog", catalogNodeName);
          actionNode.setAttribute("description", shortDescription);
          actionNode.setAttribute("hidden", Boolean.valueOf(hidden).toString());
          // The optional "deprecated" and "category" descriptor values become attributes only when
          // present.
          final Object deprecatedValue = beanDescriptor.getValue("deprecated");
          if (deprecatedValue != null) {
            final String deprecated = deprecatedValue.toString();
            actionNode.setAttribute("deprecated", deprecated);
          }
          final Object categoryValue = beanDescriptor.getValue("category");
          if (categoryValue != null) {
            final String category = categoryValue.toString();
            actionNode.setAttribute("category", category);
          }
          actionsNode.appendChild(actionNode);
        }
        // The children set is fetched only to test that it loads. The recursive call fetches it
        // again from the node.
        SortedSet children = null;

        try {
          children = actionCatalogNode.getChildren();
        } catch (IllegalStateException e) {
          logger.log(Level.SEVERE, ErrorMessages.makeCatalogNodeLookupErrorMessage(catalogNodeName), e);
          makeErrorCatalogNode(actionsNode, catalogNodeName, actionNode, e);
        }
        if (children != null) {
          try {
            getActionCatalogChildren(actionCatalogNode, actionsNode);
          } catch (IllegalStateException e) {
            makeErrorCatalogNode(actionsNode, catalogNodeName, actionNode, e);
          }
        }
      }
    }
  }

  /**
   * The display name is the text after the last '/', e.g. "flux/file/Copy" gives "Copy". A name
   * with no '/' is kept whole because lastIndexOf returns -1. The exception message becomes the
   * description.
   */
  private final void makeErrorCatalogNode(Element actionsNode, String catalogNodeName, Element actionNode, Exception exception) {
    final String displayName = catalogNodeName.substring(catalogNodeName.lastIndexOf("/") + 1, catalogNodeName.length());
    final String shortDescription = exception.getMessage();
    final boolean hidden = false;
    actionNode.setAttribute("displayName", displayName);
    actionNode.setAttribute("name", displayName);
    actionNode.setAttribute("catalog", catalogNodeName);
    actionNode.setAttribute("description", shortDescription);
    actionNode.setAttribute("hidden", Boolean.valueOf(hidden).toString());
    actionNode.setAttribute("category", "Unable to Load");
    actionNode.setAttribute("error", "true");
    actionsNode.appendChild(actionNode);
  }

  public GetActionCatalog(Master master) {
    super(master, METHOD_NAME, new Class[] { String.class, Boolean.TYPE }, new Object[] {}, Long.TYPE, ClientNdcMessages.forecastNdc());
    this.logger = master.getSystemLogger();
  }
}
