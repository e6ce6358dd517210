/*
 * Runs submitted handlers one at a time on this thread and hands each result back to the calling
 * thread. handleRequest queues a Message under a fresh number through publishMessage, then blocks
 * in awaitResponse until run has executed the handler and stored its result or exception under
 * that number. The queue, the response map and the counter are guarded by this object's monitor;
 * run holds it for its whole loop and releases it only while waiting on an empty queue.
 */
package prisato.rmi;

import flux.EngineException;

import prisato.ErrorMessages;
import prisato.ThreadShutdownException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MessageThread extends Thread {
	/**
	 * Last number handed out; getNextResponse increments before returning, so the first message
	 * gets 1.
	 */
	private long responseNumber = 0L;
	/**
	 * Pending messages in arrival order; publishMessage appends and run takes from the front.
	 */
	private List inMessage = new LinkedList();
	/**
	 * Results and exceptions keyed by message number; awaitResponse removes an entry when it reads
	 * it.
	 */
	private Map outMap = new HashMap();

    private static Class booleanClass;
    private static Class integerClass;
    private static Class longClass;

	private static class Message {
		private Long responseNumber;
		private Handler type;

		public Long getResponseNumber() {
			return responseNumber;
		}

		public Handler getHandler() {
			return type;
		}

		public Message(Long number, Handler t) {
			responseNumber = number;
			type = t;
		}
	}

	public interface Handler {
		public Object doit() throws EngineException, RemoteException;
	}

	public void run() {
		synchronized(this) {
			while(true) {
				// Thread.interrupted clears the flag as it reads it; an interrupt ends run and the
				// thread, after which awaitResponse finds the thread dead.
				if(Thread.interrupted()) {
					return;
				}

				Message message = null;
				if(inMessage.size() != 0) {
					message = (Message)inMessage.remove(0);
				} else {
					try {
						// Releases the monitor so callers can queue work or collect results; the
						// notifyAll in publishMessage ends the wait early.
						wait(250);
					} catch(InterruptedException e) {
						return;
					}
					continue;
				}

				// Every failure is stored as the response instead of escaping, so the thread keeps
				// serving and the caller rethrows it.
				try {
                    // handle the request
					Object o = message.getHandler().doit();
					putResponse(message.getResponseNumber(), o);
				} catch(EngineException e) {
					putResponse(message.getResponseNumber(), e);
				} catch(RemoteException e) {
					putResponse(message.getResponseNumber(), e);
				} catch(Exception e) {
					putResponse(message.getResponseNumber(), e);
				}
			}
		}
	}

	/**
	 * Waits for the response to the given message, rethrowing it if the
	 * handler failed.
	 */
	protected synchronized Object awaitResponse(Long responseNumber)
          throws EngineException, RemoteException {
		// Counts loop passes; each waits at most 250 ms, so 60 passes give the 15 seconds named in
		// the timeout message, though a notifyAll can cut a pass short.
		int timeout = 0;

		// Checks the state of this MessageThread, not of the caller, so a caller fails at once
		// after run has returned instead of waiting.
		while(true) {
            // check if we've released the thread
			if(isInterrupted() || isAlive() == false) {
				// thread shutting down
				throw new ThreadShutdownException(
			    ErrorMessages.makeMessageIteratorAlreadyClosedError());
			}	

			// keep track of timeout
			timeout = timeout + 1;

			if(outMap.containsKey(responseNumber)) {
				Object o = outMap.remove(responseNumber);
				// Engine, remote and unchecked exceptions are rethrown as they are; any other
				// Throwable is wrapped in an EngineException.
				if(o instanceof EngineException) {
					throw (EngineException)o;
				} else if(o instanceof RemoteException) {
					throw (RemoteException)o;
				} else if(o instanceof RuntimeException) {
					throw (RuntimeException)o;
				} else if(o instanceof Throwable) {
					// catch everything else as an EngineException
					throw new EngineException((Throwable)o);
				} 
				return o;
			} else {
                try {
                    wait(250);
                } catch(InterruptedException e) {
					// thread shutting down
					throw new ThreadShutdownException(
				    ErrorMessages.makeMessageIteratorAlreadyClosedError());
                }
			}

			// The check follows the wait, so the exception comes on the 61st pass with no
			// response.
			if(timeout > 60) {
				throw new EngineException("Timing out transaction as no " +
				    "response from Message thread in 15 seconds.");
			}
		}
	}

	protected synchronized Long publishMessage(Handler type) {
		Long response = new Long(getNextResponse());

        // save message
		inMessage.add(new Message(response, type));
		notifyAll();
        // return number
		return response;
	}

	private final synchronized long getNextResponse() {
		responseNumber++;
		return responseNumber;
	}

	/**
	 * Called only from run, which already holds the monitor notifyAll needs; every waiting caller
	 * wakes and looks for its own number.
	 */
	private final void putResponse(Long responseNumber, Object value) {
		outMap.put(responseNumber, value);
		notifyAll();
	}

	/**
	 * Have the message thread process some work you desire.
	 *
	 * @param expectedType Null if you want to return a null result.
	 */
	public final Object handleRequest(Handler handler, Class expectedType)
              throws EngineException, RemoteException {
		// Example: with expectedType Boolean, a Boolean result or null is returned, an Integer
		// raises EngineException; with expectedType null only a null result is accepted.
		Long l = publishMessage(handler);
		Object o = awaitResponse(l);
	    
		if(expectedType == null && o == null) {
			return null;
		} else if(expectedType == null && o != null) {
			throw new EngineException(ErrorMessages.makeShouldNotOccurError());
		} else if(o == null) {
			return o;
		} else if(expectedType.isInstance(o)) {
			return o;
		}

		throw new EngineException(ErrorMessages.makeShouldNotOccurError());
	}

	public final boolean handleRequestForBoolean(Handler handler)
              throws EngineException, RemoteException {
		Boolean b = (Boolean)handleRequest(handler, (booleanClass != null)
                ? booleanClass : (booleanClass = classForName("java.lang.Boolean")));
		// handleRequest lets null through for any type, so it is reported here as an
		// EngineException instead of failing on unboxing.
		if(b != null) {
			return b.booleanValue();
		} else {
			throw new EngineException(ErrorMessages.makeShouldNotOccurError());
		}
	}

	public int handleRequestForInt(Handler handler)
              throws EngineException, RemoteException {
		Integer i = (Integer)handleRequest(handler, (integerClass != null)
                ? integerClass : (integerClass = classForName("java.lang.Integer")));
		if(i != null) {
			return i.intValue();
		} else {
			throw new EngineException(ErrorMessages.makeShouldNotOccurError());
		}
	}
    
	public long handleRequestForLong(Handler handler)
              throws EngineException, RemoteException {
		Long l = (Long)handleRequest(handler, (longClass != null)
                ? longClass : (longClass = classForName("java.lang.Long")));
		if(l != null) {
			return l.longValue();
		} else {
			throw new EngineException(ErrorMessages.makeShouldNotOccurError());
		}
	}

    /** Encapsulate the class.forname() to be try/catched. */
    /*package*/ static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException cnfe) {
            // Turns the checked exception into an unchecked error so the lookup can sit inside the
            // conditional expressions above.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
    /** Default constructor. */
	public MessageThread() {
	}

    /** Optionally name the thread. */
	public MessageThread(String name) {
		super(name);
	}

}
