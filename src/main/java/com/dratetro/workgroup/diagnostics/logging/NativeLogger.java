package com.dratetro.workgroup.diagnostics.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An enhanced Logger. Integrates with the logging framework to define used classes and message keys and allows
 * setting override values for the log's hostname, PID and process name.
 */
public class NativeLogger {
    /**
     * The only wrapped logger; the null check in the constructor guarantees it is never null, so
     * the methods below never test it before use.
     */
    private Logger m_logger;
    private NativeLogger(Logger logger)   //make private so people use the static factory method below.
    {
        // Failing here, at construction, keeps a null logger from surfacing later as a
        // NullPointerException inside a log call.
        if (logger == null) {
            throw new IllegalArgumentException("logger cannot be null");
        }
        m_logger = logger;
    }

    /**
     * @param logger a non-null logger
     * @return an instance of NativeLogger wrapping the specified logger
     */
    public static NativeLogger getLogger(Logger logger) {
        // A new wrapper is made on every call; two calls with the same Logger return distinct
        // NativeLogger objects that share that Logger.
        return new NativeLogger(logger);
    }

    /**
     * @param strName a non-null logger name
     * @return an instance of NativeLogger wrapping the specified named Logger instance
     */
    public static NativeLogger getLogger(String strName)
    {
        // Logger.getLogger returns the named logger, creating it on first use, so wrappers built
        // from the same name write through the same Logger and its handlers.
        return getLogger(Logger.getLogger(strName));
    }

    /**
     * Enhanced logging method. Beware: doesn't check if level is loggable.
     * @param level the log level. Cannot be null.
     * @param strEnglishMessage an English message.
     * @param strAltMessage an alternative message in the non-English language (may be null)
     * @param nThreadID thread ID
     * @param strSourceClass the source class providing this log
     * @param strSourceMethod the source method providing this log
     * @param thrown throwable that caused this log record
     */
    public void log(Level level, String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod, Throwable thrown)
    {
        // The level is not checked here, so a record is always built; callers that skip the level
        // methods below pay that cost even when the level is filtered out.
        AvidLogRecord alRecord = AvidLogRecord.getAvidLogRecord(level, strEnglishMessage, strAltMessage, strSourceClass, strSourceMethod);
        // The thread ID comes from the caller rather than from the current thread, so records made
        // for another thread or process keep that caller's value.
        alRecord.setThreadID(nThreadID);
        // A null throwable is passed through as is; the level methods below always pass null.
        alRecord.setThrown(thrown);
        // Setting the logger name lets handlers and filters see which named logger the record came
        // through.
        alRecord.setLoggerName(m_logger.getName());
        // Passing the finished record to Logger.log still applies the logger's level and filter,
        // so a record at a disabled level is built and then dropped.
        m_logger.log(alRecord);
    }

    /**
     * Log a SEVERE level message with enhanced source information.
     * @param strEnglishMessage English message
     * @param strAltMessage Alternate-language message
     * @param nThreadID Thread handle
     * @param strSourceClass qualified class name
     * @param strSourceMethod method name
     */
    public void severe(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod) {
        // The level is checked before building the record, so a disabled SEVERE level costs only
        // this test; the other level methods follow the same pattern.
        if (!m_logger.isLoggable(Level.SEVERE)) {
            return;
        }
        // Always logs without a throwable; to attach one, call log directly.
        log(Level.SEVERE, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, null);
    }

    /**
     * Log a WARNING level message with enhanced source information.
     * @param strEnglishMessage English message
     * @param strAltMessage Alternate-language message
     * @param nThreadID Thread handle
     * @param strSourceClass qualified class name
     * @param strSourceMethod method name
     */
    public void warning(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod) {
        if (!m_logger.isLoggable(Level.WARNING)) {
            return;
        }
        log(Level.WARNING, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, null);
    }

    /**
     * Log an INFO level message with enhanced source information.
     * @param strEnglishMessage English message
     * @param strAltMessage Alternate-language message
     * @param nThreadID Thread handle
     * @param strSourceClass qualified class name
     * @param strSourceMethod method name
     */
    public void info(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod) {
        // INFO follows the same early return as severe, so nothing is built when INFO is disabled.
        if (!m_logger.isLoggable(Level.INFO)) {
            return;
        }
        log(Level.INFO, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, null);
    }

    /**
     * Log a CONFIG level message with enhanced source information.
     * @param strEnglishMessage English message
     * @param strAltMessage Alternate-language message
     * @param nThreadID Thread handle
     * @param strSourceClass qualified class name
     * @param strSourceMethod method name
     */
    public void config(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod) {
        if (!m_logger.isLoggable(Level.CONFIG)) {
            return;
        }
        log(Level.CONFIG, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, null);
    }

    /**
     * Log a FINE level message with enhanced source information.
     * @param strEnglishMessage English message
     * @param strAltMessage Alternate-language message
     * @param nThreadID Thread handle
     * @param strSourceClass qualified class name
     * @param strSourceMethod method name
     */
    public void fine(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod) {
        if (!m_logger.isLoggable(Level.FINE)) {
            return;
        }
        log(Level.FINE, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, null);
    }

    /**
     * Log a FINER level message with enhanced source information.
     * @param strEnglishMessage English message
     * @param strAltMessage Alternate-language message
     * @param nThreadID Thread handle
     * @param strSourceClass qualified class name
     * @param strSourceMethod method name
     */
    public void finer(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod) {
        if (!m_logger.isLoggable(Level.FINER)) {
            return;
        }
        log(Level.FINER, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, null);
    }

    /**
     * Log a FINEST level message with enhanced source information.
     * @param strEnglishMessage English message
     * @param strAltMessage Alternate-language message
     * @param nThreadID Thread handle
     * @param strSourceClass qualified class name
     * @param strSourceMethod method name
     */
    public void finest(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod) {
        // FINEST is the most verbose level, so this early return is usually the path taken in
        // production.
        if (!m_logger.isLoggable(Level.FINEST)) {
            return;
        }
        log(Level.FINEST, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, null);
    }

    //"plus/proxy" variants

    /**
     * Twin method of log(Level level, String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod, Throwable thrown) but for proxy situations.
     * The timestamp, host name, PID and process name parameters allow overriding the values in the log record.
     * @param level same as log(Level level, String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod, Throwable thrown)
     * @param strEnglishMessage same as log(Level level, String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod, Throwable thrown)
     * @param strAltMessage same as log(Level level, String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod, Throwable thrown)
     * @param nThreadID same as log(Level level, String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod, Throwable thrown)
     * @param strSourceClass same as log(Level level, String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod, Throwable thrown)
     * @param strSourceMethod same as log(Level level, String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod, Throwable thrown)
     * @param lTimeMillis value of the logger's millis
     * @param strHostName value of the logger's host
     * @param pid set the PID to store the log record in
     * @param strProcessName set the name of the process in the log record
     * @param thrown throwable that caused this log record. May be null.
     */
    public void log(Level level, String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod, 
        long lTimeMillis, String strHostName, long pid, String strProcessName, Throwable thrown)
    {
        // Same steps as the shorter log method, plus the proxy overrides set below; no level check
        // is done here either.
        AvidLogRecord alRecord = AvidLogRecord.getAvidLogRecord(level, strEnglishMessage, strAltMessage, strSourceClass, strSourceMethod);
        alRecord.setThreadID(nThreadID);
        alRecord.setThrown(thrown);
        // Replaces the creation time stamped on the record with the caller's value, so proxied
        // records keep the time at which the source produced them.
        alRecord.setMillis(lTimeMillis);
        // The host name, PID and process name overrides are stored as given, with no null or range
        // checks in this method.
        alRecord.setHostName(strHostName);
        alRecord.setPID(pid);
        alRecord.setProcessName(strProcessName);
        // The logger name is the local wrapped logger's name, not one taken from the proxied
        // source.
        alRecord.setLoggerName(m_logger.getName());
        m_logger.log(alRecord);
    }

    /**
     * Twin method of severe(String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod) but for proxy situations.
     * @param strEnglishMessage Refer to #severe(String, String, int, String, String)
     * @param strAltMessage Refer to #severe(String, String, int, String, String)
     * @param nThreadID Refer to #severe(String, String, int, String, String)
     * @param strSourceClass Refer to #severe(String, String, int, String, String)
     * @param strSourceMethod Refer to #severe(String, String, int, String, String)
     * @param lTimeMillis value of the logger's millis
     * @param strHostName value of the logger's host
     * @param pid set the PID to store the log record in
     * @param strProcessName set the name of the process in the log record
     * @see #severe(String, String, int, String, String)
     */
    public void severe(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod,
            long   lTimeMillis, 
            String strHostName, 
            long   pid, 
            String strProcessName) {
        // The proxy variants filter on the local logger's level, not on the level the source
        // process used.
        if (!m_logger.isLoggable(Level.SEVERE)) {
            return;
        }
        // Proxy variants also always pass a null throwable.
        log(Level.SEVERE, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, lTimeMillis, strHostName, pid, strProcessName, null);
    }

    /**
     * Twin method of warning(String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod) but for proxy situations.
     * @param strEnglishMessage Refer to #warning(String, String, int, String, String)
     * @param strAltMessage Refer to #warning(String, String, int, String, String)
     * @param nThreadID Refer to #warning(String, String, int, String, String)
     * @param strSourceClass Refer to #warning(String, String, int, String, String)
     * @param strSourceMethod Refer to #warning(String, String, int, String, String)
     * @param lTimeMillis value of the logger's millis
     * @param strHostName value of the logger's host
     * @param pid set the PID to store the log record in
     * @param strProcessName set the name of the process in the log record
     * @see #warning(String, String, int, String, String)
     */
    public void warning(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod,
            long   lTimeMillis, 
            String strHostName, 
            long   pid, 
            String strProcessName) {
        if (!m_logger.isLoggable(Level.WARNING)) {
            return;
        }
        log(Level.WARNING, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, lTimeMillis, strHostName, pid, strProcessName, null);
    }

    /**
     * Twin method of info(String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod) but for proxy situations.
     * @param strEnglishMessage Refer to #info(String, String, int, String, String)
     * @param strAltMessage Refer to #info(String, String, int, String, String)
     * @param nThreadID Refer to #info(String, String, int, String, String)
     * @param strSourceClass Refer to #info(String, String, int, String, String)
     * @param strSourceMethod Refer to #info(String, String, int, String, String)
     * @param lTimeMillis value of the logger's millis
     * @param strHostName value of the logger's host
     * @param pid set the PID to store the log record in
     * @param strProcessName set the name of the process in the log record
     * @see #info(String, String, int, String, String)
     */
    public void info(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod,
            long   lTimeMillis, 
            String strHostName, 
            long   pid, 
            String strProcessName) {
        if (!m_logger.isLoggable(Level.INFO)) {
            return;
        }
        log(Level.INFO, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, lTimeMillis, strHostName, pid, strProcessName, null);
    }

    /**
     * Twin method of config(String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod) but for proxy situations.
     * @param strEnglishMessage Refer to #config(String, String, int, String, String)
     * @param strAltMessage Refer to #config(String, String, int, String, String)
     * @param nThreadID Refer to #config(String, String, int, String, String)
     * @param strSourceClass Refer to #config(String, String, int, String, String)
     * @param strSourceMethod Refer to #config(String, String, int, String, String)
     * @param lTimeMillis value of the logger's millis
     * @param strHostName value of the logger's host
     * @param pid set the PID to store the log record in
     * @param strProcessName set the name of the process in the log record
     * @see #config(String, String, int, String, String)
     */
    public void config(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod,
            long   lTimeMillis, 
            String strHostName, 
            long   pid, 
            String strProcessName) {
        if (!m_logger.isLoggable(Level.CONFIG)) {
            return;
        }
        log(Level.CONFIG, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, lTimeMillis, strHostName, pid, strProcessName, null);
    }

    /**
     * Twin method of fine(String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod) but for proxy situations.
     * @param strEnglishMessage Refer to #fine(String, String, int, String, String)
     * @param strAltMessage Refer to #fine(String, String, int, String, String)
     * @param nThreadID Refer to #fine(String, String, int, String, String)
     * @param strSourceClass Refer to #fine(String, String, int, String, String)
     * @param strSourceMethod Refer to #fine(String, String, int, String, String)
     * @param lTimeMillis value of the logger's millis
     * @param strHostName value of the logger's host
     * @param pid set the PID to store the log record in
     * @param strProcessName set the name of the process in the log record 
     * @see #fine(String, String, int, String, String)
     */
    public void fine(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod,
            long   lTimeMillis, 
            String strHostName, 
            long   pid, 
            String strProcessName) {
        if (!m_logger.isLoggable(Level.FINE)) {
            return;
        }
        log(Level.FINE, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, lTimeMillis, strHostName, pid, strProcessName, null);
    }

    /**
     * Twin method of finer(String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod) but for proxy situations.
     * @param strEnglishMessage Refer to #finer(String, String, int, String, String)
     * @param strAltMessage Refer to #finer(String, String, int, String, String)
     * @param nThreadID Refer to #finer(String, String, int, String, String)
     * @param strSourceClass Refer to #finer(String, String, int, String, String)
     * @param strSourceMethod Refer to #finer(String, String, int, String, String)
     * @param lTimeMillis value of the logger's millis
     * @param strHostName value of the logger's host
     * @param pid set the PID to store the log record in
     * @param strProcessName set the name of the process in the log record
     * @see #finer(String, String, int, String, String)
     */
    public void finer(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod,
            long   lTimeMillis, 
            String strHostName, 
            long   pid, 
            String strProcessName) {
        if (!m_logger.isLoggable(Level.FINER)) {
            return;
        }
        log(Level.FINER, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, lTimeMillis, strHostName, pid, strProcessName, null);
    }

    /**
     * Twin method of finest(String strEnglishMessage, String strAltMessage, int nThreadID, String strSourceClass, String strSourceMethod) but for proxy situations.
     * @param strEnglishMessage Refer to #finest(String, String, int, String, String)
     * @param strAltMessage Refer to #finest(String, String, int, String, String)
     * @param nThreadID Refer to #finest(String, String, int, String, String)
     * @param strSourceClass Refer to #finest(String, String, int, String, String)
     * @param strSourceMethod Refer to #finest(String, String, int, String, String)
     * @param lTimeMillis value of the logger's millis
     * @param strHostName value of the logger's host
     * @param pid set the PID to store the log record in
     * @param strProcessName set the name of the process in the log record
     * @see #finest(String, String, int, String, String)
     */
    public void finest(
            String strEnglishMessage, 
            String strAltMessage, 
            int    nThreadID, 
            String strSourceClass, 
            String strSourceMethod,
            long   lTimeMillis, 
            String strHostName, 
            long   pid, 
            String strProcessName) {
        if (!m_logger.isLoggable(Level.FINEST)) {
            return;
        }
        log(Level.FINEST, strEnglishMessage, strAltMessage, nThreadID, strSourceClass, strSourceMethod, lTimeMillis, strHostName, pid, strProcessName, null);
    }
 
}
