package prisato.core.superstate;

import flux.SuperState;

import prisato.Master;
import prisato.core.Assigned;
import prisato.core.Shutdown;

/**
 * Factory for AbstractSuperState.
 */
public class SuperStateFactory
{
    /**
     * Makes a new AbstractSuperState from nothing.
     * @param master The engine who's using the returned AbstractSuperState.
     * @param assigned The state of the ready table.
     * @param superState The type of AbstractSuperState.
     * @return A new AbstractSuperState of type superState.
     */
    public static AbstractSuperState makeSuperState(Master master, Assigned assigned, String superState)
    {
        // Matching ignores case; an unknown name returns null.
        if (SuperState.NORMAL.toString().equalsIgnoreCase(superState))
        {
            return new NormalSuperState(master, assigned, new Shutdown(), null, null);
        }
        else if (SuperState.ERROR.toString().equalsIgnoreCase(superState))
        {
            return new ErrorSuperState(master, assigned, new Shutdown(), null, null);
        }

        return null;
    }

    /**
     * Makes a new AbstractSuperState from an existing AbstractSuperState.
     * @param currState The old AbstractSuperState.
     * @param superState The super state of the new AbstractSuperState.
     * @return An AbstractSuperState of class superState, using the attributes of
     * currState.
     */
    public static AbstractSuperState makeSuperState(AbstractSuperState currState, String superState)
    {
        // The new state reuses currState's attributes; unknown names return null.
        if (SuperState.NORMAL.toString().equalsIgnoreCase(superState))
        {
            return new NormalSuperState(currState);
        }
        else if (SuperState.ERROR.toString().equalsIgnoreCase(superState))
        {
            return new ErrorSuperState(currState);
        }
        return null;
    }
}
