package flux;

import flux.audittrail.AuditTrailFlowContext;
import flux.logging.Logger;

import java.sql.Connection;
import java.util.SortedSet;

/**
    This interface extends to the AuditTrailFlowContext interface
    which represents a context in which an Action is executing.
    This interface provides useful methods for manipulating the
    flow context.
*/

public interface FlowContext extends AuditTrailFlowContext, VariableManager
{
    /**
        Retrieves a JDBC database connection requested by the
        action as needed.
    */
    public java.sql.Connection getDatabaseConnection();

    /**
        Returns the error result of an action that has failed.
    */
    public ErrorResult getErrorResult();

    /**
        Retrieves the flowchart instance's unique ID number.
    */
    public long getId();

    /**
        Gets the Logger object passed into the action
        at runtime by the engine to allow action developers
        to write messages of all logging levels supported
        by the engine.
    */
    public Logger getLogger();

    /**
        Retrieves a JDBC database connection from a pool of
        database connections without using this object's
        transaction management mechanisms.
    */
    public Connection getRawDatabaseConnection();
    
    /**
        Returns the <CODE>SortedSet</CODE> of raised signals.
        @return sorted signal names.
    */
    public SortedSet getRaisedSignals() throws EngineException;

    /**
        Returns the status of this flow context as a string.
    */
    public String getStatus() throws EngineException;

    /**
        Returns <CODE>true</CODE> if the current flowchart
        has been manually or programmatically interrupted
        (paused), otherwise false.
    */
    public boolean isInterrupted();

    /**
        Determines if the given signal has been raised before.
        @param signal the signal to be checked.
        @return <CODE>true</CODE> if the given <CODE>signal</CODE>
             is present.
    */
    public boolean isSignalRaised(String signal) throws EngineException;

    /**
        Returns <CODE>true</CODE> if the current flowchart
        has exceeded its deadline, otherwise false.
    */
    public boolean isTimedOut() throws EngineException;
    
    /**
        Returns <CODE>true</CODE> if the given <CODE>name</CODE>
        is a transient variable that currently exists in the
        current flow.
    */
    public boolean isTransient(String name);

    /**
        Stores a transient variable under the given name,
        overwriting an existing value as needed.
        @param name the variable name.
        @param value the variable value.
    */
    public void putTransient(String name, Object value);
    
    /**
        Returns the transient variables.
    */
    public void returnTransient();

    /**
        Returns the transient variables.
        @param preserveTransients whether the transient variables
               are preserved.
    */
    public void returnTransient(boolean preserveTransients);

    /**
        Defines a single message to be written to the audit
        trail.
    */
    public void sendToAuditTrail(String event);

    /**
        Sets the status text of this flow context,
        indicating either the result of a completed
        action or some status information regarding a currently
        executing action or user operation.
        @see #substitute(String)
    */
    public void setStatus(String text);

    /**
        Used by instances or modules needing to perform
        textual substitution on strings.
        
        @param text the text to substitute.
        @return the String with substitutions.
    */
    public String substitute(String text) throws EngineException;

    /**
        Returns <CODE>true</CODE> if the transient variables
        will be returned, otherwise false.
    */
    public boolean willReturnTransient();

    /**
        Returns the name of the action this flow context is at.
    */
    public String getActionName();

    /**
        Returns the engine that runs this flow context.
    */
    public Engine getEngine();

    /**
        Returns the flow chart this flow context belongs to.
    */
    public FlowChart getFlowChart();

    /**
        Returns the result of the action that ran last.
    */
    public Object getLastResult();

    /**
        Returns the name of the user the flow chart runs as.
    */
    public String getUsername();
}
