package prisato.rmi;

import flux.EngineException;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
  * AbstractRemoteThreaded acts as the superclass for all of the
  * classes that are to be exported over RMI.  It provides a convenience
  * method for initializing an implementation to be returned by a constructor
  * or a method.  The initialization runs on the MessageThread.  If no
  * MessageThread is passed to the constructor, one is created and started.
  */
public class AbstractRemoteThreaded extends UnicastRemoteObject {
	protected MessageThread thread;
	protected boolean startedThread;
 	protected int rmiPort;

    /** Runs the given handler on the message thread to obtain the
      * instance backing this remote object.  Stops the message thread
      * on failure if this object started it.
      */
    protected final Object init(MessageThread.Handler initHandler, Class type)
        throws RemoteException, EngineException {
        // capture null handler
        if(initHandler == null) {
            // A null handler skips the message thread and leaves the caller with a null instance.
            return null;
        }

		try {
            // process request
			return thread.handleRequest(initHandler, type);
		} catch(EngineException e) {
			// Only a thread this object started is interrupted; a shared thread passed in by the
			// caller keeps running for its other users.
			if(startedThread) thread.interrupt();
			throw e;
		} catch(RemoteException e) {
			if(startedThread) thread.interrupt();
			throw e;
		} catch(Exception e) {
			if(startedThread) thread.interrupt();
			// Any other failure is wrapped so callers only see EngineException or RemoteException.
			throw new EngineException(e);
		}
	}
   	
 	/**
 	 * Pass null for thread to get a private message thread that is started here and stopped on
 	 * init failure or close.
 	 */
 	public AbstractRemoteThreaded(int port, MessageThread thread)
        throws RemoteException {
		super(port);
		this.rmiPort = port;

        // create thread if necessary
  		if(thread == null) {
			this.thread = new MessageThread();
			this.thread.start();
			startedThread = true;
 		} else {
			this.thread = thread;
			startedThread = false;
	   	}
	}

}
