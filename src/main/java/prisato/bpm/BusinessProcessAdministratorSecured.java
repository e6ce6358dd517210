/*
 * Wraps an administrator so that every call runs under a given subject. Each method logs the
 * engine in with the wrapped subject, calls the delegate, and logs out in a finally block whether
 * the call returns or throws. Iterators returned by the find methods are wrapped in
 * BusinessProcessIteratorSecured with the same engine and subject. Their later next, hasNext and
 * close calls happen after this method's logout and so need their own login.
 */
package prisato.bpm;

import flux.EngineException;
import flux.bpm.BusinessProcessAdministrator;
import flux.bpm.BusinessProcessIterator;
import flux.bpm.BusinessProcessTrigger;
import flux.bpm.FileData;

import prisato.EngineImpl;
import prisato.security.WrappedSubject;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

public class BusinessProcessAdministratorSecured
  implements InternalBusinessProcessAdministrator
{
  /**
   * Cast in the constructor; a delegate that does not implement
   * InternalBusinessProcessAdministrator causes a ClassCastException there.
   */
  private InternalBusinessProcessAdministrator delegatee;
  private EngineImpl engine;
  private WrappedSubject wrappedSubject;

  //~ Constructors ...................................................................................

  public BusinessProcessAdministratorSecured(EngineImpl engine, WrappedSubject wrappedSubject,
    BusinessProcessAdministrator delegatee)
  {
    this.delegatee    = (InternalBusinessProcessAdministrator) delegatee;
    this.engine       = engine;
    this.wrappedSubject = wrappedSubject;
  }

  //~ Methods ........................................................................................

  public BusinessProcessIterator find(String name)
    throws EngineException, RemoteException
  {
    // The login sits outside the try. If remoteLogin throws, the delegate is not called and the
    // finally block with its logout is skipped.
    engine.remoteLogin(wrappedSubject);

    try
    {
      // The delegate's find runs while logged in; only the later stepping through results is
      // handed to the wrapping iterator.
      return new BusinessProcessIteratorSecured(engine, wrappedSubject, delegatee.find(name));
    } finally
    {
      // Runs after the return value has been computed, so the delegate sees the logged-in subject
      // for its whole call.
      engine.logout();
    }
  }

  public BusinessProcessIterator find(String name, Set roles, boolean userIncluded)
    throws EngineException, RemoteException
  {
    engine.remoteLogin(wrappedSubject);

    try
    {
      return new BusinessProcessIteratorSecured(engine, wrappedSubject,
          delegatee.find(name, roles, userIncluded));
    } finally
    {
      engine.logout();
    }
  }

  public BusinessProcessTrigger confirmWithJoin(Map form)
    throws EngineException, RemoteException
  {
    engine.remoteLogin(wrappedSubject);

    try
    {
      // The trigger is returned as the delegate produced it, without a wrapper, so later calls on
      // it get no login from this class.
      return delegatee.confirmWithJoin(form);
    } finally
    {
      engine.logout();
    }
  }

  public void claim(String processElementId, String interactionId)
    throws EngineException, RemoteException
  {
    engine.remoteLogin(wrappedSubject);

    try
    {
      // Same login, call and logout order as the other methods; nothing is returned, so only a
      // thrown exception reaches the caller.
      delegatee.claim(processElementId, interactionId);
    } finally
    {
      engine.logout();
    }
  }

  public void confirm(String interactionId, String completionInfo)
    throws EngineException, RemoteException
  {
    engine.remoteLogin(wrappedSubject);

    try
    {
      delegatee.confirm(interactionId, completionInfo);
    } finally
    {
      engine.logout();
    }
  }

  public void confirm(String interactionId, String completionInfo, Map form)
    throws EngineException, RemoteException
  {
    engine.remoteLogin(wrappedSubject);

    try
    {
      delegatee.confirm(interactionId, completionInfo, form);
    } finally
    {
      engine.logout();
    }
  }
 
  public void confirm(Map form)
    throws EngineException, RemoteException
  {
    engine.remoteLogin(wrappedSubject);

    try
    {
      delegatee.confirm(form);
    } finally
    {
      engine.logout();
    }
  }
 
  public BusinessProcessIterator findByOwner()
    throws EngineException, RemoteException
  {
    engine.remoteLogin(wrappedSubject);

    try
    {
      return new BusinessProcessIteratorSecured(engine, wrappedSubject, delegatee.findByOwner());
    } finally
    {
      engine.logout();
    }
  }

  public BusinessProcessIterator findByTemplateName(String templateName)
    throws EngineException, RemoteException
  {
    engine.remoteLogin(wrappedSubject);

    try
    {
      // Same pattern as find: the query runs under the login and its result is wrapped so each
      // iteration step logs in again.
      return new BusinessProcessIteratorSecured(engine, wrappedSubject, delegatee.findByTemplateName(templateName));
    } finally
    {
      engine.logout();
    }
  }

  public byte[] getFileContents(FileData fileData)
    throws EngineException, RemoteException
  {
    engine.remoteLogin(wrappedSubject);

    try
    {
      return delegatee.getFileContents(fileData);
    } finally
    {
      engine.logout();
    }
  }

}
