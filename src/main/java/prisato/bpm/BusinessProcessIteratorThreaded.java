/*
 * Runs every call on a business process iterator through a MessageThread. The constructor submits
 * a handler that performs one of four administrator queries and keeps the iterator it returns;
 * next, hasNext and close each submit a small handler that calls that iterator. Static factory
 * methods build the query handlers, so callers such as BusinessProcessAdministratorRmi can pass
 * one in without reaching the private classes. handleRequest receives the class the result is
 * expected to have; each class is looked up once by name and cached in a static field. close
 * closes the delegate first, then handles the thread, and only then unexports this object.
 */
package prisato.bpm;

import flux.EngineException;
import flux.bpm.BusinessProcessAdministrator;
import flux.bpm.BusinessProcessElement;
import flux.bpm.BusinessProcessIterator;

import prisato.rmi.AbstractRemoteThreaded;
import prisato.rmi.MessageThread;
import prisato.rmi.RmiUnexporter;

import java.rmi.RemoteException;
import java.util.Set;

public class BusinessProcessIteratorThreaded
  extends AbstractRemoteThreaded
  implements BusinessProcessIterator
{
  /**
   * Filled on the first construction and reused by later ones, so Class.forName is not called for
   * every iterator.
   */
  private static Class iteratorClass;
  /**
   * Filled on the first next call and reused afterwards.
   */
  private static Class elementClass;
  private BusinessProcessIterator iterator;

  //~ Constructors ...................................................................................

  public BusinessProcessIteratorThreaded(final int rmiPort, MessageThread messageThread,
    final MessageThread.Handler messageHandler)
    throws EngineException, RemoteException
  {
    // Sets up the inherited thread field used by every method below; the startedThread flag
    // checked in close also comes from this superclass.
    super(rmiPort, messageThread);

    // The query handler runs on the message thread with the iterator interface as its expected
    // type. The iterator it returns is stored for the Next, HasNext and Close handlers.
    iterator = (BusinessProcessIterator) thread.handleRequest(messageHandler,
        (iteratorClass != null) ? iteratorClass
                             : (iteratorClass = classForName("flux.bpm.BusinessProcessIterator")));
  }

  //~ Methods ........................................................................................

  public static MessageThread.Handler getInitFind(BusinessProcessAdministrator admin,
    final String name)
  {
    return new InitFind(admin, name);
  }

  public static MessageThread.Handler getInitFindWithRoles(BusinessProcessAdministrator admin,
    final String name, final Set roles, final boolean userIncluded)
  {
    return new InitFindWithRoles(admin, name, roles, userIncluded);
  }

  public static MessageThread.Handler getInitFindByOwner(BusinessProcessAdministrator admin)
  {
    return new InitFindByOwner(admin);
  }

  public static MessageThread.Handler getInitFindByTemplateName(BusinessProcessAdministrator admin,
    final String templateName)
  {
    return new InitFindByTemplateName(admin, templateName);
  }

  public BusinessProcessElement next()
    throws EngineException, RemoteException
  {
    // Each call builds a new Next handler over the stored iterator; the element class passed as
    // the expected result type is looked up on the first call only.
    return (BusinessProcessElement) thread.handleRequest(new Next(iterator),
      (elementClass != null) ? elementClass
                             : (elementClass = classForName("flux.bpm.BusinessProcessElement")));
  }

  public boolean hasNext()
    throws EngineException, RemoteException
  {
    // The HasNext handler boxes its answer into a Boolean, and handleRequestForBoolean returns it
    // to the caller as a primitive boolean.
    return thread.handleRequestForBoolean(new HasNext(iterator));
  }

  public void close()
    throws EngineException, RemoteException
  {
    // Null is passed as the expected class because Close returns no value.
    thread.handleRequest(new Close(iterator), null);

    // shut down the supporting thread if this object started it
    if (startedThread)
    {
      thread.interrupt();
    }

    new RmiUnexporter(this);
  }

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the field initialisers
   * above need no try block. The message of the ClassNotFoundException is kept, but not the
   * exception itself as a cause.
   */
  static Class classForName(String clsName)
  {
    try
    {
      return Class.forName(clsName);
    } catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  //~ Inner Classes ..................................................................................

  private static class InitFind
    implements MessageThread.Handler
  {
    private final String name;
    private BusinessProcessAdministrator admin;

    public InitFind(BusinessProcessAdministrator admin, String name)
    {
      this.admin = admin;
      this.name  = name;
    }

    /**
     * Runs on the message thread when the constructor submits this handler; the administrator's
     * iterator becomes the request's result.
     */
    public Object doit()
      throws EngineException, RemoteException
    {
      return admin.find(name);
    }
  }

  /**
   * Static like the other query handlers, so it holds no outer iterator. The handlers are built
   * before the iterator object that submits them exists.
   */
  private static class InitFindWithRoles
    implements MessageThread.Handler
  {
    private final String name;
    private final Set roles;
    private final boolean userIncluded;
    private BusinessProcessAdministrator admin;

    public InitFindWithRoles(BusinessProcessAdministrator admin, String name, Set roles, boolean userIncluded)
    {
      this.admin      = admin;
      this.name       = name;
      this.roles     = roles;
      this.userIncluded = userIncluded;
    }

    public Object doit()
      throws EngineException, RemoteException
    {
      return admin.find(name, roles, userIncluded);
    }
  }

  private static class InitFindByOwner
    implements MessageThread.Handler
  {
    private BusinessProcessAdministrator admin;

    public InitFindByOwner(BusinessProcessAdministrator admin)
    {
      this.admin = admin;
    }

    public Object doit()
      throws EngineException, RemoteException
    {
      return admin.findByOwner();
    }
  }

  private static class InitFindByTemplateName
    implements MessageThread.Handler
  {
    private final String templateName;
    private BusinessProcessAdministrator admin;

    public InitFindByTemplateName(BusinessProcessAdministrator admin, String templateName)
    {
      this.admin        = admin;
      this.templateName = templateName;
    }

    public Object doit()
      throws EngineException, RemoteException
    {
      return admin.findByTemplateName(templateName);
    }
  }

  /**
   * Close, HasNext and Next are inner classes, unlike the query handlers, but each uses only the
   * iterator given to its constructor.
   */
  private class Close
    implements MessageThread.Handler
  {
    private BusinessProcessIterator iterator;

    Close(BusinessProcessIterator iterator)
    {
      this.iterator = iterator;
    }

    public Object doit()
      throws EngineException, RemoteException
    {
      iterator.close();

      return null;
    }
  }

  private class HasNext
    implements MessageThread.Handler
  {
    private BusinessProcessIterator iterator;

    HasNext(BusinessProcessIterator iterator)
    {
      this.iterator = iterator;
    }

    public Object doit()
      throws EngineException, RemoteException
    {
      // Boxed because doit must return an Object.
      return new Boolean(iterator.hasNext());
    }
  }

  private class Next
    implements MessageThread.Handler
  {
    private BusinessProcessIterator iterator;

    Next(BusinessProcessIterator iterator)
    {
      this.iterator = iterator;
    }

    public Object doit()
      throws EngineException, RemoteException
    {
      return iterator.next();
    }
  }
}
