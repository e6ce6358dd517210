/*
 * Base class for loggers. It funnels the level-named convenience methods (config, fine, finer,
 * finest, info, warning, severe) into the abstract log(Level, String) that subclasses implement.
 * Subclasses supply the actual output, the level check, namespace push and pop, and the log
 * variants that take a namespace and a JDBC connection. The overloads that take only a Throwable
 * forward with an empty message.
 */
package prisato.logging;

import flux.logging.Level;
import flux.logging.Logger;
import flux.logging.LoggerType;

import prisato.ErrorMessages;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractLogger implements Logger {

    public abstract void log(Level level, String message);

    public abstract void log(Level level, String message, Object[] params);

    public abstract void log(Level level, String message, Throwable t);

    public void config(String message){
        this.log(Level.CONFIG, message);
    }

    public void fine(String message){
        this.log(Level.FINE, message);
    }

    public void finer(String message){
        this.log(Level.FINER, message);
    }

    public void finest(String message){
        this.log(Level.FINEST, message);
    }

    public Object getRawLogger(){
        return null;
    }

    /**
     * A new set is built on each call. It is empty when getRawLogger returns null, as this default
     * does, and otherwise holds one element.
     */
    public Set getRawLoggers(){
        Set rawLoggers = new HashSet();
        if(getRawLogger() != null) rawLoggers.add(getRawLogger());
        return rawLoggers;
    }

    public abstract boolean isLoggable(Level level) throws IllegalStateException;

    /**
     * A type other than this logger's own is rejected with IllegalArgumentException instead of
     * being answered false. The comparison is by reference.
     */
    public boolean isLoggable(Level level, LoggerType type){
        if(type == getLoggerType())return isLoggable(level);
        throw new IllegalArgumentException(ErrorMessages.makeIsLoggableWithTypeErrorForLoggers(type));
    }

    public abstract LoggerType getLoggerType();

    public void info(String message){
        this.log(Level.INFO, message);
    }

    public void log(Level level, Throwable t){
        this.log(level, "", t);
    }

    public void severe(String message){
        this.log(Level.SEVERE, message);
    }

    public void warning(String message){
        this.log(Level.WARNING, message);
    }

    public abstract void push(String namespace);
    public abstract void pop();

    public abstract void remove();

    public void log(Level level, Throwable t, String namespace, Connection Connection){
        this.log(level, "", t, namespace, Connection);
    }

    public abstract void log(Level level, String message,  String namespace, Connection Connection);
    public abstract void log(Level level, String message, Throwable t, String namespace, Connection Connection);
}
