/*
 * Gathers candidate shutdown policies for one job run in a set sorted by order value, and
 * getShutdownPolicy returns the one with the lowest order, or null when none was added. Each
 * setter builds one ShutdownPolicy subclass bound to the Master and the Assigned entry. The chosen
 * policy's shutdown then does its database work on the caller's connection. It returns true on
 * success, or false after marking the active transaction rollback-only. Ordering compares only the
 * order value, so adding a policy whose order equals one already held leaves the set unchanged,
 * and the first one added at that level wins.
 */
package prisato.core;

import flux.EngineException;
import flux.SubState;
import flux.file.FileTrigger;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.ActionImpl;
import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.Master;
import prisato.dev.TriggerDev;
import prisato.file.AbstractFileTriggerImpl;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.messages.JobMessages;
import prisato.logging.messages.SqlMessages;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Collects shutdown policies. The policy with the lowest order value is the one that is applied.
 */
public class Shutdown {
	/**
	 * Lower values win. Stolen, interrupted and failed all share 1, so whichever of those is added
	 * first holds that slot and later ones of the three are dropped by the set.
	 */
	private static final int STOLEN_PRIORITY = 1;
	private static final int INTERRUPTED_PRIORITY = 1;
	private static final int FAILED_PRIORITY = 1;
	private static final int STOP_PRIORITY = 2;
	private static final int DELETE_PRIORITY = 5;
	private static final int FINISHED_PRIORITY = 10;
	private static final int JOINING_PRIORITY = 13;
	private static final int PAUSED_PRIORITY = 15;
	private static final int TRIGGER_PRIORITY = 20;
	/**
	 * Raw TreeSet sorted through ShutdownPolicy.compareTo, which casts its argument, so every
	 * element must be a ShutdownPolicy.
	 */
	private SortedSet shutdownSet = new TreeSet();

	/**
	 * Engine stop that leaves the flow chart in WAITING; it shares order 2 with the
	 * paused-in-memory variant, so only the first of the two added is kept.
	 */
	public void setEngineStopShutdownPolicy(Master master, Assigned assigned) {
		shutdownSet.add(new EngineStopPolicy(master, assigned, SubState.WAITING));
	}

	/**
	 * Same policy class as the engine stop, but unseals into the PAUSED substate.
	 */
	public void setFlowChartPausedInMemeoty(Master master, Assigned assigned) {
		shutdownSet.add(new EngineStopPolicy(master, assigned, SubState.PAUSED));
	}

	public void setFlowChartDeleteShutdownPolicy(Master master,
			Assigned assigned) {
		shutdownSet.add(new DeletePolicy(master, assigned));
	}

	public void setInterruptPolicy(Master master, Assigned assigned) {
		shutdownSet.add(new InterruptedPolicy(master, assigned));
	}

	public void setPausedShutdwonPolicy(Master master, Assigned assigned) {
		shutdownSet.add(new PausedPolicy(master, assigned));
	}

        /**
         * The nested, late and paused policies all use order 15, so at most one of them is in the
         * set.
         */
        public void setNestedShutdwonPolicy(Master master, Assigned assigned){
            shutdownSet.add(new NestedPolicy(master, assigned));
        }
     
        public void setLateShutdwonPolicy(Master master, Assigned assigned){
            shutdownSet.add(new LatePolicy(master, assigned));
        }
        
	public void setJoiningShutdwonPolicy(Master master, Assigned assigned) {
		shutdownSet.add(new JoiningPolicy(master, assigned));
	}

	public void setFailedShutdwonPolicy(Master master, Assigned assigned,
			long errorResultPk) {
		shutdownSet.add(new FailedPolicy(master, assigned, errorResultPk));
	}

	public void setStolenShutdownPolicy(Master master, Assigned assigned) {
		shutdownSet.add(new StolenPolicy(master, assigned));
	}

	public void setTriggerShutdownPolicy(Master master, Assigned assigned,
			FlowContextImpl context, TriggerDev trigger,
			boolean updateTimeoutInDatabase) {
		shutdownSet.add(new TriggerPolicy(master, assigned, trigger, context,updateTimeoutInDatabase));
	}

	public void setFlowChartFinishedShutdownPolicy(Master master,
			Assigned assigned) {
		shutdownSet.add(new FlowChartFinishedPolicy(master, assigned));
	}

	/**
	 * Returns the lowest-order policy: for example, with Trigger (20) and Failed (1) added, Failed
	 * comes back. first() throws on an empty set, and that case is mapped to null.
	 */
	ShutdownPolicy getShutdownPolicy() {
		ShutdownPolicy retval = null;
		try {
			retval = (ShutdownPolicy) shutdownSet.first();
		} catch (NoSuchElementException e) {
			// no policy has been set; null is returned
		}
		return retval;
	}

	/**
	 * Base class for every policy. It holds the shared Master and Assigned, the order used for
	 * sorting, and a flag that only the finished policy sets to true.
	 */
	static abstract class ShutdownPolicy implements Comparable {
		protected Master master;
		protected Assigned assigned;
		private int order;
		private boolean isFlowChartShuttingDown;
		

		/**
		 * Does the policy's database work on the given connection, returning true when done and
		 * false after a failure was rolled back; only the finished and late policies pass
		 * hasActionsInReadyTable on to the store.
		 */
		abstract public boolean shutdown(Connection con, Logger log, boolean hasActionsInReadyTable);

		/**
		 * Logs the failure and marks the active transaction rollback-only so its work is not
		 * committed; if marking fails, the original exception is logged again.
		 */
		protected void rollback(Exception e, Logger log) {
			log.log(Level.SEVERE, SqlMessages.rollback(), e);
			try {
				master.getTransactionManager().getActiveTransaction()
						.setRollbackOnly();
			} catch (SQLException e1) {
				log.log(Level.SEVERE, e);
			}
		}

		/**
		 * Returns the int result of the store's seal update for this flow chart's pk.
		 */
		public int lockFlowChart(Connection con) throws SQLException{
			return master.getStore().updateFlowChartSealToBlockOthersByPk(con,
					assigned.getFlowChartPk());
		}
		
		/**
		 * Compares by order value alone; equal orders give 0, which the TreeSet treats as a
		 * duplicate and refuses to add.
		 */
		public int compareTo(Object o) {
			ShutdownPolicy other = (ShutdownPolicy) o;
			if (this.order < other.order) {
				return -1;
			} else if (this.order > other.order) {
				return 1;
			}
			return 0;
		}
		
		
		public boolean isFlowChartShuttingDown(){
			return this.isFlowChartShuttingDown;
		}
		
		protected ShutdownPolicy(Master master, Assigned assigned, int order, boolean isFlowChartShuttingDown) {
			this.master = master;
			this.assigned = assigned;
			this.order = order;
			this.isFlowChartShuttingDown = isFlowChartShuttingDown;
		}

	}

	private static class EngineStopPolicy extends ShutdownPolicy {
		private SubState state;
		 
		/**
		 * Unseals the flow chart; an SQLException is rolled back and reported as false.
		 */
		public boolean shutdown(Connection con, Logger log, boolean hasActionsInReadyTable) {
			try {
				unseal(con, log);
				return true;
			} catch (SQLException e) {
				rollback(e, log);
				return false;
			}
		}

		/**
		 * Passes the pk, expedite flag, seal, ready pk, current time and the substate chosen at
		 * construction to the store.
		 */
		private final void unseal(Connection con, Logger log)
				throws SQLException {
			log.fine(JobMessages.clearState());
			master.getStore().unsealWithEngineStopPolicy(con,
					assigned.getFlowChartPk(), assigned.isExpedite(),
					assigned.getSeal(), assigned.getReadyPk(),
					System.currentTimeMillis(), state, log);
		}

		public EngineStopPolicy(Master master, Assigned assigned, SubState state) {
			super(master, assigned, STOP_PRIORITY, false);
			this.state = state;
		}
		
		
	}

	private static class DeletePolicy extends ShutdownPolicy {
		/**
		 * No database work; returns true so the caller proceeds.
		 */
		public boolean shutdown(Connection con, Logger log, boolean hasActionsInReadyTable) {
			return true;
		}

		public DeletePolicy(Master master, Assigned assigned) {
			super(master, assigned, DELETE_PRIORITY, false);
		}
	}

	private static class FlowChartFinishedPolicy extends ShutdownPolicy {
		

		/**
		 * The call-stack update is an argument, so it runs before the removal call; its boolean
		 * result fills the slot where the late policy passes true. Both SQL and engine failures
		 * roll back and return false.
		 */
		public boolean shutdown(Connection con, Logger log, boolean hasActionsInReadyTable) {			
			try {
				master.getStore().removeFlowContextEntryAndIfLastEntryRemoveFlowChart(
						con, assigned.getFlowChartName(),
						assigned.getReadyPk(), assigned.getFlowContextPk(),
						log, assigned.getFlowChartPk(),master.getStore().updateCallStackAndReadyEntry(con,
								 assigned.getReadyPk(),log), hasActionsInReadyTable);
				
				return true;
			} catch (SQLException e) {
				rollback(e, log);
				return false;
			} catch (EngineException e) {
				rollback(e, log);
				return false;
			}
		}

		public FlowChartFinishedPolicy(Master master, Assigned assigned) {
			super(master, assigned, FINISHED_PRIORITY, true);
		}
	}

	private static class InterruptedPolicy extends ShutdownPolicy {
		/**
		 * First tries the plain ready-table update; when that reports no update, it falls back to
		 * the variant that also changes the state.
		 */
		public boolean shutdown(Connection con, Logger log, boolean hasActionsInReadyTable) {
			try {
				log.fine(JobMessages.updateReadyTableForInterrupt(
						));
				boolean updated = master.getStore()
						.updateReadyTableAfterInterrupt(con,
								assigned, log);
				if(!updated){
					master.getStore().updateReadyTableAfterInterruptWithStateChange(con, assigned, log);
				}
				return true;
			} catch (SQLException e) {
				rollback(e, log);
				return false;
			}
		}

		public InterruptedPolicy(Master master, Assigned assigned) {
			super(master, assigned, INTERRUPTED_PRIORITY, false);
		}
	}

	private static class PausedPolicy extends ShutdownPolicy {
		/**
		 * No database work; returns true.
		 */
		public boolean shutdown(Connection con, Logger log, boolean hasActionsInReadyTable) {
			return true;
		}

		public PausedPolicy(Master master, Assigned assigned) {
			super(master, assigned, PAUSED_PRIORITY, false);
		}
	}


        private static class NestedPolicy extends ShutdownPolicy{

		/**
		 * Only unseals the ready entry by its pk, with no substate given.
		 */
		public boolean shutdown(Connection con, Logger log, boolean hasActionsInReadyTable) {
			try {
				master.getStore().unseal(con,
						assigned.getReadyPk());
				return true;
			} catch (SQLException e) {
				rollback(e, log);
				return false;
			}
		}

		public NestedPolicy(Master master, Assigned assigned) {
			super(master, assigned, PAUSED_PRIORITY, false);
		}
        }

        private static class LatePolicy extends ShutdownPolicy{
        	
        	
            /**
             * Same removal call as the finished policy, but with true in place of the call-stack
             * update result; it catches any Exception, not only SQLException.
             */
            public boolean shutdown(Connection con, Logger log, boolean hasActionsInReadyTable) {
                try {
                    master.getStore().removeFlowContextEntryAndIfLastEntryRemoveFlowChart(
                    		con, assigned.getFlowChartName(), assigned
                    				.getReadyPk(), assigned.getFlowContextPk(), log,
                    				assigned.getFlowChartPk(),true, hasActionsInReadyTable);
                    
                    return true;
                } catch (Exception e) {
                    rollback(e, log);
                    return false;
                }
            }

            public LatePolicy(Master master, Assigned assigned) {
                super(master, assigned, PAUSED_PRIORITY, false);
            }
        }
        
	private static class FailedPolicy extends ShutdownPolicy {
		private final long errorResultPk;

		/**
		 * Writes the error result pk into the ready entry with substate FAILED, then logs the
		 * state change.
		 */
		public boolean shutdown(Connection con, Logger log, boolean hasActionsInReadyTable) {
			log.finest(JobMessages
					.errorHandlerFailed());

			try {
				master.getStore()
						.updateReadyTableWithError(con,
								assigned.getReadyPk(), errorResultPk, log,SubState.FAILED);
				log.info(JobMessages.setStateToFailed());
				return true;
			} catch (SQLException e) {
				rollback(e, log);
				return false;
			}
		}

		public FailedPolicy(Master master, Assigned assigned, long errorResultPk) {
			super(master, assigned, FAILED_PRIORITY, false);
			this.errorResultPk = errorResultPk;
		}
	}

	private static class JoiningPolicy extends ShutdownPolicy {
		/**
		 * Moves the ready entry to the joining state after logging the transaction break.
		 */
		public boolean shutdown(Connection con, Logger log, boolean hasActionsInReadyTable) {
			log.finest(JobMessages.transactionBreakForJoin());
			try {
				master.getStore().updateReadyTableToJoining(con,
						assigned, log);
				log.info(JobMessages.setStateToJoining());
				return true;
			} catch (SQLException e) {
				rollback(e, log);
				return false;
			}
			
			
		}

		public JoiningPolicy(Master master, Assigned assigned) {
			super(master, assigned, JOINING_PRIORITY, false);
		}
	}

	private static class StolenPolicy extends ShutdownPolicy {
		public boolean shutdown(Connection con, Logger log, boolean hasActionsInReadyTable) {
			return true; // here no shutdown action is required. There is
			// actually nothing to do.
		}

		public StolenPolicy(Master master, Assigned assigned) {
			super(master, assigned, STOLEN_PRIORITY, false);
		}
	}


	
	/**
	 * Stores the trigger's next polling date and timeout in the ready table, falling back to an
	 * engine stop when the stored flow chart differs from the context's flow chart. The reload
	 * flag persists across calls on the same instance, so a failed shutdown makes the next
	 * registration fetch the trigger afresh.
	 */
	public static class TriggerPolicy extends ShutdownPolicy {
		private TriggerDev trigger;
		private FlowContextImpl context;
		private boolean reload = false;
                /**
                 * Starts from the constructor argument and is forced to true once a file trigger
                 * has crossed its active window.
                 */
                private boolean updateTimeoutInDatabaseNoMatterWhat;

		public boolean shutdown(Connection con, Logger log, boolean hasActionsInReadyTable) {
			try {
                            
				// A modified flow chart is handed to a fresh EngineStopPolicy with WAITING instead
				// of re-registering the trigger.
				if (flowChartModified(con, log)) {
					return (new EngineStopPolicy(master, assigned, SubState.WAITING)).shutdown(con, log, hasActionsInReadyTable);
				}

                                registerTrigger(con, log);
                                
				return true;
			} catch (Exception e) {
				rollback(e, log);
				// Set after the rollback so the next registerTrigger reloads the trigger from the
				// store instead of reusing this in-memory instance.
				reload = true;
				return false;
			}
		}

		private final boolean flowChartModified(Connection con, Logger log)
				throws SQLException {
			return master.getStore().isFlowChartModified(con,
					assigned.getFlowChartPk(), context.getFlowChart(), log);
		}

		private final void registerTrigger(Connection con, Logger log)
				throws SQLException {
			// File triggers are always re-read from the store, other triggers only after a failed
			// attempt; the id is taken from the old instance before it is replaced.
			if (reload || trigger instanceof FileTrigger) {
				trigger = (TriggerDev) master.getStore()
						.retrieveAction(con,
								assigned.getFlowChartPk(),
								trigger.getId(), true, log);
				reload = false;
			}
			// A null result from the retrieval ends registration without touching the ready table.
			if (trigger == null)
				return;
			
			Date date = trigger.getNextPollingDate(); 

            // The trigger is cast to ActionImpl here, so it must also be an ActionImpl.
            Timestamp timeoutDate = ((ActionImpl)trigger).calculateTimeout();
            // a file trigger that has crossed its active window gets no timeout date,
            // and the timeout is written to the database in any case.
            if (trigger instanceof AbstractFileTriggerImpl && ((AbstractFileTriggerImpl) trigger).isActiveWindowCrossed()) {
            	timeoutDate = null;
            	updateTimeoutInDatabaseNoMatterWhat = true;
            }
            
            // no next polling date: the flow stops executing, which is recorded in the audit trail

			if(date == null){
				String flowChartNameWithGroup = ((FlowChartImpl)context.getFlowChart()).getNameWithGroup(); 
				AuditTrailUtils.auditStoppingExecutionFlow(master.getAuditTrailLogger(flowChartNameWithGroup, con), flowChartNameWithGroup, trigger.getName(),AuditTrailUtils.getDisplayName(trigger.getClass(),true), context, master.getTransactionId(), master.getEngineName(), trigger.getName(), SubState.TRIGGERING);
			}
			// Writes the trigger id, polling date and timeout; a null date is passed through as
			// well, after the audit entry above.
			master.getStore().triggerPolicyUpdateReadyTableForTrigger(con,
					trigger.getId(), assigned, date, timeoutDate, log,updateTimeoutInDatabaseNoMatterWhat);
		}

		
		public TriggerPolicy(Master master, Assigned assigned,
				TriggerDev trigger, FlowContextImpl context, boolean updateTimeoutInDatabase) {
			super(master, assigned, TRIGGER_PRIORITY, false);
			this.trigger = trigger;
			this.context = context;
                        this.updateTimeoutInDatabaseNoMatterWhat = updateTimeoutInDatabase;
		}
	}
}
