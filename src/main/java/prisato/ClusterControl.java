/*
 * Runs a named background thread, started by its constructor, that keeps this engine's
 * cluster-table row in step with cluster commands. run first adds a STOPPED row. Each loop pass
 * then sleeps one system delay period, runs fail-over checks, and reads this instance's pending
 * command, starting or stopping the engine to match it. When no command row is found, the row is
 * re-added. Once quit is set or the sleep is interrupted, the row is removed. All database work
 * goes through the TransactionHandler as UseAndCloseConnectionInternal units.
 */
package prisato;

import flux.EngineException;
import flux.logging.Logger;

import prisato.core.FailOver;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.store.sql.PossibleState;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * ClusterControl is the class that allows an engine to respond to external commands
 * from the Cluster API. It will also do housekeeping chores like removing entries from
 * ClusterTable when an engine is taken offline.
 *
 */
class ClusterControl extends Thread {
	
	public static final String NAME = "ClusterControl";
	
	private FailOver failOver;

	/**
	 * Read and written only under the object's lock, so mainLoop sees a quit() made from another
	 * thread.
	 */
	private boolean quit;
	private Master master;	
	private TransactionHandler transactionHandler;
	/**
	 * Set to true by run after the first insert call returns.
	 */
	private boolean entryAdded = false;


	synchronized boolean isQuit() {
		return quit;
	}

	/**
	 * The interrupt wakes the thread from sleepOnePeriod, so it leaves the loop without waiting
	 * out the delay.
	 */
	synchronized void quit() {
		quit = true;
		interrupt();
	}

    public boolean isEntryAdded() {
        return entryAdded;
    }
    
    public void setEntryAdded(boolean entryAdded) {
        this.entryAdded = entryAdded;
    }

    /**
     * Order matters: the row must exist before commands are polled, and removal runs only after
     * mainLoop returns.
     */
    public void run() {
		addEntryToDb(PossibleState.STOPPED);
        setEntryAdded(true);
		mainLoop();
		removeEntryFromDb();
	}
	
    private final void removeEntryFromDb() {
		transactionHandler.executeAndLogExceptions(new RemoveClusterEntry());
	}

	private static class RemoveClusterEntry extends UseAndCloseConnectionInternal {

		RemoveClusterEntry() {
			super();
		}
		
		public void doDatabaseWork(
				Master master,
				Connection con,
				Logger log) throws EngineException, SQLException {
			master.getStore().getClusterStore().removeClusterEntry(con, master.getInstance());
		}
		
	}
    
	private final void addEntryToDb(PossibleState state) {
		transactionHandler.executeAndLogExceptions(new AddClusterEntry(state));
	}

	private static class AddClusterEntry extends UseAndCloseConnectionInternal {
		private final PossibleState state;
		public AddClusterEntry(PossibleState state) {
			super(false);
			this.state = state;
		}
		
		public void doDatabaseWork(
				Master master,
				Connection con,
				Logger log) throws EngineException, SQLException {
			master.getStore().getClusterStore().addClusterEntry(con, master.getInstance(), 
					state, master.getConfiguration());
		}
		
	}

	private final void mainLoop() {
		while (!isQuit()) {
			try {
				sleepOnePeriod();
			} catch (InterruptedException e) {
				return;
			}

			doFailOver();

			// Any exception from reading or acting on the command is dropped, so polling continues
			// on the next period.
			try {
				PossibleState state = getCommand();
				if (state == null) {
					// no command row for this engine, so put it back
					readdRow();
				} else {
					EngineImpl engine = master.getEngine();
					// A command acts only when it changes the engine: STOP on a running engine, or
					// START on a stopped one. Any other combination leaves the engine alone.
					if (state == PossibleState.STOP && engine.isRunning()) {
						engine.stopForCluster();
					}
					else if (state == PossibleState.START && !engine.isRunning()) {
						engine.startForCluster();
					}
				}
			}
			catch (Exception e) { }
		}
	}

	private final void doFailOver() {
		failOver.doFailOverChecks(master.getSystemLogger());
	}

	/**
	 * state stays null unless the store read assigns it, and mainLoop treats null as a missing
	 * command row.
	 */
	private final PossibleState getCommand() {
		GetState state = new GetState();
		transactionHandler.executeAndLogExceptions(state);
		return state.getState();
	}

    /**
     * The re-added row records the engine's current state, RUNNING or STOPPED. A disposed engine
     * gets no new row.
     */
    private final void readdRow() {
		try {
            if (master.getEngine().isDisposed()) {
                //the engine has been disposed, no reason to add another row in
                //the ClusterTable, just exit from here
                return;
            }
            
			if (master.getEngine().isRunning()) {
				addEntryToDb(PossibleState.RUNNING);
			}
			else {
				addEntryToDb(PossibleState.STOPPED);
			}
		}
		catch (EngineException e) {
			master.getSystemLogger().warning(e.getMessage());
		}
    }

    /**
     * Reads the pending cluster command for this engine in a single transaction.
     *
     */
    private static class GetState extends UseAndCloseConnectionInternal {
    	/**
    	 * Null until doDatabaseWork runs and assigns it. A null result means the store returned no
    	 * command for this instance.
    	 */
    	private PossibleState state;
    	
		public void doDatabaseWork(
				Master master,
				Connection con,
				Logger log) throws EngineException, SQLException {
			state = master.getStore().getClusterStore().getClusterCommand(con, master.getInstance());
			}

		@Override
		public String getErrorLogMessage() {
			return "Failed to get state from database.";
		}

		public PossibleState getState() {
			return state;
		}
    }
	
	/**
	 * The period is the master's system delay time, which is also the base of the fail-over
	 * period.
	 */
	private final void sleepOnePeriod() throws InterruptedException {
		Thread.sleep(master.getSystemDelayTime());
	}

	/**
	 * Cluster variant of fail-over. failOverOthers passes the last good heartbeat time to the
	 * cluster store, and doHeartbeatUpdate writes this instance's heartbeat.
	 */
	public static class ClusterFailOver extends FailOver {
		private Master master;
		
		@Override
		protected void failOverOthers(
				Connection con,
				long lastGoodTime,
				Logger log)
				throws SQLException {
			master.getStore().getClusterStore().failOverClusterTable(con, 
					lastGoodTime);
		}

        @Override
        protected void doHeartbeatUpdate() {
            transactionHandler.executeAndLogExceptions(new ClusterControlHeartbeatUpdate());
        }
        
		public ClusterFailOver(Master master, long failOverPeriod) {
			super(master, failOverPeriod);
			this.master = master;
		}
        
        public class ClusterControlHeartbeatUpdate extends UseAndCloseConnectionInternal {

            public void doDatabaseWork(Master master, Connection con, Logger log)
                    throws Exception {
                master.getStore().getClusterStore().updateHeartbeatForCluster(con, master.getInstance());
            }
        }
		
	}

	public ClusterControl(Master master) {
		super(ClusterControl.NAME);
		this.master = master;
		// The fail-over period is three delay periods. For example, a 10000 ms delay gives 30000
		// ms.
		failOver = new ClusterFailOver(master, master.getSystemDelayTime()*3);
		transactionHandler = new TransactionHandler(this.master, this.master.getSystemLogger());
		// The thread starts only after every field is set, because run uses them at once.
		start();
	}
}
