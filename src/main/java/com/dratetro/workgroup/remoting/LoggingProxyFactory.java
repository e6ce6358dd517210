package com.dratetro.workgroup.remoting;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.security.ProxyPreparer;

/**
 * A {@link net.jini.security.ProxyPreparer} implementation which
 * applies a wrapped {@link ProxyPreparer} instance and then wraps
 * the proxy so that calls are logged. The analysis
 * involves identifying all methods which declare
 * {@link RemoteException}, and logging at a customized
 * {@link Level level} for all calls to those methods. The log
 * entries are prefixed with a configurable String.
 */
final class LoggingProxyFactory implements ProxyPreparer
{
  /**
   * Construct a proxy wrapper which logs remote method calls.
   *
   * @param wrappedPreparer Applied to the passed in proxy
   *   before returning it.
   * @param loggerName The name of the Logger used to log
   * @param className The class name put in front of each log entry.
   * @param logLevel The {@link Level} at which log entries are written.
   */
  public LoggingProxyFactory(final ProxyPreparer wrappedPreparer,
                             final String loggerName,
                             final String className,
                             final Level logLevel)
  {
    m_preparer = wrappedPreparer;
    m_logger = Logger.getLogger(loggerName);
    m_logPrefix = "Call to " + className + ".";
    m_logLevel = logLevel;
  }

  /**
   * {@inheritDoc}
   *
   * <p> Analyzes the methods on the proxy and logs all remote
   * method calls if the logger is enabled with the configured
   * {@link Level}.
   */
  public Object prepareProxy(final Object proxy)
    throws RemoteException
  {
    // A null wrapped preparer means the proxy is used as given.
    Object modProxy = null == m_preparer ? proxy : m_preparer.prepareProxy(proxy);
    // The level is checked once, when the proxy is prepared; raising the logger level later does
    // not add logging to proxies already returned.
    if (m_logger.isLoggable(m_logLevel))
    {
      modProxy = makeLoggedProxy(modProxy);
    }
    return modProxy;
  }

  /**
   * The logging proxy implements only the interfaces declared directly by the proxy's own class;
   * interfaces inherited from superclasses are not carried over.
   */
  private Object makeLoggedProxy(final Object modProxy)
  {
    return Proxy.newProxyInstance(
      modProxy.getClass().getClassLoader(),
      modProxy.getClass().getInterfaces(),
      new InvocationHandler()
      {
        public Object invoke(final Object proxy,
                             final Method method,
                             final Object[] args)
          throws Throwable
        {
          for (final Class excClass : method.getExceptionTypes())
          {
            // Only methods that declare RemoteException exactly are logged; a method declaring a
            // subclass of it is not.
            if (excClass == RemoteException.class)
            {
              String msg = m_logPrefix + method.getName();
              if (args != null && args.length > 0)
              {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < args.length; i++)
                {
                  sb.append(i == 0 ? " [" : ",");
                  // Array arguments are printed by element, for object and primitive arrays alike.
                  sb.append(args[i] == null ? "null" : args[i].getClass().isArray() ? arrayToString(args[i]) : args[i].toString());
                }
                msg += sb.toString();
              }
              // The new Exception is attached only to record the caller's stack trace in the log
              // entry.
              m_logger.log(m_logLevel, msg, new Exception());
              break;
            }
          }
          try
          {
            // The call goes to the prepared proxy, not to the logging proxy, which avoids endless
            // recursion.
            return method.invoke(modProxy, args);
          }
          catch (InvocationTargetException e)
          {
            // Hand the callee's own exception back to the caller
            throw e.getCause();
          }
        }
      });
  }

  private static String arrayToString(final Object array)
  {
    if (array instanceof Object[])
    {
      return Arrays.toString((Object[])array);
    }
    final String s = Arrays.deepToString(new Object[] { array });
    return s.substring(1, s.length() - 1);
  }

  private final ProxyPreparer m_preparer;
  private final Logger m_logger;
  private final String m_logPrefix;
  private final Level m_logLevel;
}
