/*
 * Implements a renamer that leaves every name unchanged: map returns its input, the pattern
 * getters return null and the setters discard their arguments.
 */
package prisato.variables.file;

import flux.file.Renamer;

import java.io.Serializable;

public class Null_Renamer implements Renamer, Serializable, Cloneable
{
    public String getFromPattern()
    {
        return null;
    }

    public String getToPattern()
    {
        return null;
    }

    public String map( String input )
    {
        return input;
    }

    public void setFromPattern( String fromPattern )
    {

    }

    public void setToPattern( String toPattern )
    {

    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
