/*
 * Exports over RMI a flow chart element iterator whose every call runs on a MessageThread. Each
 * static factory wraps its arguments in a Getter; the private constructor passes it through
 * AbstractRemoteThreaded.init, so the lookup on the NonStreamable runs on the message thread and
 * the iterator it returns is kept in fcr. hasNext, next and close each wrap fcr in a small handler
 * and submit it to the same thread, so the iterator's methods are only invoked there. close must
 * come last: it may stop the thread and it schedules the unexport of this object.
 */
package prisato.rmi;

import flux.EngineException;
import flux.FlowChartElement;
import flux.FlowChartElementIterator;
import flux.NonStreamable;
import flux.SubState;
import flux.SuperState;

import prisato.EngineImpl;
import prisato.EngineSecured;

import java.rmi.RemoteException;
import java.util.Set;

/** Return a FlowChartResult just as you would any other object
  * returned by an RMI remote method.
  *
  * WARNING - To best ensure your sanity when using threads, do not
  *           do ANYTHING other than access properties or call methods
  *           that have no argument.
  */
class ThreadedFlowChartElementResult extends AbstractRemoteThreaded
      implements FlowChartElementIterator {
    /**
     * Iterator from the lookup, set once in the constructor; its methods are invoked only inside
     * handlers run on the message thread.
     */
    private FlowChartElementIterator fcr;
    
    /**
     * Filled on first use through classForName and reused by later instances.
     */
    private static Class flowChartElementIteratorClass;
    private static Class flowChartElementClass;

    /**
     * Each factory builds the object directly, so the lookup runs before it returns and a failure
     * there surfaces as the factory's exception.
     */
    public static FlowChartElementIterator getFlowCharts(int rmiPort,
          final NonStreamable stream, MessageThread thread,
          final String namespace) throws EngineException, RemoteException {
        return new ThreadedFlowChartElementResult(rmiPort, 
            thread, new GetFlowCharts(stream, namespace));
    }

    public static FlowChartElementIterator getByState(int rmiPort,
          final NonStreamable stream, MessageThread thread, 
          final String namespace, final SuperState superState,
          final SubState subState, final String engineName) 
          throws EngineException, RemoteException {
        // Passes engineName on, so a null name ends in the same three-argument lookup as the
        // overload below.
        return new ThreadedFlowChartElementResult(rmiPort, 
            thread, new GetByState(stream, namespace, superState,
            subState, engineName));
    }

    public static FlowChartElementIterator getByState(int rmiPort,
          final NonStreamable stream, MessageThread thread, 
          final String namespace, final SuperState superState,
          final SubState subState) throws EngineException, RemoteException {
        // Uses the four-argument GetByState constructor, which sets a null engine name.
        return new ThreadedFlowChartElementResult(rmiPort, 
            thread, new GetByState(stream, namespace, superState,
            subState));
    }

    public static FlowChartElementIterator getByStates(int rmiPort,
          final NonStreamable stream, MessageThread thread, 
          final String namespace, final SuperState superState,
          final Set subStates, String engineName) throws EngineException, RemoteException {
        // Uses the constructor that keeps the default limit of -1.
        return new ThreadedFlowChartElementResult(rmiPort,
            thread, new GetByStates(stream, namespace, superState,
            subStates, engineName));
    }

    public static FlowChartElementIterator getByStates(int rmiPort,
          final NonStreamable stream, MessageThread thread, 
          final String namespace, final SuperState superState,
          final Set subStates, String engineName, int limit) throws EngineException, RemoteException {
        // The limit reaches the engine only when the stream is an EngineImpl or EngineSecured; see
        // GetByStates.performGet.
        return new ThreadedFlowChartElementResult(rmiPort,
            thread, new GetByStates(stream, namespace, superState,
            subStates, engineName, limit));
    }

    /**
     * Close returns null, matching the null expected type, so handleRequest accepts it; only
     * afterwards is a thread started here interrupted, since Close needs it running. RmiUnexporter
     * then unexports this object after two seconds, letting the current call return.
     */
    public void close() throws EngineException, RemoteException {
        // close connection with handler
		thread.handleRequest(new Close(fcr), null);

	    // close our thread if we created it
		if(startedThread)
			thread.interrupt();

        // kill off the remote so it is no longer active
        new RmiUnexporter(this);
	}

    /**
     * HasNext boxes the result; handleRequestForBoolean unwraps it and turns a null into an
     * EngineException.
     */
    public boolean hasNext() throws EngineException, RemoteException {
        // see if you have any more elements
		return thread.handleRequestForBoolean(new HasNext(fcr));
	}

	/**
	 * A null from the iterator passes through handleRequest as null; a non-null result that is not
	 * a FlowChartElement raises EngineException.
	 */
	public FlowChartElement next() throws EngineException, RemoteException {
        // return next
		return (FlowChartElement)thread.handleRequest(new Next(fcr), 
            (flowChartElementClass != null) ? flowChartElementClass : 
            (flowChartElementClass = classForName("flux.FlowChartElement")));
	}

    /** Encapsulate the class.forname() to be try/catched. */
    /*package*/ static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException cnfe) {
            // Same conversion as in MessageThread, letting the lookup sit inside the conditional
            // expressions.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /** Private constructor - use factory methods to construct. */
	private ThreadedFlowChartElementResult(int rmiPort,
          MessageThread thread, Getter getter)
          throws RemoteException, EngineException {
		// The superclass constructor runs first so thread is set, and started if none was given,
		// before init submits the lookup; if init fails, a thread started here is interrupted by
		// init.
		super(rmiPort, thread);

        // attempt to get the results from the engine
        fcr = (FlowChartElementIterator)init(new InitHandler(getter),
            (flowChartElementIteratorClass != null) ? flowChartElementIteratorClass :
            (flowChartElementIteratorClass = classForName("flux.FlowChartElementIterator")));
	}

    // work horse handler for getting appropriate flowcharts
    private static class InitHandler implements MessageThread.Handler {
        private Getter getter;
        
        /**
         * Runs on the message thread, so the engine lookup happens there rather than on the
         * caller's thread.
         */
        public Object doit() throws EngineException, RemoteException {
            // perform the get
            return getter.performGet();
        }
        
        public InitHandler(Getter aGetter) {
            getter = aGetter;
        }
    }
 
	/**
	 * Each subclass carries the iterator captured when it was built, so the handler can be queued
	 * and run later on the message thread.
	 */
	private abstract static class FcrHandler implements MessageThread.Handler {
		protected FlowChartElementIterator fcr;

		public abstract Object doit() throws EngineException, RemoteException;

		FcrHandler(FlowChartElementIterator fcr) {
			this.fcr = fcr;
		}
	}

	private static class Next extends FcrHandler {
		public Object doit() throws EngineException, RemoteException {
			return fcr.next();
		}

		Next(FlowChartElementIterator fcr) {
			super(fcr);
		}
	}

	private static class HasNext extends FcrHandler {
		public Object doit() throws EngineException, RemoteException {
			// Boxed so the result fits the Object returned by doit.
			return new Boolean(fcr.hasNext());
		}

		HasNext(FlowChartElementIterator fcr) {
			super(fcr);
		}
	}

	private static class Close extends FcrHandler {
		public Object doit() throws EngineException, RemoteException {
			fcr.close();
			// Returning null is required: close submits this with a null expected type, and any
			// non-null result would be rejected.
			return null;
		}

		Close(FlowChartElementIterator fcr) {
			super(fcr);
		}
	}

    // getter implementation to allow more common style
    private abstract static class Getter {
        protected NonStreamable stream;
        /**
         * GetByStates declares its own limit, so its performGet reads that field rather than this
         * one.
         */
        protected int limit = -1;
        
        protected abstract FlowChartElementIterator performGet() 
            throws EngineException, RemoteException;
        
        public Getter(NonStreamable str) {
            stream = str;
        }

        public Getter(NonStreamable str, int lmt) {
            stream = str;
        }
    }

    // getter to return by state
    private static class GetByState extends Getter {
        private String namespace;
        private SuperState superState;
        private SubState subState;
        private String engineName;

        /**
         * Example: the getByState overload without an engine name stores null, so the
         * three-argument lookup runs.
         */
        protected FlowChartElementIterator performGet() 
              throws EngineException, RemoteException {
            // check for null engine name.
            if (engineName == null)
                return stream.getFlowChartElements(namespace, superState,
                                            subState);

            // we have an engine name, so return only those elements
            return stream.getFlowChartElements(namespace, superState,
                                        subState, engineName);
        }
        
        public GetByState(NonStreamable str, String aNamespace,
              SuperState sstate, SubState sbstate) {
            this(str, aNamespace, sstate, sbstate, null);
        }

        public GetByState(NonStreamable str, String aNamespace,
              SuperState sstate, SubState sbstate, String anEngineName) {
            super(str);
            namespace = aNamespace;
            superState = sstate;
            subState = sbstate;
            engineName = anEngineName;
        }
    }

    // getter to return by states
    private static class GetByStates extends Getter {
        private String namespace;
        private SuperState superState;
        private Set subStates;
        private String engineName;
        /**
         * Stays -1 unless the six-argument constructor sets it.
         */
        private int limit = -1;

        /**
         * Tests the stream's concrete class: EngineImpl and EngineSecured get the five-argument
         * lookup with the limit, any other NonStreamable gets the four-argument lookup and the
         * limit is not passed on.
         */
        protected FlowChartElementIterator performGet()
              throws EngineException, RemoteException {
            // use the limited lookup when the engine implementation
            // supports it.
            if (stream instanceof EngineImpl)
                return ((EngineImpl)stream).getFlowChartElements(namespace,
                    superState, subStates, engineName, limit);
            else if (stream instanceof EngineSecured)
                // do a similar thing in case connection to another engine
                // is of different type.
                return ((EngineSecured)stream).getFlowChartElements(namespace,
                    superState, subStates, engineName, limit);

            // nothing matching a known standard so let the API service it.
            return stream.getFlowChartElements(namespace,
                                        superState, subStates, engineName);
        }

        public GetByStates(NonStreamable str, String aNamespace,
              SuperState sstate, Set sbstates) {
            // The cast picks the engine-name constructor, leaving engineName null and limit at -1.
            this(str, aNamespace, sstate, sbstates, (String)null);
        }

        public GetByStates(NonStreamable str, String aNamespace,
              SuperState sstate, Set sbstates, int limitResults) {
            // Passes a null engine name together with the limit to the six-argument constructor.
            this(str, aNamespace, sstate, sbstates, null, limitResults);
        }
        
        public GetByStates(NonStreamable str, String aNamespace,
              SuperState sstate, Set sbstates, String anEngineName) {
            super(str);
            namespace = aNamespace;
            superState = sstate;
            subStates = sbstates;
            engineName = anEngineName;
        }

        public GetByStates(NonStreamable str, String aNamespace,
              SuperState sstate, Set sbstates, String anEngineName, int limitResults) {
            super(str);
            // The only constructor that assigns limit; the int overload reaches it by delegation.
            limit = limitResults;
            namespace = aNamespace;
            superState = sstate;
            subStates = sbstates;
            engineName = anEngineName;
        }

    }

    // getter to return by namespace
    private static class GetFlowCharts extends Getter {
        private String namespace;

        protected FlowChartElementIterator performGet() 
              throws EngineException, RemoteException {
            return stream.getFlowChartElements(namespace);
        }
        
        public GetFlowCharts(NonStreamable str, String aNamespace) {
            super(str);
            namespace = aNamespace;
        }
    }

}
