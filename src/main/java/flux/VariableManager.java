package flux;

import java.util.Map;
import java.util.Set;

/**
    Holds named variables. Flowcharts, actions, flow contexts and
    runtime configuration nodes keep their variables in a variable
    manager. Primitive values are stored in their wrapper classes.
*/
public interface VariableManager extends java.io.Serializable
{
    /**
        Removes all variables.
    */
    public void clear();

    /**
        Returns whether a variable with the given name exists.
    */
    public boolean contains(String name);

    /**
        Returns the variable with the given name, or null if there is none.
    */
    public Object get(String name);

    /**
        Returns the names of all variables.
    */
    public Set getNames();

    /**
        Stores a variable under the given name, replacing any
        variable already stored under it.
    */
    public void put(String name, Object variable);

    /**
        Stores a boolean variable under the given name.
    */
    public void put(String name, boolean variable);

    /**
        Stores a byte variable under the given name.
    */
    public void put(String name, byte variable);

    /**
        Stores a char variable under the given name.
    */
    public void put(String name, char variable);

    /**
        Stores a double variable under the given name.
    */
    public void put(String name, double variable);

    /**
        Stores a float variable under the given name.
    */
    public void put(String name, float variable);

    /**
        Stores an int variable under the given name.
    */
    public void put(String name, int variable);

    /**
        Stores a short variable under the given name.
    */
    public void put(String name, short variable);

    /**
        Stores a long variable under the given name.
    */
    public void put(String name, long variable);

    /**
        Stores every entry of the given map as a variable.
    */
    public void putAll(Map variables);

    /**
        Removes the variable with the given name.
    */
    public void remove(String name);

    /**
        Returns the number of variables.
    */
    public int size();
}
