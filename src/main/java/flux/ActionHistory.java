package flux;

import java.util.Date;

/**
    One entry of an action's history: when an action of a
    flowchart was entered, started and left, and how long it
    waited and ran.
*/
public interface ActionHistory extends java.io.Serializable
{
    /**
        Returns the namespace.
    */
    public String getNamespace();

    /**
        Returns the action name.
    */
    public String getActionName();

    /**
        Returns the enter timestamp.
    */
    public Date getEnterTimestamp();

    /**
        Returns the start timestamp.
    */
    public Date getStartTimestamp();

    /**
        Returns the exit timestamp.
    */
    public Date getExitTimestamp();

    /**
        Returns whether the action ended before it finished, for example when it was interrupted.
    */
    public boolean isFinishedPrematurely();

    /**
        Returns the runtime.
    */
    public long getRuntime();

    /**
        Returns the wait time.
    */
    public long getWaitTime();

}
