package flux;

/**
    An action that writes a message to standard output or
    standard error when it runs. The message is built with the
    print methods or set as a whole.
*/
public interface ConsoleAction extends Action
{
    /**
        Returns the message.
    */
    public String getMessage();

    /**
        Returns whether the message goes to standard error.
    */
    public boolean isStderr() throws EngineException;

    /**
     * The print and println methods add to the message piece by piece, while setMessage replaces
     * it as a whole.
     */
    public void print(boolean b);

    public void print(char c);

    public void print(char[] s);

    public void print(double d);

    public void print(float f);

    public void print(int i);

    public void print(long l);

    public void print(Object o);

    public void print(String s);

    /**
     * Each println form adds to the message like its print counterpart, then ends the line.
     * println() alone adds only the line ending.
     */
    public void println();

    public void println(boolean b);

    public void println(char c);

    public void println(char[] s);

    public void println(double d);

    public void println(float f);

    public void println(int i);

    public void println(long l);

    public void println(Object o);

    public void println(String s);

    /**
        Sends the message to standard error, or to standard output when false.
    */
    public void setStderr();

    /**
        Sets the message.
    */
    public void setMessage(String message);

    /**
        Sends the message to standard error, or to standard output when false.
    */
    public void setStderr(boolean stdErr);

}
