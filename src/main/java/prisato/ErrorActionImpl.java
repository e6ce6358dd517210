/*
 * A flow action that fails on purpose: executing it always throws an Exception carrying the
 * message set on it. The message lives not in a field but in an ErrorResult kept in the action's
 * variable manager under a fixed key, together with the action's name and the exception class
 * name. Renaming the action or swapping its variable manager re-stamps any stored result, so the
 * name it records stays current.
 */
package prisato;

import flux.ErrorAction;
import flux.ErrorResult;
import flux.FlowContext;
import flux.VariableManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Default implementation of the <code>ErrorAction</code> interface.
 */
public class ErrorActionImpl extends ActionImpl implements ErrorAction {

    public Object execute( FlowContext flowContext ) throws Exception {
        // This is an odd case. When it executes, it throws an exception.
        String message = getMessage();
        // With no stored result the thrown exception has no message.
        if ( message == null ) {
            throw new Exception();
        } else {
            throw new Exception(message);
        }
    }

    public Set getHiddenVariableNames() {
        return new HashSet();
    }

    public void setName( String actionName ) {
        // The superclass name is set first so the re-stamped result picks up the new name.
        super.setName(actionName);
        setVariable( getVariable() );
    }

    public String getMessage() {
        ErrorResult errorResult = (ErrorResult) getVariableManager().get(ERROR_ACTION_VARIABLE_NAME);
        if ( errorResult == null ) {
            return null;
        }
        return errorResult.message;
    }

    public void setMessage( String message ) {
        ErrorResult errorResult = new ErrorResult();
        errorResult.message = message;
        errorResult.throwingAction = getName();
        // Each call replaces any earlier result with a new one; the Exception class is looked up
        // once and cached in exceptionClass.
        errorResult.clazz = (exceptionClass != null ? exceptionClass : (exceptionClass = classForName("java.lang.Exception"))).getName();
        getVariableManager().put( ERROR_ACTION_VARIABLE_NAME, errorResult );
    }

    private final static String ERROR_ACTION_VARIABLE_NAME = "ERROR_ACTION";

    private final ErrorResult getVariable() {
        return (ErrorResult) getVariableManager().get(ERROR_ACTION_VARIABLE_NAME);
    }

    private final void setVariable( ErrorResult errorResult ) {
        // A null result removes the key, so a missing entry stays missing.
        if ( errorResult == null ) {
            getVariableManager().remove(ERROR_ACTION_VARIABLE_NAME);
        } else {
            errorResult.throwingAction = getName();
            errorResult.clazz = (exceptionClass != null ? exceptionClass : (exceptionClass = classForName("java.lang.Exception"))).getName();
            getVariableManager().put( ERROR_ACTION_VARIABLE_NAME, errorResult );
        }
    }

    public void setVariableManager( VariableManager variableManager ) {
        super.setVariableManager( variableManager );
        // The result is read from the new manager, so only a result already present there is
        // stamped with this action's name.
        setVariable( getVariable() );
    }

    public void verify() {
        // Intentionally does nothing.
    }

    public ErrorActionImpl() {
        // The no-argument form builds its own empty flow chart and uses a fixed action name.
        super( new FlowChartImpl(), "Error Action" );
    }

    public ErrorActionImpl( FlowChartImpl flowChartImpl, String actionName ) {
        super( flowChartImpl, actionName );
    }

    static Class classForName( String name ) {
        try {
            return Class.forName( name );
        }
        catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // auto generated
    private static Class exceptionClass;
}
