package flux;

import java.rmi.RemoteException;

/**
    This interface must be implemented in order to
    accept remote action notifications.
*/
public interface RemoteActionListener
{
    /**
        Fired upon notification.
        @return The result for the calling module, if any.
    */
    public Object actionFired(RemoteKeyFlowContext context)
     throws Exception, RemoteException;
}
