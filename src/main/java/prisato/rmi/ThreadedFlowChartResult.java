package prisato.rmi;

import flux.EngineException;
import flux.FlowChart;
import flux.FlowChartIterator;
import flux.NonStreamable;
import flux.SubState;
import flux.SuperState;

import java.rmi.RemoteException;

/** Return a FlowChartResult just as you would any other object
  * returned by an RMI remote method.
  *
  * WARNING - To best ensure your sanity when using threads, do not
  *           do ANYTHING other than access properties or call methods
  *           that have no argument.
  */
class ThreadedFlowChartResult extends AbstractRemoteThreaded
      implements FlowChartIterator {
    private FlowChartIterator fcr;
    
    private static Class flowChartIteratorClass;
    private static Class flowChartClass;

    public static FlowChartIterator get(int rmiPort, 
          final NonStreamable stream, MessageThread thread) 
      throws RemoteException, EngineException {
        return new ThreadedFlowChartResult(rmiPort, 
            thread, new GetAll(stream));
    }

    public static FlowChartIterator getFlowCharts(int rmiPort,
          final NonStreamable stream, MessageThread thread,
          final String namespace) throws EngineException, RemoteException {
        return new ThreadedFlowChartResult(rmiPort, 
            thread, new GetFlowCharts(stream, namespace));
    }

    public static FlowChartIterator getByState(int rmiPort,
          final NonStreamable stream, MessageThread thread, 
          final String namespace, final SuperState superState,
          final SubState subState) throws EngineException, RemoteException {
        return new ThreadedFlowChartResult(rmiPort, 
            thread, new GetByState(stream, namespace, superState,
            subState));
    }

    public static FlowChartIterator getResultSetOrderedByState(int rmiPort,
          final NonStreamable stream, MessageThread thread)
          throws RemoteException, EngineException {
        return new ThreadedFlowChartResult(rmiPort, 
            thread, new GetAllOrderByState(stream));
    }

    /**
     * Close is run on the message thread before that thread is interrupted; reversing the order
     * would leave the request with no thread to process it.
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

    public boolean hasNext() throws EngineException, RemoteException {
        // see if you have any more elements
		return thread.handleRequestForBoolean(new HasNext(fcr));
	}

	/**
	 * next must return a FlowChart; a null result is passed back as null, and any other type
	 * raises an EngineException.
	 */
	public FlowChart next() throws EngineException, RemoteException {
        // return next
		return (FlowChart)thread.handleRequest(new Next(fcr), 
            (flowChartClass != null) ? flowChartClass :
            (flowChartClass = classForName("flux.FlowChart")));
	}

    /** Encapsulate the class.forname() to be try/catched. */
    /*package*/ static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /** Private constructor - use factory methods to construct. */
	private ThreadedFlowChartResult(int rmiPort, MessageThread thread,
          Getter getter) throws RemoteException, EngineException {
		// The superclass picks or starts the message thread, and the init below needs it to be in
		// place.
		super(rmiPort, thread);

        // attempt to get the results from the engine
        fcr = (FlowChartIterator)init(new InitHandler(getter),
            (flowChartIteratorClass != null) ? flowChartIteratorClass :
            (flowChartIteratorClass = classForName("flux.FlowChartIterator")));
	}

    // work horse handler for getting appropriate flowcharts
    private static class InitHandler implements MessageThread.Handler {
        private Getter getter;
        
        public Object doit() throws EngineException, RemoteException {
            // perform the get
            return getter.performGet();
        }
        
        public InitHandler(Getter aGetter) {
            getter = aGetter;
        }
    }
 
	/**
	 * Each handler holds the iterator it runs against and is sent to the message thread for one
	 * call.
	 */
	private abstract static class FcrHandler implements MessageThread.Handler {
		protected FlowChartIterator fcr;

		public abstract Object doit() throws EngineException, RemoteException;

		FcrHandler(FlowChartIterator fcr) {
			this.fcr = fcr;
		}
	}

	private static class Next extends FcrHandler {
		public Object doit() throws EngineException, RemoteException {
			return fcr.next();
		}

		Next(FlowChartIterator fcr) {
			super(fcr);
		}
	}

	private static class HasNext extends FcrHandler {
		public Object doit() throws EngineException, RemoteException {
			// The boolean is boxed because handler results travel through the message thread as
			// Objects.
			return new Boolean(fcr.hasNext());
		}

		HasNext(FlowChartIterator fcr) {
			super(fcr);
		}
	}

	private static class Close extends FcrHandler {
		public Object doit() throws EngineException, RemoteException {
			fcr.close();
			return null;
		}

		Close(FlowChartIterator fcr) {
			super(fcr);
		}
	}

    // getter implementation to allow more common style
    private abstract static class Getter {
        protected NonStreamable stream;
        
        protected abstract FlowChartIterator performGet() 
            throws EngineException, RemoteException;
        
        public Getter(NonStreamable str) {
            stream = str;
        }
    }
    
    // getter to return all of the flowcharts
    private static class GetAll extends Getter {
        
        protected FlowChartIterator performGet() 
              throws EngineException, RemoteException {
            return stream.get();
        }
        
        public GetAll(NonStreamable str) {
            super(str);
        }
    }
    
    // getter to return all of the flowcharts by state
    private static class GetAllOrderByState extends Getter {
        
        protected FlowChartIterator performGet() 
              throws EngineException, RemoteException {
            // Uses the root namespace "/" with ANY super and sub state, so every flow chart is
            // returned ordered by state.
            return stream.getByState("/", SuperState.ANY, SubState.ANY);
        }
        
        public GetAllOrderByState(NonStreamable str) {
            super(str);
        }
    }

    // getter to return by state
    private static class GetByState extends Getter {
        private String namespace;
        private SuperState superState;
        private SubState subState;
        
        protected FlowChartIterator performGet() 
              throws EngineException, RemoteException {
            return stream.getByState(namespace, superState, subState);
        }
        
        public GetByState(NonStreamable str, String aNamespace,
              SuperState sstate, SubState sbstate) {
            super(str);
            namespace = aNamespace;
            superState = sstate;
            subState = sbstate;
        }
    }

    // getter to return by namespace
    private static class GetFlowCharts extends Getter {
        private String namespace;
        
        protected FlowChartIterator performGet() 
              throws EngineException, RemoteException {
            return stream.getFlowCharts(namespace);
        }
        
        public GetFlowCharts(NonStreamable str, String aNamespace) {
            super(str);
            namespace = aNamespace;
        }
    }
}
