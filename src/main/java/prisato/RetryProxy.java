package prisato;

import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wraps an object, usually an engine, so that a call failing with an EngineException or a
 * RemoteException is tried again after a delay. A call is tried again at most count times (a
 * negative count sets no limit), and not after the expiration time, counted from the first try,
 * has passed. When the tries run out, the last failure is thrown. Other exceptions are thrown at
 * once.
 */
public class RetryProxy implements InvocationHandler
{
  private final Object target;
  private final int count;
  private final String delayTimeExpression;
  private final String expirationTimeExpression;

  /**
   * Returns a proxy that implements every interface of the target's class.
   */
  public static Object newInstance(Object target, int count, String delayTimeExpression, String expirationTimeExpression)
  {
    List interfaces = new ArrayList();
    // Walks the superclasses too, because getInterfaces gives only the interfaces a class declares
    // itself. Repeats are skipped because newProxyInstance refuses a duplicated interface.
    for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
      Class[] direct = c.getInterfaces();
      for (int i = 0; i < direct.length; i++) {
        if (!interfaces.contains(direct[i])) {
          interfaces.add(direct[i]);
        }
      }
    }
    return Proxy.newProxyInstance(target.getClass().getClassLoader(),
        (Class[]) interfaces.toArray(new Class[interfaces.size()]),
        new RetryProxy(target, count, delayTimeExpression, expirationTimeExpression));
  }

  private RetryProxy(Object target, int count, String delayTimeExpression, String expirationTimeExpression)
  {
    this.target = target;
    this.count = count;
    this.delayTimeExpression = delayTimeExpression;
    this.expirationTimeExpression = expirationTimeExpression;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    EngineHelper helper = Factory.makeInstance().makeEngineHelper();
    // Worked out once per call, before the first try, so every retry of this call is measured
    // against the same time.
    Date expiration = expirationTimeExpression == null ? null
        : helper.applyTimeExpression(expirationTimeExpression, null, null);
    // retries counts the failures so far. With count 2, the call runs at most three times.
    for (int retries = 0; ; retries++) {
      try {
        return method.invoke(target, args);
      }
      catch (InvocationTargetException e) {
        // Unwrapped so that the caller gets the target's own exception rather than reflection's
        // wrapper.
        Throwable failure = e.getTargetException();
        if (!(failure instanceof EngineException) && !(failure instanceof RemoteException)) {
          throw failure;
        }
        if (count >= 0 && retries >= count) {
          throw failure;
        }
        // With no delay expression, the next try is due at once.
        Date next = delayTimeExpression == null ? new Date()
            : helper.applyTimeExpression(delayTimeExpression, null, null);
        // A retry that would start after the expiration is not made; the last failure is thrown
        // instead.
        if (expiration != null && next.after(expiration)) {
          throw failure;
        }
        // The delay expression gives a point in time, not a length. A time already past means no
        // wait.
        long wait = next.getTime() - System.currentTimeMillis();
        if (wait > 0) {
          Thread.sleep(wait);
        }
      }
    }
  }
}
