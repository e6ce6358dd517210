/*
 * Combines several loggers behind one logger interface by fanning every logging, audit and
 * correlation call out to each member of its set. A constructor fills the set, either with one
 * ready Logger or from LoggerFactory instances for a channel, where internal loggers are wrapped
 * with a connection and namespace when both are given. Queries that must yield one answer,
 * getRawLogger and isLoggable(Level), demand exactly one member; the other methods iterate the
 * whole set.
 */
package prisato.logging;

import flux.audittrail.AbstractAuditTrailEvent;
import flux.logging.Level;
import flux.logging.Logger;
import flux.logging.LoggerType;

import prisato.ErrorMessages;
import prisato.logging.internal.InternalLogger;
import prisato.logging.internal.InternalLoggerWrapper;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <code>Loggers</code> keeps track of a set of <code>Logger</code>s and
 * forwards each logging call to all of them.
 */
public class Loggers extends AuditTrailLogger {
    /**
     * Created at declaration so it exists before any constructor body adds to it; as a HashSet its
     * iteration order is unspecified and equal loggers are kept once.
     */
    private Set/* <Logger> */loggers = new HashSet();

    public Set getLoggers() {
        // Returns the live set, so a caller that changes it changes which loggers receive calls.
        return loggers;
    }

    /**
     * This method may only be used if only one AbstractLogger has been added
     * to this Loggers
     */
    public Object getRawLogger() {
        // Both zero and several members end in IllegalArgumentException; only a single member has
        // a well-defined raw logger.
        if (getLoggers().size() == 1) {
            AbstractLogger logger = (AbstractLogger) getLoggers()
                    .iterator().next();
            return logger.getRawLogger();
        } else {
            throw new IllegalArgumentException(ErrorMessages
                    .makeGetRawLoggersErrorForMultipleLoggers());
        }
    }

    /**
     * @return Returns only non-null Object loggers.
     */
    public Set/*<Object>*/getRawLoggers() {
        // Nulls are dropped by the check below and equal raw loggers merge in the HashSet, so the
        // result can be smaller than the member set.
        Set rawLoggers = new HashSet();
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            Object loggerPiece = logger.getRawLogger();
            if (loggerPiece != null) {
                rawLoggers.add(loggerPiece);
            }
        }
        return rawLoggers;
    }

    /**
     * Filters members one by one through their own isLoggable check, so members set up differently
     * can split on the same level; an empty member set yields an empty result.
     */
    public Set loggableLoggers(Level level) {
        Set loggableLoggers = new HashSet();
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            if (logger.isLoggable(level)) {
                loggableLoggers.add(logger);
            }
        }
        return loggableLoggers;
    }

    public void audit(AbstractAuditTrailEvent event) {
        // Each member is cast to AuditTrailLogger; an exception from one member propagates and
        // stops the members after it in iteration order. The same holds for every forwarding loop
        // below.
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AuditTrailLogger logger = (AuditTrailLogger) iter.next();
            logger.audit(event);
        }
    }

    @Override
    public void audit(AbstractAuditTrailEvent event, String namespace,
            Long fkRunHistoryPk, Connection conn) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AuditTrailLogger logger = (AuditTrailLogger) iter.next();
            logger.audit(event, namespace, fkRunHistoryPk, conn);
        }

    }

    @Override
    public void audit(AbstractAuditTrailEvent event,
            String namespace, long timestamp, Long fkRunHistoryPk,
            Connection conn) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AuditTrailLogger logger = (AuditTrailLogger) iter.next();
            logger.audit(event, namespace, timestamp, fkRunHistoryPk,
                    conn);
        }
    }

    /**
     * This method may only be used if only one AbstractLogger has been added
     * to this Loggers
     */
    public boolean isLoggable(Level level) {
        // Throws IllegalStateException for zero or several members, unlike the
        // IllegalArgumentException of getRawLogger.
        if (getLoggers().size() == 1) {
            AbstractLogger logger = (AbstractLogger) getLoggers()
                    .iterator().next();
            return logger.isLoggable(level);
        } else {
            throw new IllegalStateException(ErrorMessages
                    .makeIsLoggableErrorForMultipleLoggers());
        }
    }

    /**
     * @param loggerType
     * @return Whether the first AbstractLogger of the given type is loggable
     *         at the given level
     */
    public boolean isLoggable(Level level, LoggerType loggerType) {
        boolean found = false;
        AbstractLogger loggable = null;

        // Matches by reference with ==, not equals, and stops at the first hit; with a HashSet,
        // which member counts as first is unspecified when several share the type.
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            if (loggerType == logger.getLoggerType()) {
                loggable = logger;
                found = true;
                break;
            }
        }

        if (found) {
            return loggable.isLoggable(level, loggerType);
        } else {
            // Reached when no member has the type, including when the set is empty.
            throw new IllegalArgumentException(ErrorMessages
                    .makeIsLoggableWithTypeErrorForLoggers(loggerType));
        }
    }

    /**
     * @return null since a mixed loggers does not define its own type
     */
    public LoggerType getLoggerType() {
        // Callers that branch on logger type get no match for the composite itself.
        return null;
    }

    public void config(String message) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            logger.config(message);
        }
    }

    public void fine(String message) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            logger.fine(message);
        }
    }

    public void finer(String message) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            logger.finer(message);
        }
    }

    public void finest(String message) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            logger.finest(message);
        }
    }

    public void info(String message) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            logger.info(message);
        }
    }

    public void log(Level level, String message) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            logger.log(level, message);
        }
    }

    public void log(Level level, String message, Object[] parameters) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            logger.log(level, message, parameters);
        }
    }

    public void log(Level level, String message, Throwable throwable) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            logger.log(level, message, throwable);
        }
    }

    public void log(Level level, Throwable throwable) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            logger.log(level, throwable);
        }
    }

    public void severe(String message) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            logger.severe(message);
        }

    }

    public void warning(String message) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger) iter.next();
            logger.warning(message);
        }
    }

    public void log(Level level, Throwable throwable, String namespace,
            Connection conn) {
        // Reuses the five-argument overload with an empty message, so both throwable paths go
        // through the same per-member call.
        log(level, "", throwable, namespace, conn);
    }

    @Override
    public void log(Level level, String message,
            String namespace, Connection conn) {
        // Namespace and connection are passed through unchanged to each member.
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger)iter.next();
            logger.log(level, message, namespace, conn);
        }
    }

    @Override
    public void log(Level level, String message,
            Throwable throwable, String namespace, Connection conn) {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger)iter.next();
            logger.log(level, message, throwable, namespace, conn);
        }
    }

    @Override
    public void push(String correlationId) {
        // Every member gets the same correlation ID, and pop and remove below reach the same
        // members in the same loop form.
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger)iter.next();
            logger.push(correlationId);
        }
    }

    @Override
    public void pop() {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger)iter.next();
            logger.pop();
        }
    }

    @Override
    public void remove() {
        for (Iterator iter = getLoggers().iterator(); iter.hasNext();) {
            AbstractLogger logger = (AbstractLogger)iter.next();
            logger.remove();
        }
    }

    public Loggers(Logger logger) {
      // Wraps a single ready Logger, so the one-member queries getRawLogger and isLoggable(Level)
      // apply; the loops later cast it to AbstractLogger or AuditTrailLogger.
      loggers.add(logger);
    }

    public Loggers(Set loggerFactories, String channelName) {
        // Passing null for both name and connection means internal loggers built here are added
        // unwrapped.
        this(loggerFactories, channelName, null, null);
    }
    
    /**
     * Construct a <code>Loggers</code> suitable for use while running the
     * engine. Each <code>Logger</code> specified in the
     * <code>LoggerFactory</code> <code>Set</code> will be added to the
     * <code>Loggers</code> for the specified channel name.
     */
    public Loggers(Set loggerFactories, String channelName,
            String flowChartName, Connection internalLogConnection) {
        super();
        for (Iterator iter = loggerFactories.iterator(); iter.hasNext();) {
            LoggerFactory loggerFactory = (LoggerFactory) iter.next();
            // One logger is taken per factory for the same channel name, so the set holds as many
            // members as there are factories, less any equal duplicates.
            AbstractLogger log = loggerFactory.getLogger(channelName);
            // Wrapping needs both values; if either is null the internal logger is added as is,
            // with no connection or namespace set. Example: internal and standard-error factories
            // with name and connection given yield one wrapper plus the standard-error logger.
            if (log instanceof InternalLogger
                    && ((flowChartName != null) && (internalLogConnection != null))) {
                InternalLoggerWrapper loggerWrapper = new InternalLoggerWrapper(
                        (InternalLogger) log);
                loggerWrapper.setInternalConnection(internalLogConnection);
                loggerWrapper.setInternalNamespace(flowChartName);
                loggers.add(loggerWrapper);
            } else {
                loggers.add(log);
            }

        }
    }
}
