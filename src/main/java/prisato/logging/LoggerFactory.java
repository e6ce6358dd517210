/*
 * Maps each configured logger type to a factory that hands out per-channel AbstractLogger
 * instances. getLoggerFactories builds one factory per type in the Configuration, while
 * getLoggerFactory(Configuration) uses only the type its set iterator yields first. Both go
 * through the private type switch, which builds the built-in factories directly and loads the
 * Log4J, JDK and Commons Logging factories by class name. Both public entry points are static and
 * synchronized on the class.
 */
package prisato.logging;

import flux.Configuration;
import flux.EngineException;
import flux.logging.LoggerType;

import prisato.ClassForName;
import prisato.ErrorMessages;
import prisato.logging.internal.async.InternalAsyncFactory;
import prisato.logging.internal.sync.InternalSyncFactory;
import prisato.logging.off.OffFactory;
import prisato.logging.stderr.StandardErrorFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class LoggerFactory {

    /**
     * @return Returns an empty or filled <code>Set</code> of <code>LoggerFactory</code> s
     *         for the specified <code>Configuration</code>.
     */
    public static final synchronized Set/*<LoggerFactory>*/getLoggerFactories(
            Configuration config) throws EngineException {
        // An unrecognized type throws out of the loop, so callers get either a factory for every
        // type or an EngineException, never a partial set; an empty type set yields an empty
        // result.
        Set loggerFactories = new HashSet();
        Set loggerTypes = config.getLoggerTypes();
        for (Iterator iter = loggerTypes.iterator(); iter.hasNext();) {
            LoggerType loggerType = (LoggerType) iter.next();
            loggerFactories.add(getLoggerFactory(loggerType));
        }
        
        return loggerFactories;
    }
    
    
    /**
     * @return Returns the factory for the first logger type of the
     *         specified <code>Configuration</code>.
     */
    public static final synchronized LoggerFactory getLoggerFactory(Configuration config)
            throws EngineException {

        Set loggerTypes = config.getLoggerTypes();
        // Which type counts as first depends on the set's iteration order; an empty set makes
        // next() throw NoSuchElementException rather than EngineException.
        final LoggerType loggerType = (LoggerType) loggerTypes.iterator()
                .next();

        return getLoggerFactory(loggerType);
    }

    private static final LoggerFactory getLoggerFactory(LoggerType loggerType)
            throws EngineException {
        LoggerFactory factory = null;

        if (LoggerType.NULL.equals(loggerType)) {
            factory = new OffFactory();
        } else if (LoggerType.STANDARD_ERROR.equals(loggerType)) {
            factory = new StandardErrorFactory();
        } else if (LoggerType.LOG4J.equals(loggerType)) {
            // Loaded reflectively by name, so this class is needed at run time only when this type
            // is configured.
            factory = makeLoggerFactory("prisato.logging.log4j.Log4JFactory");
        } else if (LoggerType.JDK.equals(loggerType)) {
            factory = makeLoggerFactory("prisato.logging.jdk.JdkLoggerFactory");
        } else if (LoggerType.COMMONS_LOGGING.equals(loggerType)) {
            factory = makeLoggerFactory("prisato.logging.commons.CommonsLoggerFactory");
        } else if (LoggerType.INTERNAL_SYNCHRONOUS.equals(loggerType)) {
            factory = new InternalSyncFactory();
        } else if (LoggerType.INTERNAL_ASYNCHRONOUS.equals(loggerType)) {
            factory = new InternalAsyncFactory();
        } else {
            String error;
            // The null check keeps toString from being called on a null type, so the error message
            // reads null instead.
            if (loggerType == null) {
                error = "null";
            } else {
                error = loggerType.toString();
            }
            throw new EngineException(ErrorMessages
                    .makeInvalidLoggerType(error));
        }

        return factory;
    }

    private static final LoggerFactory makeLoggerFactory(String factoryName)
            throws EngineException {
        LoggerFactory factory;
        try {
            // newInstance needs an accessible no-argument constructor; the three checked
            // reflection failures are wrapped in EngineException, while a class that is not a
            // LoggerFactory fails the cast with ClassCastException.
            factory = (LoggerFactory) ClassForName.forName(factoryName)
                    .newInstance();
        } catch (InstantiationException e) {
            throw new EngineException(e);
        } catch (IllegalAccessException e) {
            throw new EngineException(e);
        } catch (ClassNotFoundException e) {
            throw new EngineException(e);
        }

        return factory;
    }

    /**
     * @param channelName
     * @return Returns an instance of a <code>Logger</code> specific to a
     *              particular channel.
     */
    public abstract AbstractLogger getLogger(String channelName);
}
