/*
 * Wraps an iterator so that next, hasNext and close each run between engine.remoteLogin with the
 * stored subject and engine.logout. The logout comes from a finally block, so it also follows a
 * failure of the delegate. The login is outside the try, so a failed login skips both the delegate
 * and the logout.
 */
package prisato.bpm;

import flux.EngineException;
import flux.bpm.BusinessProcessElement;
import flux.bpm.BusinessProcessIterator;

import prisato.EngineImpl;
import prisato.security.WrappedSubject;

import java.rmi.RemoteException;

public class BusinessProcessIteratorSecured
  implements BusinessProcessIterator
{
  /**
   * BusinessProcessAdministratorSecured passes in the results of its own delegate's find calls,
   * already obtained under a login.
   */
  private BusinessProcessIterator delegatee;
  private EngineImpl engine;
  private WrappedSubject wrappedSubject;

  //~ Constructors ...................................................................................

  public BusinessProcessIteratorSecured(EngineImpl engine, WrappedSubject wrappedSubject,
    BusinessProcessIterator delegatee)
  {
    this.delegatee    = delegatee;
    this.engine       = engine;
    this.wrappedSubject = wrappedSubject;
  }

  //~ Methods ........................................................................................

  public BusinessProcessElement next()
    throws EngineException, RemoteException
  {
    engine.remoteLogin(wrappedSubject);

    try
    {
      return delegatee.next();
    } finally
    {
      engine.logout();
    }
  }

  public boolean hasNext()
    throws EngineException, RemoteException
  {
    engine.remoteLogin(wrappedSubject);

    try
    {
      return delegatee.hasNext();
    } finally
    {
      engine.logout();
    }
  }

  public void close()
    throws EngineException, RemoteException
  {
    engine.remoteLogin(wrappedSubject);

    try
    {
      delegatee.close();
    } finally
    {
      engine.logout();
    }
  }
}
