package prisato.messaging.selector;

import flux.logging.Logger;

import java.util.Map;

/**
 * Represents a selector variable.
 */
public class Variable implements Selector, Nestable
{
    // Fields
    /** The name of the variable - the key into the map */
    private final String name;
    /** The child variable. Default is a null variable */
    private NestedVariable child = new NullNestedVariable();

    /**
     * Returns the ReturnType which determines if boolean or other
     * instances as the result set for this method.
     * @return the ReturnType enumeration.
     */
    public ReturnType getReturnType()
    {
        // Unknown because the value's type is only known once it is looked up in the map at
        // evaluation time.
        return ReturnType.Unknown;
    }

    /**
     * Return a string representation of this object.
     * @return the string.
     */
    public String toString()
    {
        return name;
    }

    /**
     * Method sets the child of this selector which represents a nested
     * variable.
     * @param child the child to set.
     */
    public void setChild(NestedVariable child)
    {
        // The child must not be null, because evaluate always calls through it.
        this.child = child;
    }

    /**
     * Evaluate the variable against the map.
     * @param map the map of key-value pairs as a variable for this statement.
     * @param log the logger to log errors with.
     * @return the result of evaluation.
     */
    public Object evaluate(Map map, Logger log)
    {
        // A name missing from the map yields null, and that null still goes to the child, which
        // decides the result.
        Object value = map.get(name);
        return child.evaluate(value, log);
    }

    /**
     * Returns true if this object represents a signal.
     * @return true if a signal, false if not.
     */
    public boolean containsSignal()
    {
        return false;
    }

    /**
     * Method checks to see if this object represents a signal.
     */
    public void checkForSignal()
    {
    }

    // Constructor

    /**
     * Constructor
     * @param name the name of the variable.
     */
    public Variable(String name)
    {
        this.name = name;
    }
}
