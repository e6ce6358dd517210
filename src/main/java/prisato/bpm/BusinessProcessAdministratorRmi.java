/*
 * Exposes a business process administrator over RMI. The constructor exports this object on the
 * given port and keeps the wrapped administrator. The claim, confirm, confirmWithJoin and
 * getFileContents calls are forwarded to it unchanged. Each find method instead returns a
 * BusinessProcessIteratorThreaded, whose constructor runs the matching administrator query through
 * a message handler.
 */
package prisato.bpm;

import flux.EngineException;
import flux.bpm.BusinessProcessAdministrator;
import flux.bpm.BusinessProcessIterator;
import flux.bpm.BusinessProcessTrigger;
import flux.bpm.FileData;

import prisato.rmi.RmiUnexporter;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.Set;

public class BusinessProcessAdministratorRmi
    extends UnicastRemoteObject
    implements InternalBusinessProcessAdministrator
{
  /**
   * Cast from the constructor argument so that confirmWithJoin, which the plain
   * BusinessProcessAdministrator type lacks, can be forwarded.
   */
  private InternalBusinessProcessAdministrator admin;
  /**
   * Kept so that each iterator built by the find methods is created on the same port this object
   * was exported on.
   */
  private int rmiPort;

  //~ Constructors ...................................................................................

  public BusinessProcessAdministratorRmi(final int port, final BusinessProcessAdministrator admin)
    throws RemoteException
  {
    // UnicastRemoteObject's constructor exports this object on the port and throws RemoteException
    // if that fails; a port of 0 lets RMI pick one.
    super(port);
    // Throws ClassCastException when the given administrator does not also implement
    // InternalBusinessProcessAdministrator.
    this.admin = (InternalBusinessProcessAdministrator) admin;
    rmiPort    = port;
  }

  //~ Methods ........................................................................................

  public BusinessProcessIterator find(String name)
    throws EngineException, RemoteException
  {
    // Passes no message thread. The find on admin is not called here; it runs when the iterator's
    // constructor submits the handler, and the resulting iterator is kept inside that object.
    return new BusinessProcessIteratorThreaded(rmiPort, null,
      BusinessProcessIteratorThreaded.getInitFind(admin, name));
  }

  public BusinessProcessIterator find(String name, Set roles, boolean userIncluded)
    throws EngineException, RemoteException
  {
    return new BusinessProcessIteratorThreaded(rmiPort, null,
      BusinessProcessIteratorThreaded.getInitFindWithRoles(admin, name, roles, userIncluded));
  }

  public BusinessProcessTrigger confirmWithJoin(Map form)
    throws EngineException, RemoteException
  {
    // Forwarded directly on the calling thread, with no threaded wrapper, unlike the find methods.
    return admin.confirmWithJoin(form);
  }

  public void claim(String processElementId, String interactionId)
    throws EngineException, RemoteException
  {
    admin.claim(processElementId, interactionId);
  }

  public void confirm(String interactionId, String completionInfo)
    throws EngineException, RemoteException
  {
    admin.confirm(interactionId, completionInfo);
  }

  public void confirm(String interactionId, String completionInfo, Map form)
    throws EngineException, RemoteException
  {
    admin.confirm(interactionId, completionInfo, form);
  }

  public void confirm(Map form)
    throws EngineException, RemoteException
  {
    admin.confirm(form);
  }

  public BusinessProcessIterator findByOwner()
    throws EngineException, RemoteException
  {
    return new BusinessProcessIteratorThreaded(rmiPort, null,
      BusinessProcessIteratorThreaded.getInitFindByOwner(admin));
  }

  public BusinessProcessIterator findByTemplateName(String templateName)
    throws EngineException, RemoteException
  {
    return new BusinessProcessIteratorThreaded(rmiPort, null,
      BusinessProcessIteratorThreaded.getInitFindByTemplateName(admin, templateName));
  }

  /**
   * The byte array comes straight from the delegate and is returned to the remote caller as given.
   */
  public byte[] getFileContents(FileData fileData)
    throws EngineException, RemoteException
  {
    return admin.getFileContents(fileData);
  }

  // unexports this remote object
  public void unexport()
  {
    new RmiUnexporter(this);
  }
}
