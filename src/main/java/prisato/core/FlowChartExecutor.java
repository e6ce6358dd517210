package prisato.core;

import flux.Action;
import flux.EngineException;
import flux.Flow;
import flux.FlowChart;
import flux.FlowChartElement;
import flux.FlowContext;
import flux.PersistentVariableListener;
import flux.ProcessAction;
import flux.SubFlowChartAction;
import flux.SubState;
import flux.SuperState;
import flux.Trigger;
import flux.VariableManager;
import flux.bpm.BusinessProcessTrigger;
import flux.dev.NotTriggeredException;
import flux.logging.Level;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.ActionFlowChartImpl;
import prisato.ActionImpl;
import prisato.ClassForName;
import prisato.ConditionImpl;
import prisato.ConnectionListener;
import prisato.ErrorMessages;
import prisato.FlowChartElementImpl;
import prisato.FlowChartImpl;
import prisato.FlowContextImpl;
import prisato.FlowContextStatusImpl;
import prisato.FlowImpl;
import prisato.Master;
import prisato.NestedSQLException;
import prisato.ProcessActionImpl;
import prisato.StringUtil;
import prisato.SubFlowChartActionImpl;
import prisato.Util;
import prisato.VariableManagerImpl;
import prisato.agent.AgentAdministratorImpl;
import prisato.audittrail.FlowChartInfo;
import prisato.audittrail.FlowContextInfo;
import prisato.businessprocessmanagement.BPTJoinResult;
import prisato.businessprocessmanagement.BusinessProcessTriggerImpl;
import prisato.businessprocessmanagement.ReminderTask;
import prisato.core.execution.ExecutionDispatcher;
import prisato.core.execution.ExecutionResult;
import prisato.core.superstate.AbstractSuperState;
import prisato.database.TransactionStatus;
import prisato.database.UserTransaction;
import prisato.dev.ActionDev;
import prisato.dev.TriggerDev;
import prisato.file.CachedFileTransferMonitor;
import prisato.logging.Loggers;
import prisato.logging.ThreadLogger;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.messages.JobMessages;
import prisato.runtimeconfiguration.RuntimeConfigurationNodeImpl;
import prisato.security.UserImpl;
import prisato.security.commands.GetOneUser;
import prisato.store.sql.VariableCacheListener;
import prisato.util.substitution.IllegalSubstitutionType;
import prisato.util.substitution.SubstitutionManager;
import prisato.variables.Agent_Result;
import prisato.xml.five_zero_converter.GetDetailsAsXml;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Responsible for running the FlowChart. It controls the execution of the
 * flowCharts, by responding to shutdowns, and difficulties in the execution.
 */
public class FlowChartExecutor {

	private static final boolean SUCCESS = true;
	private static final boolean FAILURE = false;
	private static final String FLOW_CHART_NAME_IN_SCRIPTS = "flowChart";
	private static final String FLOW_CHART_VM_NAME_IN_SCRIPTS = "vm";
	private static final String FLOW_CONTEXT_NAME_IN_SCRIPTS = "flowContext";
	private static final String ACTION_NAME_IN_SCRIPTS = "action";

    private static String licenseCheckPending = "branch";
    private static String branchState = "branch";

	private final Master master;
	private final FlowChartImpl flowChart;
	private FlowContextImpl context;
	private final Assigned assigned;

	private final Loggers aLogger;
	private final Loggers log;
	private final String engineName;
	
    private AbstractSuperState superState;

    private FlowChartInfo executingFlowChartInfo;

	private UserTransaction ut; //init-ed from constructor
	private final List transactionBreakCommandQueue = new LinkedList();
	private List signalOperations = new LinkedList();
	private boolean updateTimeout = false;
	private boolean expedited = true;
	private boolean doesFlowChartHaveAStartOfRun = false;
	private boolean doesFlowChartHaveAnEndOfRun = false;
	private long currentTime;
	private boolean errorRunningInSecurityContext;
	protected Shutdown shutdown;
	private Map signalCountMap;
	private boolean wasPreviousFlowAnErrorFlow;
    private boolean stateFlipped;

    private AgentAdministratorImpl.PendingAgentWork pendingAgentWork;
    private RunHistoryInterface runHistory;

    //run times taken from the run history result
	private long startRunTime = -1;
    private long averageRunTime = -1;
    private long averageWaitTime = -1;
    private long endRunTime = -1;
    
    //stores the current action being executed
    private String currentActionName;
    
    private static Class stringClass;
    private static Class objectClass;
    private static Class classClass;
    private static Class masterClass;

	/**
	 * Starts executing the FlowChart.
	 */
	void execute(BPTJoinResult joinResult) {
        BusinessProcessTrigger bpt = null;
		try {
			if (master.getConfiguration().getSecurityEnabled()
					&& master.getConfiguration()
							.getSecurityPolicyOverrideEnabled()) {
				try { //Logout any existing session for security contextboundary
					master.getEngine().logout();
				} catch (EngineException e) {
				}
				String username = null;
				if (((FlowChartImpl) assigned.getFlowChart())
						.getRunAsUserSource())
					username = assigned.getFlowChart().getRunAsUser();
				else {
					username = RuntimeConfigurationNodeImpl.findRunAs(flowChart
							.getName(), master.getConfiguration()
							.getRuntimeConfiguration());
				}
				/**
				 * runAs is not specified or specified as null in
				 * the runtime configuration
				 */
				if (StringUtil.isNullOrEmpty(username)) {
					username = assigned.getFlowChart().getRunAsUser();
				}
				// If still not specified, fail
				if (StringUtil.isNullOrEmpty(username)) {
					errorRunningInSecurityContext = true;
					throw new EngineException(ErrorMessages
							.makeNoRunAsUserSpecified(assigned
									.getFlowChartName()));
				}

				GetOneUser getOneUser = new GetOneUser(master, username);
				getOneUser.runWithoutSecurityChecks();
				UserImpl user = (UserImpl) getOneUser.getCommandResult();

				// Check that the run-as user exists
				if (user == null) {
					errorRunningInSecurityContext = true;
					throw new EngineException(ErrorMessages
							.makeRunAsUserNotFound(
									assigned.getFlowChartName(), username));
				}

				try {
					context.setUsername(username);
					master.getEngine().login(username, user.getPassword());
				} catch (EngineException e) {
					errorRunningInSecurityContext = true;
					throw e;
				}
			}

			bpt = runFlowChart(joinResult);
		} catch (Throwable t) {
			Util.printOutOfMemoryError(t);
            this.log.log(Level.SEVERE, t, flowChart.getName(), null);

			// A failure inside runFlowChart lands here. Cleanup runs in its own transaction, so
			// one is opened if the failed step left none active.
			try { //Exception occured: cleanup
				if (ut.getStatus() == TransactionStatus.NO_TRANSACTION)
					ut.begin();
				// A failed run-as login means no action ran. The ready record is therefore moved
				// to the next super state against the initial action and unsealed, instead of
				// going through the super state's exception handling.
				if (errorRunningInSecurityContext) {
					this.superState = superState.nextSuperState();
					superState.setResumeFlowContext(context);

					Connection con = master.getConnectionPool().getConnection(
							master.getSystemLogger(), true);
					try {
						if (master.getStore()
								.updateReadyTableForFailedNoCurrentAction(con,
										assigned.getInitialActionPk(), context,
										assigned, superState,
										master.getSystemLogger())) {
							master.getStore().unseal(con, assigned.getReadyPk());
						}
					} finally {
						con.close();
					}
				} else {
                    AbstractSuperState state = superState.handleException(flowChart,
                            context, assigned, t);
                    // A non-null state from handleException replaces the current super state.
                    // Execution does not return here, because that state may still have a next
                    // action to run.
                    if(state != null) //I am not returning here because what if there is a 
                        superState = state; //next action and we have to execute it
				}
				if (ut.getStatus() != TransactionStatus.NO_TRANSACTION)
					ut.commit(true);

			} catch (Throwable e1) { //If the cleanup also fails, roll back
				Util.printOutOfMemoryError(e1);
				try {
					this.log.log(Level.SEVERE, e1, flowChart.getName(), null);

					// If cleanup fails as well, the pooled connection is fetched and closed to
					// reset its state before the rollback. Any SQLException is swallowed, since
					// nothing further can be done.
					if (ut.getStatus() != TransactionStatus.NO_TRANSACTION) {
						master.getConnectionPool().getConnection(
								master.getSystemLogger(), true).close(); //reset connection state after the exception
						ut.rollback();
					}
				} catch (SQLException e) {
					//oh well. Nothing more we can do
				}
			}
			//Normal exception cleanup:
			if (this.shutdown.getShutdownPolicy() == null) {
				this.shutdown.setFlowChartDeleteShutdownPolicy(master, assigned);
			}

		} finally {
            // The join result always receives whatever runFlowChart returned, including null when
            // it threw, so a waiting caller never keeps a stale trigger.
            if (joinResult != null)
                joinResult.setBpt(bpt);
        }

		//binary back off				
		new BinaryBackOff(master, this.shutdown.getShutdownPolicy()).execute();

		//Clean up
		if (this.shutdown.getShutdownPolicy().isFlowChartShuttingDown()) {
			master.getEngine().deleteFlowChartByNamespace(
					flowChart.getNameWithGroup());
		}
	}

	private final void addTransactionListenersToFlowChartAndActionVariables() {
		VariableCacheListener flowChartVariableListener = new VariableCacheListener(
				((VariableManagerImpl) flowChart.getVariableManager())
						.getVariableCache(), assigned.getFlowChartPk(), assigned
						.getFlowChartName());
		master.getTransactionManager().getActiveTransaction().addListener(
				flowChartVariableListener);

		Action action;
		for (Iterator iterator = flowChart.getActions().iterator(); iterator
				.hasNext();) {
			action = (Action) iterator.next();
			VariableCacheListener actionVariableListener = new VariableCacheListener(
					((VariableManagerImpl) action.getVariableManager())
							.getVariableCache(), ((ActionFlowChartImpl) action)
							.getId(), action.getName());
			master.getTransactionManager().getActiveTransaction()
					.addListener(actionVariableListener);
		}
	}

	private final void sendReminderForBpt(Action action) throws SQLException {
		if ((action instanceof BusinessProcessTrigger)
				&& (master.getConfiguration().getSecurityEnabled())
				&& (master.getConfiguration()
						.getSecurityPolicyOverrideEnabled())) {

            new ReminderTask((BusinessProcessTrigger)action, flowChart.getName())
                    .execute(master, log);
		}
	}

	/**
	 * Starts executing the FlowChart and handles the changing of states for the
	 * flow.
	 */
	private final BusinessProcessTrigger runFlowChart(BPTJoinResult joinResult) throws Throwable {
		ThreadLogger.setLogger(log);
		ActionDev currentAction = null;
		ActionDev lastAction = null;
		ActionDev nextAction = findFirstAction(assigned.getInitialActionPk());
		if (!assigned.isExecuteTrigger()) {
			AuditTrailUtils.auditStartingJobExecutionFlow(aLogger, flowChart
					.getNameWithGroup(), context, master.getTransactionId(),
					engineName);
		}


        license();

        boolean waitForJoin = false;

        // Each pass runs one action. quit() is only checked at a transaction boundary, so several
        // actions can run inside one transaction before the loop ends.
        while (!quit(currentAction, nextAction, waitForJoin)) {
            expedited = false;
            stateFlipped = false;
            Action sendAction = nextAction;

			// A new transaction starts only when the previous step committed or rolled back. The
			// variable-cache listeners must be re-registered on every new transaction, because
			// they are attached to the active transaction, not to the executor.
			if (ut.getStatus() == TransactionStatus.NO_TRANSACTION) {
				ut.begin();
				addTransactionListenersToFlowChartAndActionVariables();

				if (flowChart != null) {
					flowChart.setListenerClassLoaderEnabled(master//enable class-loader if null
							.getConfiguration()
							.getListenerClassLoaderEnabled());
					if ((master.getConfiguration()
							.getListenerClassLoaderEnabled())
							&& (flowChart.getListenerClasspath() == null)) {
						flowChart.setRuntimeListenerClasspath(RuntimeConfigurationNodeImpl
								.findReloadableClassesDirectory(flowChart
										.getName(), master.getConfiguration()
										.getRuntimeConfiguration()));
						flowChart.resetListenerClassloader();
					}
				}
			}
			lastAction = currentAction;
			currentAction = nextAction;
            // Bean info is taken from the action's runtime class. The same descriptors drive
            // property substitution before execution and the write-back of SUBSTITUTION_VARIABLE
            // entries afterwards.
            BeanInfo info = Introspector.getBeanInfo(currentAction.getClass());
			
//			 Adds current Action to superstate
			superState.setCurrentAction(currentAction);
            
            //Log starting of the action
            log.info(JobMessages.executeAction(currentAction));
            
			FlowContext lastContext = context;
			doActionDataMapping(currentAction, lastAction, context, lastContext);
			assigned.setExecuteTrigger(false);

			FlowEvaluator currentActionsFlowEvaluator = 
                new FlowEvaluator(currentAction, log);
			// Signal paths are evaluated before the action runs. If a raised signal already
			// selects a flow, the action body is skipped and only its exit is audited.
			Set nextActions = currentActionsFlowEvaluator.findSignalPaths(
					calculateSignals(), signalCountMap, superState,
					signalOperations, flowChart.getId());

            boolean isErrorFlow = false;
            
            // Once the loop reaches an action that is not a business process trigger, a trigger
            // recorded by an earlier pass is cleared.
            if (joinResult != null && currentAction != null && !(currentAction instanceof BusinessProcessTrigger)) {
                joinResult.setBpt(null);
            }

            try {

				/**
				 * If the set is not empty then auditing of signal event will
				 * be done after setting the runtime details
				 */
				if (nextActions.isEmpty()) {
                    currentTime = System.currentTimeMillis();
					boolean auditEndLate = false;
                    // If an action is both start and end of run, end of run is audited before
                    // start of run. This clears the start-of-run marker so the start can be
                    // recorded again for this pass. Otherwise end of run is audited after the
                    // action executes.
                    if (currentAction.isStartOfRun() && currentAction.isEndOfRun()) {
                        auditEndOfRun(currentAction, currentTime);
                    } else {
                        auditEndLate = true;
                    }

                    //Start of Run Audit
                    auditStartOfRun(currentAction);
                    
                    if (currentAction instanceof Trigger) {
                        runHistory.enterTriggerCrossed(currentAction.getName(), currentTime);
                    } else {
                        runHistory.enterAndStartActionCrossed(currentAction.getName(), currentTime);
                    }
                    
					executeAction(currentAction,
							currentActionsFlowEvaluator, info);
					
                    if (currentAction instanceof Trigger) {
                        runHistory.startTriggerCrossed(currentAction.getName(), currentTime);
                    }
                    
                    // A synchronous sub flow chart exits run history only after its child finishes
                    // (PARENTING_FINISHED). On the first pass it is merely launched.
                    if ((!(currentAction instanceof SubFlowChartActionImpl)) ||
                        (!((SubFlowChartActionImpl) currentAction).isSynchronous())) {
                        runHistory.exitActionOrTriggerCrossed(currentAction.getName(),
                                System.currentTimeMillis(), true);
                    } else {
                        if (assigned.getState().equalsIgnoreCase(SubState.PARENTING_FINISHED.toString())) {
                            runHistory.exitActionOrTriggerCrossed(currentAction.getName(), 
                                    System.currentTimeMillis(), true);
                        }
                    }


					if(auditEndLate) {
						auditEndOfRun(currentAction, System.currentTimeMillis());
					}
					setRunTimes();
					/*
					 * pausing FlowChart if <Action> tag is called with
					 * synchronous attribute
					 */

					if ((currentAction instanceof SubFlowChartAction)
							&& (((SubFlowChartAction) currentAction)
									.isSynchronous())) {

						// On the first pass of a synchronous sub flow chart, the parent commits
						// and stops here until the child completes. On the resumed pass, the state
						// is flipped to WAITING. stateFlipped then stops isTransactionBoundry and
						// quit from treating the action as a parenting barrier again.
						if (!assigned.getState().equalsIgnoreCase(
										SubState.PARENTING_FINISHED.toString())) {

							superState.doCommit(flowChart, nextAction,
									waitForJoin, currentAction, context,
									superState, false, runHistory);
							setRunTimes();
							break;
						} else {
							assigned
									.setState(SubState.WAITING
											.toString());
                            stateFlipped = true;
						}
					}
					// If action is running on agent
					if (isProcessActionRunningWithAgents(currentAction)) {
						ProcessAction processAction = (ProcessAction) currentAction;

						// if action is running as --synchronous--
						if (!processAction.getAsynchronous()) {
							// For a synchronous agent action, the first pass commits and hands the
							// work to the agent, then returns. The executor is run again with
							// AGENT_FINISHED once the agent reports back, and only then continues
							// to the next action.
							if (!assigned
									.getState()
									.equalsIgnoreCase(
											SubState.AGENT_FINISHED
													.toString())) {
								// called the first time when the query is
								// sent to
								// an
								// agent for its processing. In case the
								// query is not assigned right away
								// then executed again to add the
								// _assignedwork assigned to the agent_ in the
								// threadPool.

								superState.doCommit(flowChart, nextAction,
										waitForJoin, currentAction, context,
										superState, false, runHistory);
								setRunTimes();
								processPendingAgentWork();
								return null;
							} else {
								assigned.setState(SubState.WAITING
										.toString());
							}
						} else {
							// When executed for asynchronous query,
							if (pendingAgentWork != null) {
								// An asynchronous agent action whose work found no free agent
								// commits and stops. If the work was assigned, execution carries
								// on without waiting.
								if (!pendingAgentWork.isAssigned()) {
									superState.doCommit(flowChart,
											nextAction, waitForJoin,
											currentAction, context, superState,
											false, runHistory);
									setRunTimes();
									return null;//if agent work cannot be assigned, stop here
								}
							}
						}
					}
                    
                    
					// An interrupted context discards the whole transaction, including the action
					// just run. The interrupt shutdown policy is set so the loop and execute()
					// stop.
					if (context.isInterrupted()) {
						master.getConnectionPool().getConnection(
								master.getSystemLogger(), true).close(); //reset connection state after the exception
						ut.rollback();
						log.fine(JobMessages.interrupted());
						this.shutdown.setInterruptPolicy(master, assigned);
						return null;
					}
					nextActions = currentActionsFlowEvaluator.findNextAction(//runs flow evaluation code
							master, superState, this.flowChart, assigned,
							context, shutdown, updateTimeout, 
							calculateSignals(), signalCountMap, signalOperations, log, aLogger);
				} else {
					auditExitingActionOrTriggerEvent(flowChart
							.getNameWithGroup(), currentAction, engineName,
							null, currentActionsFlowEvaluator);
				}
            } catch (NotTriggeredException e) {
                AuditTrailUtils.auditExitingJobTriggerWithoutFiring(aLogger,
                        flowChart.getNameWithGroup(), currentAction.getName(),
                        AuditTrailUtils.getDisplayName(currentAction.getClass(), true),
                        context, master.getTransactionId(), master.getEngineName(), 
                        runHistory.getActionHistoryPk());
                AuditTrailUtils.auditStoppingExecutionFlow(aLogger, flowChart.getNameWithGroup(),
                        currentAction.getName(), AuditTrailUtils.getDisplayName(currentAction.getClass(), true), 
                        context, master.getTransactionId(), master.getEngineName(), currentAction.getName(), SubState.WAITING);
                shutdown.setTriggerShutdownPolicy(master, assigned, context, (TriggerDev) currentAction, updateTimeout);
                // The dummy TRUE flow back to the same action keeps nextActions non-empty for the
                // dispatcher. The trigger shutdown policy set just before makes the loop quit at
                // the next boundary.
                nextActions.add(new FlowImpl(currentAction, currentAction, new ConditionImpl("TRUE"))); //here just to avoid null pointer exceptions
                
            } catch (Throwable t) {
				Util.printOutOfMemoryError(t);
                setRunTimes();
                if (currentAction instanceof Trigger) {
                    runHistory.startTriggerCrossed(currentActionName, currentTime);
                }
                // currentActionName is used rather than currentAction because executeAction sets
                // it first thing, before anything that can throw.
                runHistory.exitActionOrTriggerCrossed(currentActionName,
                        System.currentTimeMillis(), false);
                Flow errorFlow = currentActionsFlowEvaluator.findErrorFlow(//This catches Action exceptions
						context, t, currentAction.getName());
                log.log(Level.WARNING, 
                        ErrorMessages.makeActionThrewException(
                                flowChart.getName(), currentAction.getName()),
                        t, flowChart.getName(), null);
				auditActionOrTriggerError(master, this.flowChart,
						flowChart.getNameWithGroup(), currentAction, t);

				// If there is no error flow then runFlowChart() exception specific transaction cleanup code
				// in execute()
				if (errorFlow == null) {
                    throw t;                        
				}
                                
				// With an error-with-rollback flow, the work of this transaction is undone through
				// the super state and a fresh transaction is begun. The error flow therefore runs
				// on clean state, and the error result set on the context must be looked up again.
				if (errorFlow.getCondition().isErrorWithRollback()) {
					master
							.getConnectionPool()
							.getConnection(log, true)
							.close(); //reset connection state after the exception
					

					this.superState.rollBack(context, this.flowChart
							.getNameWithGroup());
					ut.begin();
					addTransactionListenersToFlowChartAndActionVariables();
				}
				// The error flow is looked up again after a possible rollback, so it reflects the
				// context as it stands after rollback.
				errorFlow = currentActionsFlowEvaluator.findErrorFlow(context,
						t, currentAction.getName());
				isErrorFlow = true;
				// This flag makes the next executed action remove ERROR_RESULT from the context,
				// so the error result is visible only to the action reached by the error flow.
				wasPreviousFlowAnErrorFlow = true;
				nextActions.add(errorFlow);
			}

			nextAction = null;
			// More than one resulting flow means a split. doCommit is told so, to persist each
			// branch.
			boolean isSplit = nextActions.size() > 1;
			superState.doFlowWork(flowChart, flowChart.getId(), context,
					currentAction, nextActions, transactionBreakCommandQueue,
					signalOperations);
			
			ExecutionDispatcher dispatcher = new ExecutionDispatcher(flowChart, 
					currentAction, context, lastContext, 
					nextActions, assigned, master, superState, log);
			
			ExecutionResult result = dispatcher.execute();

			nextAction = result.getNextAction();

			doFlowDataMapping(result.getCurrentFlow(), nextAction,
					currentAction, context, lastContext);

			PropertyDescriptor[] prop = info.getPropertyDescriptors();

			// Values substituted for this run are written back through the bean setters, so the
			// action keeps its original property values rather than the substituted ones. The map
			// is then removed so it is not applied twice.
			Map substitutionMap = (Map) currentAction.getVariableManager()
					.get("SUBSTITUTION_VARIABLE");
			
			if (substitutionMap != null) {
				for (Iterator keySetIter = substitutionMap.keySet().iterator();
                        keySetIter.hasNext();) {
					String propertyName = (String) keySetIter.next();

					// Skip claimer if in BPT
					if (currentAction instanceof BusinessProcessTrigger
							&& propertyName.equalsIgnoreCase("claimer")) {
						continue;
					}

					for (int i = 0; i < prop.length; i++) {
						if (prop[i].getName().equals(propertyName)) {
							Method writeMethod = prop[i].getWriteMethod();
                            if (writeMethod != null)
                                writeMethod.invoke(currentAction, 
								        substitutionMap.get(propertyName));
							break;
						}
					}
				}
				currentAction.getVariableManager()
						.remove("SUBSTITUTION_VARIABLE");
			}

            // This check runs at most once per class load, the first time flow reaches a business
            // process trigger, because branchState is static.
            if (branchState.equals("branch") && (nextAction instanceof BusinessProcessTrigger)) {
                bpLicenseCheck();
            	branchState = "unbranch";
            }

            context = result.getFlowContext();
			waitForJoin = result.isWaitingForJoin();
			superState = result.getSuperState();
			if (result.isChangeShutDownPolicyToLatePolicy()) {
				shutdown.setLateShutdwonPolicy(master, assigned);
			}
			// A reminder goes out only when the trigger ran normally, not by expedite, and the job
			// is not TRIGGERING. sendAction is the action this pass started with, so the most
			// recent business process trigger sends the reminder.
			if (isTransactionBoundry(currentAction, nextAction, waitForJoin, isErrorFlow)) {
				if (!expedited && !assigned.getState().equals(SubState.TRIGGERING.toString())) {
                    sendReminderForBpt(sendAction); //we use sendAction here so the last bpt fires
                    //a reminder rather than the one back at the beginning.
                }

				superState.doCommit(flowChart, nextAction, waitForJoin,
						currentAction, context, superState, isSplit, runHistory);
				setRunTimes();
			}

			processPendingAgentWork();
		}

        if (joinResult != null && nextAction != null) {
            if (nextAction instanceof BusinessProcessTrigger) {
                // we check that have the right to execute next BPT and if we do,
                // we return the nextBPT.
                
                boolean isUserAParticipant = false;
                BusinessProcessTriggerImpl bpt = (BusinessProcessTriggerImpl) nextAction;
                String username = joinResult.getUsername();
                String claimer = bpt.getClaimer();
                
                // The next business process trigger is handed back to the joining user only if it
                // is unclaimed or claimed by that user. It must also not be open to several
                // participants without a claimer, and not be assigned solely to someone else. At
                // least one of the user's roles or name must be a participant, and the user must
                // not have confirmed already.
                if ((claimer == null) || claimer.equals(username)) {
                    Set rolesAndUsername = joinResult.getUserRoles();
                    // The user's name is added to their roles, so one contains() check covers a
                    // participant listed either by role or by name.
                    rolesAndUsername.add(username);
                    List participants = bpt.getParticipants();
                    
                    if (
                            (claimer == null && participants.size() > 1) 
                        ||
                            (participants.size() == 1 && !rolesAndUsername.contains(participants.get(0))) 
                    ) {
                        // if there's more then one and no claimer then he should not be able to complete it
                        // or if participants is only one and its not him or one of his roles, then also this user should not be able to complete.
                        joinResult.setBpt(null);
                        return null;
                    }
                    
                    for (Iterator it = rolesAndUsername.iterator(); it.hasNext();) {
                        if (participants.contains(it.next())) {
                            isUserAParticipant = true;
                            break;
                        }
                    }
                    
                    if (isUserAParticipant && !waitForJoin) {
                        // only after we're right to do so, we can return the bpt.
                        List confirmedSoFar = bpt.getConfirmedParticipants();
                        if (!confirmedSoFar.contains(username)) {
                            joinResult.setBpt(bpt);
                            return bpt;
                        }
                    }
                    return null;
                }
            } else {
                joinResult.setBpt(null);
            }
        }

        return null;
    }

	private final void setRunTimes() {
        // Run averages stay at -1 until run history returns a result.
        if (runHistory.getRunAverageResult() != null) {
            startRunTime = runHistory.getRunAverageResult().getStartTime();
		    endRunTime = runHistory.getRunAverageResult().getEndTime();
            averageRunTime = runHistory.getRunAverageResult().getAverageRuntime();
		    averageWaitTime = runHistory.getRunAverageResult().getAverageWaitTime();	
        }
	}

	/**
	 * The agent work after it is assigned a free agent, is stored temporarily in 
	 * a thread pool, now it is assigned to the agent.
	 * 
	 * @throws EngineException
	 * @throws RemoteException
	 */
	private final void processPendingAgentWork() throws EngineException,
			RemoteException {
		if ((pendingAgentWork != null)
				&& (pendingAgentWork.isAssigned())) {
			AgentAdministratorImpl agentAdmin = (AgentAdministratorImpl) master
					.getEngine().getAgentAdministrator();
			agentAdmin.executeWork(pendingAgentWork, assigned.getReadyPk(),
					assigned.getFlowChartPk());
		}
	}

	/**
	 * Executes the current action.
	 * 
	 * @param currentAction
	 * @param evaluator
	 * @param info
	 * @throws Throwable
	 */
	private final void executeAction(ActionDev currentAction,
			FlowEvaluator evaluator, BeanInfo info) throws Throwable {

		boolean runForAsynchronousProcessActionOnAgent = false;
		
        currentActionName = currentAction.getName();//Used in case of error contexts

		// This is reset on every action, so processPendingAgentWork acts only on work created for
		// the current action.
		pendingAgentWork = null;

		// Sets to store the FCSs which are executing on the EngineController
		Set flowContextStatuses = this.flowChart.getFlowContextStatuses();

		FlowContextStatusImpl thisFlowContextStatus = null;

		// Set the FlowContextStatus for this FlowContext
		for (Iterator iterator = flowContextStatuses.iterator(); iterator
				.hasNext();) {
			FlowContextStatusImpl flowContextStatus = (FlowContextStatusImpl) iterator
					.next();

			// When no status matches this context's id, a new one is built below. Its counts are
			// fixed at 1 and it is not added to the flow chart's status set.
			if (flowContextStatus.getId() == this.context.getId()) {
				flowContextStatus.setName(currentAction.getName());
				flowContextStatus.setSuperState(this.superState.toString());
				flowContextStatus.setState(SubState.FIRING.toString());

				thisFlowContextStatus = flowContextStatus;
			}
		}

        if (thisFlowContextStatus == null) {
            thisFlowContextStatus = new FlowContextStatusImpl(
                    currentAction.toString(), 1, 1, this.superState.toString(),
                    SubState.FIRING.toString(), this.context.getId(), null);
        }

		updateCurrentFlowChartInfo(thisFlowContextStatus, flowChart);

		boolean isProcessActionRunningWithAgentsEnabled = isProcessActionRunningWithAgents(currentAction);

		context.setActionName(currentAction.getName());
		context.setActionDisplayName(AuditTrailUtils.getDisplayName(
                currentAction.getClass(), (currentAction instanceof Trigger)));
		//A hack; but the lesser of two evils        
		context.setFlowEvaluator(this);

        
        Object resultValue = null;
		Thread timeoutThread = null;
		
        try {
			// The expedite flag on the assignment is consumed here, so only the first trigger run
			// after an expedite request is expedited. Expedited triggers get no timeout thread and
			// no regular entry audit.
			if ((currentAction instanceof TriggerDev) && (assigned.isExpedite())) {
				expedited = true;
				context.setExpedited(true);
				
                assigned.setExpedite(false);
                TriggerDev currentTrigger = (TriggerDev) currentAction;
                
                log.info(JobMessages.expedite(currentTrigger));
                
                AuditTrailUtils.auditEnteringJobTrigger(aLogger, flowChart
						.getNameWithGroup(), currentAction.getName(),
						AuditTrailUtils.getDisplayName(currentAction.getClass()
                                , true), context, master.getTransactionId(),
						engineName, runHistory.getActionHistoryPk());
				runOncePreScript(currentTrigger, context);


                //we need to do substitutions for the expedites too.
                listPropertiesAndSubstituteIfPossible(info, currentAction);
                resultValue = currentTrigger.expedite(context);
			} else {
				context.setExpedited(false);
				Timestamp timeout = ((ActionImpl) currentAction).calculateTimeout();

				// The timeout thread raises the timeout signal after the remaining time. A timeout
				// already in the past fires at once, since a non-positive wait is not slept. The
				// thread is interrupted in the finally block once the action returns.
				if (timeout != null) {
					timeoutThread = new TimeoutThread(this, currentAction
							.getName(), timeout.getTime()
							- System.currentTimeMillis(), currentAction
							.getClass(), currentAction instanceof Trigger);
				}

                auditEnteringActionOrTriggerEvent(flowChart.getNameWithGroup()
						, currentAction, engineName);
				
                if ((currentAction instanceof SubFlowChartActionImpl)
						&& (!assigned.getState().equalsIgnoreCase(
								SubState.PARENTING_FINISHED.toString()))) {
					
                    SubFlowChartActionImpl subFlowChartAction = (SubFlowChartActionImpl) currentAction;
					FlowChartImpl subFlowChart = (FlowChartImpl) subFlowChartAction
							.getSubFlowChart();

					// The child job name is parent namespace, the action's unique name and the
					// context id, joined by '$'. For example, "/grp/job$sub$42" for context 42.
					// The name therefore differs per context that runs the action.
					String subFlowChartName = new StringBuffer()                    
						.append(flowChart.getNameWithGroup())
						.append("$")
						.append(subFlowChartAction.getUniqueName(flowChart
								.getActions())).append("$").append(
								context.getId()).toString();

					subFlowChart.setRunAsUser(flowChart.getRunAsUser());
					subFlowChart.setRunAsUserSource(flowChart
							.getRunAsUserSource());

					// A synchronous child puts the parent in PARENTING and records one call-stack
					// row per child ready record, so the child's completion can resume the parent.
					// An asynchronous child just gets a new flow context and runs independently.
					if (subFlowChartAction.isSynchronous()) {
						long subFlowChartPk = master.getNextPk();

						master.getStore().updateReadyTableState(
								context.getDatabaseConnection(false),
								assigned.getReadyPk(),
								SubState.PARENTING.toString(),
								master.getFlowChartLogger());
						
						AuditTrailUtils.auditStoppingExecutionFlow(aLogger, flowChart
								.getNameWithGroup(), currentAction.getName(),
								AuditTrailUtils.getDisplayName(currentAction
								.getClass(), false), context, master
								.getTransactionId(), master.getEngineName(), currentAction.getName(), SubState.PARENTING);
                        
						Set subFlowChartReadyPks = master.getStore()
								.addJob(context.getDatabaseConnection(false),
										subFlowChart, subFlowChartPk,
										subFlowChartName, context,
										master.getFlowChartLogger());

						boolean isPrimary = true;
						// With several ready records, every call-stack row is inserted as
						// non-primary, including the first.
						if (subFlowChartReadyPks.size() > 1) {
							//Going on the assumption that addJob creates
							//primary record first
							isPrimary = false;
						}

						for (Iterator iterator = subFlowChartReadyPks
								.iterator(); iterator.hasNext();) {
							Long subFlowChartReadyPk = (Long) iterator.next();
							master.getStore().getTableValidator().CALLSTACK_TABLE.insert(
									context.getDatabaseConnection(false),
									master.getNextPk(), 
									assigned.getReadyPk(),
									subFlowChartReadyPk, 
									isPrimary,
									master.getFlowChartLogger());
						}
						this.shutdown.setNestedShutdwonPolicy(master, assigned);
					} else {
						FlowContext newFlowContext = master
								.getStore()
								.makeNewFlowContextFrom(
										context.getDatabaseConnection(false),
										subFlowChart, context.getId(), context,
										master.getFlowChartLogger());

						master.getStore().addJob(
								context.getDatabaseConnection(false),
								subFlowChart, master.getNextPk(),
								subFlowChartName, newFlowContext,
								master.getFlowChartLogger());

					}

				}
				
                // The prescript is substituted on its own first, because it runs before the
                // general property substitution below.
                substitutePrescript(info, currentAction);

				runOncePreScript(currentAction, context);

				listPropertiesAndSubstituteIfPossible(info, currentAction);

				/*
				 * If action is running on agent then the agent work will be
				 * assigned to the free agent, or the work will be stored in a
				 * thread pool.
				 */
				if (isProcessActionRunningWithAgentsEnabled) {
					if (!assigned.getState().toString().equals(
							SubState.AGENT_FINISHED.toString())) {
						AgentAdministratorImpl agentAdmin = (AgentAdministratorImpl) master
								.getEngine().getAgentAdministrator();
						pendingAgentWork = agentAdmin
								.assignWorkToAnAgent(
										(ProcessAction) currentAction, context);

						// Unassigned work puts the job in WAITING_FOR_FREE_AGENT with the nested
						// shutdown policy, so this thread stops until an agent is free.
						if (pendingAgentWork.isAssigned()) {

							if (pendingAgentWork.getProcessAction()
									.getAsynchronous()) {
								resultValue = null;
								runForAsynchronousProcessActionOnAgent = true;

							} // end of if action on running on an agent with the
							// attribute asynchronous as true
							else {
								/**
								 * If the work is assigned &
								 * getAsynchronous=false, then the agent
								 * Administrator will add the agentResult when
								 * the work is done in agentadministratorimpl
								 */

								master
										.getStore()
										.updateReadyTableState(
												context
														.getDatabaseConnection(false),
												assigned.getReadyPk(),
												SubState.WAITING_FOR_AGENT_TO_FINISH
														.toString(),
												master.getFlowChartLogger());
								AuditTrailUtils.auditStoppingExecutionFlow(aLogger,
                                        flowChart.getNameWithGroup(), currentAction.getName(),
                                        AuditTrailUtils.getDisplayName(
                                                currentAction.getClass(), false), 
                                        context, master.getTransactionId(), 
                                        master.getEngineName(), currentAction.getName(), 
                                        SubState.WAITING_FOR_AGENT_TO_FINISH);
                                
								this.shutdown
										.setNestedShutdwonPolicy(master, assigned);

								new AgentResultListener(pendingAgentWork,
										master);

							}

						} else {
							master
									.getStore()
									.updateReadyTableState(
											context
													.getDatabaseConnection(false),
											assigned.getReadyPk(),
											SubState.WAITING_FOR_FREE_AGENT
													.toString(),
											master.getFlowChartLogger());
							AuditTrailUtils.auditStoppingExecutionFlow(aLogger,
                                    flowChart.getNameWithGroup(), currentAction.getName(),
                                    AuditTrailUtils.getDisplayName(
                                            currentAction.getClass(), false), 
                                    context, master.getTransactionId(),
                                    master.getEngineName(), currentAction.getName(), 
                                    SubState.WAITING_FOR_FREE_AGENT);
							this.shutdown
									.setNestedShutdwonPolicy(master, assigned);
						} // end of else for
						// isWorkAssignedToAgent

					} // end of if assigned state != agent finished
					else {

						master.getStore().updateReadyTableState(
								context.getDatabaseConnection(false),
								assigned.getReadyPk(),
								SubState.FIRING.toString(),
								master.getSystemLogger());

						// On the pass after the agent finishes, the agent's result is turned into
						// a ProcessActionResult on the context and removed, so a later pass does
						// not apply it again.
						Agent_Result agentResult = (Agent_Result) context
								.get("AGENT_RESULT");

						if (agentResult != null) {
							ProcessAction.ProcessActionResult paResult = new ProcessAction.ProcessActionResult();
							paResult.result = agentResult.result;
							paResult.stdout = agentResult.stdout;
							paResult.stderr = agentResult.stderr;

							context.setResult(paResult);

							context.remove("AGENT_RESULT");
							String paResultDetails = ((ProcessActionImpl) currentAction)
									.getDetails(paResult);
							((ProcessActionImpl) currentAction)
									.auditForAgent(context, paResultDetails);
						}
					}

				} else {
					/*
					 * Executes the action, or skips it if it is marked for skip
					 */
					if (!((ActionImpl) currentAction).isMarkedForSkip())
						resultValue = currentAction.execute(context);
					else {
						((ActionImpl) currentAction).setMarkedForSkip(false);
						master.getStore().updateSkipFlag(
								context.getDatabaseConnection(false),
								currentAction.getId(), 1);
					}

				}

				this.updateTimeout = true;
				if (this.wasPreviousFlowAnErrorFlow) {
					context.remove("ERROR_RESULT");
					this.wasPreviousFlowAnErrorFlow = false;
				}
			}
		}finally {
			if (timeoutThread != null) {
				timeoutThread.interrupt();
			}
		}

		//Saves the result to the flow context
		if (!isProcessActionRunningWithAgentsEnabled
				|| !assigned.getState().toString().equals(
						SubState.AGENT_FINISHED.toString())) {

			if (resultValue instanceof PersistentVariableListener) {
				((PersistentVariableListener) resultValue).createdVariable();
			}

			context.setResult(resultValue);
		}

		if (isProcessActionRunningWithAgentsEnabled
				&& (isAgentWaiting()) && runForAsynchronousProcessActionOnAgent) {

            //nothing
		}

		//Fires the audit trail event
		if (!(currentAction instanceof SubFlowChartAction)
				|| !((SubFlowChartAction) currentAction).isSynchronous()
				|| assigned.getState().equalsIgnoreCase(
						SubState.PARENTING_FINISHED.toString())) {

			if (isProcessActionRunningWithAgentsEnabled
					&& isAgentWaiting()) {
				if (runForAsynchronousProcessActionOnAgent) {
					auditExitingActionOrTriggerEvent(flowChart
                            .getNameWithGroup(), currentAction, engineName, 
                            resultValue, evaluator);
				}
			} else {
				auditExitingActionOrTriggerEvent(flowChart.getNameWithGroup(),
						currentAction, engineName, resultValue, evaluator);
			}
		}
	}

    private final void substitutePrescript(BeanInfo info, 
            ActionDev currentAction) {
        SubstitutionManager manager = new SubstitutionManager(master
                .getEngine(), flowChart, currentAction, context);

        PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            PropertyDescriptor prop = descriptors[i];
            if (prop.getName().equalsIgnoreCase("prescript")) {
                try {
                    manager.substitute(prop);
                } catch (IllegalSubstitutionType illegalSubstitutionType) {
                    log.info(ErrorMessages.makeUnableToSubstituteVariableMessage(
                            prop.getName(), currentAction.getName(), 
                            illegalSubstitutionType.getMessage()));
                } catch (Exception e) {
                    log.info(ErrorMessages.makeUnableToSubstituteVariableMessage(
                            prop.getName(), currentAction.getName(), e
                                    .getMessage()));
                }
            }
        }
    }

    /**
	 * @param info,
	 *            the Bean info about the currentAction. This function will
	 *            list the properties of the currentAction with Setter and
	 *            Getter methods and if variables are found that will replace
	 *            the variable it either by a flowChart or engine scope
	 *            variable.
	 * @param currentAction,
	 *            the currentAction being executed.
	 */
	private final void listPropertiesAndSubstituteIfPossible(BeanInfo info,
			ActionDev currentAction) {
		SubstitutionManager manager = new SubstitutionManager(master
				.getEngine(), flowChart, currentAction, context);

		PropertyDescriptor[] prop = info.getPropertyDescriptors();
		for (int i = 0; i < prop.length; i++) {
			try {
				manager.substitute(prop[i]);
			} catch (IllegalSubstitutionType illegalSubstitutionType) {
				log.info(ErrorMessages.makeUnableToSubstituteVariableMessage(
						prop[i].getName(), currentAction.getName(),
						illegalSubstitutionType.getMessage()));

			} catch (Exception e) {
				log.info(ErrorMessages.makeUnableToSubstituteVariableMessage(
						prop[i].getName(), currentAction.getName(), e
								.getMessage()));
			}
		}
	}

    /**
     * Records and audits the start of a run, once per run.
     * @param currentAction
     */

    private final void auditStartOfRun(Action currentAction) {
        if(master.getConfiguration().getRunHistoryEnabled() && 
                !master.getEngine().isAuditTrailDisabled()) {
            //check to see if the start of run has occurred for this job
            //yet.  If we have already done the start of run we don't set
            //it again.

            Object hasStartOfRunOccurred = flowChart.getVariableManager()
                    .get("has_start_of_run_occurred_for_internal_flux_use_only");
            // The start-of-run marker lives in the flow chart variables, so a run starts only once
            // until end of run removes it. The start action counts as start of run only when no
            // action is flagged as start of run.
            if(hasStartOfRunOccurred == null && (currentAction.isStartOfRun() ||
                    (!doesFlowChartHaveAStartOfRun && currentAction.isStartAction()))) {
                flowChart.getVariableManager().put("has_start_of_run_occurred_for_internal_flux_use_only", Boolean.TRUE);
                runHistory.startOfRunCrossed(currentTime);

                if(runHistory.getRunAverageResult() != null && 
                        runHistory.getRunAverageResult().isDoAudit()) {
                    AuditTrailUtils.auditStartOfRun(aLogger, flowChart
                            .getNameWithGroup(), currentTime, currentAction.getName(), AuditTrailUtils
                            .getDisplayName(currentAction.getClass(), currentAction instanceof Trigger), 
                            context, master.getTransactionId(), engineName, runHistory.getFlowChartRunPk());
                }
            }
        }
    }

    //Run history end of run collection.
    private final void auditEndOfRun(Action currentAction, long time) {
        if(master.getConfiguration().getRunHistoryEnabled()) {
            //This is flagged by prescripts.
            Object hasPrescriptRun = currentAction.getVariableManager().get("has_run_prescript_for_internal_flux_use_only");
            // End of run is skipped while the action's prescript marker is still set. It is
            // recorded only once the postscript has cleared the marker.
            if(currentAction.isEndOfRun() && hasPrescriptRun == null) {
                flowChart.getVariableManager().remove("has_start_of_run_occurred_for_internal_flux_use_only");
                runHistory.endOfRunCrossed(time);

                if (runHistory.getRunAverageResult() != null && runHistory.getRunAverageResult().isDoAudit()) {
                    AuditTrailUtils.auditEndOfRun(aLogger, flowChart
                            .getNameWithGroup(), currentTime, currentAction.getName(),
                            AuditTrailUtils.getDisplayName(currentAction.getClass(),
                                    currentAction instanceof Trigger), context, 
                            master.getTransactionId(), engineName, runHistory.getFlowChartRunPk());
                }
            }
        }
    }

	/**
	 * Updates the information in the flowChart record.
	 * 
	 * @param thisFlowContextStatus
	 * @param flowChart
	 */
	private final synchronized void updateCurrentFlowChartInfo(
			FlowContextStatusImpl thisFlowContextStatus, FlowChartImpl flowChart) {

		executingFlowChartInfo = new FlowChartInfo();

		executingFlowChartInfo.setLastUpdated(System.currentTimeMillis());
		executingFlowChartInfo.setFlowChart(flowChart);
		executingFlowChartInfo.setRegularUnsecureFlowChartName(flowChart
				.getName());

		FlowContextInfo flowContextInfo = new FlowContextInfo();

		flowContextInfo.setFlowContextId(new Long(thisFlowContextStatus.getId()));

		flowContextInfo.setFlowContextStatus(thisFlowContextStatus);
		flowContextInfo.setLastUpdated(System.currentTimeMillis());

		executingFlowChartInfo.addFlowContextInfoById(new Long(
						thisFlowContextStatus.getId()), flowContextInfo);

	}

	/**
	 * Returns an object holding the information about the current flowChart.
	 * 
	 * @return object holding the information about the current flowChart
	 */
	public synchronized FlowChartInfo getExecutingFlowChartInfo() {

		return executingFlowChartInfo;

	}

	/**
	 * Checks if the agentPool is set for an action. If set then the work is
	 * assigned to an agent.
	 * 
	 * @param currentAction
	 * @return boolean isWorkAssignedToAgent
	 * @throws EngineException
	 */
	private final boolean isProcessActionRunningWithAgents(
			Action currentAction) throws EngineException {
		// An agent pool on a process action with agents disabled in the engine is an error, not a
		// fallback to local execution.
		if (currentAction instanceof ProcessAction) {
			if (!StringUtil
					.isNullOrEmpty(((ProcessAction) currentAction)
							.getAgentPool())) {

				if (master.getEngine().getAgentAdministratorInternally() != null) {
					return true;
				}

				throw new EngineException(ErrorMessages
						.makeAgentsDisabledErrorMessage());
			}
		}

		return false;
	}

	private final boolean isAgentWaiting() {
		return ((assigned.getState().toString()
				.equals(SubState.WAITING_FOR_AGENT_TO_FINISH.toString()))
				|| (assigned.getState().toString()
						.equals(SubState.WAITING_FOR_FREE_AGENT.toString())) || (assigned
				.getState().toString()
				.equals(SubState.WAITING.toString())));

	}

	/**
	 * Executes any code in the action prescript. The prescript is run once per
	 * flow context, which is recorded in that actions localVariableManager under the
	 * variable "has_run_prescript_for_internal_flux_use_only"
	 * 
	 * @param action
	 *            The action being run
	 * @param fc
	 *            The flow context
	 * @throws Exception
	 */
	private final void runOncePreScript(Action action, FlowContext fc)
			throws Exception {
        Object hasRunPrescriptVar = action.getVariableManager().get(
				"has_run_prescript_for_internal_flux_use_only");
		boolean hasRunPrescript = false;
		List flowContextIds = new ArrayList();
		// The marker is either Boolean TRUE or a list of flow context ids that already ran the
		// prescript. A Boolean marker is replaced by a fresh list below.
		if (hasRunPrescriptVar != null) {
			if (hasRunPrescriptVar instanceof Boolean) {
				hasRunPrescript = true;
			} else if (hasRunPrescriptVar instanceof List) {
				//infinite loop protection. Checks to see if we have already
				//run the script on this flow context. Prevents infinite loops
				flowContextIds = (List) hasRunPrescriptVar;
				if (flowContextIds.contains(new Long(fc.getId()))) {
					hasRunPrescript = true;
				} else {
					hasRunPrescript = false;
				}
			}
		}
		if (hasRunPrescript == false) {
			// sends start information to audit trail log
            ((FlowContextImpl) fc).sendToAuditTrail(getDetailsAsXml(action, fc), false);
            setRunTimes();
            if (action.getPrescript() != null) {
                runScript(master, this.flowChart, action.getPrescriptLanguage(),
                        action.getPrescript(), fc, action);
            }
		}
		// The id is appended even when the prescript already ran, so the list may hold the same id
		// more than once. runPostScript removes the whole marker.
		flowContextIds.add(new Long(fc.getId()));
		action.getVariableManager().put("has_run_prescript_for_internal_flux_use_only", flowContextIds);
	}

	public Assigned getAssigned() {
		return assigned;
	}

	private final String getDetailsAsXml(Action action, FlowContext flowContext) {
		try {
			boolean enabled = RuntimeConfigurationNodeImpl
					.findInternalLoggerDebugEnabled(flowChart.getName(),
							master.getConfiguration().getRuntimeConfiguration());
            GetDetailsAsXml getDetailsAsXml = new GetDetailsAsXml(action, flowChart
					.getVariableManager(), flowContext, enabled);
			return getDetailsAsXml.getDetailsXmlAsString();
		} catch (ParserConfigurationException e) {
			// When parsing setup fails, an empty detail string is sent to the audit trail and
			// execution goes on.
			return "";
		}
	}

	/**
	 * Clears the "has_run_prescript_for_internal_flux_use_only" variable of the
	 * action and executes any code in the action postscript.
	 * 
	 * @param master
	 *            The master the script is run in
	 * @param flowChart
	 *            The flowChart being run in, used to get the flow chart
	 *            variable manager
	 * @param action
	 *            The action being run
	 * @param fc
	 *            The FlowContext for this action
	 */
	public static void runPostScript(Master master, FlowChart flowChart,
			Action action, FlowContext fc) throws EngineException {
		VariableManager variableManager = action.getVariableManager();
		String runPrescript = "has_run_prescript_for_internal_flux_use_only";
		variableManager.remove(runPrescript);
		if (action.getPostscript() != null) {
			runScript(master, flowChart, action.getPostscriptLanguage(), action
					.getPostscript(), fc, action);
		}
	}

	/**
	 * Runs the intended script at the given time (PRESCRIPT/POSTSCRIPT) Sets
	 * the known variables, flowChart, vm, action, flowContext so the script knows
	 * them
	 * 
	 * @param master
	 *            The master the script is being run in
	 * @param flowChart
	 *            The flow chart the script is being run on
	 * @param language
	 *            The script language
	 * @param script
	 *            The script to be run
	 * @param flowContext
	 *            The flowContext that the script was run on
	 * @param action
	 *            The action being run
	 */
	private static final void runScript(Master master, FlowChart flowChart,
			String language, String script, Object flowContext, Object action)
			throws EngineException {
		try {
			if (language == null)
				language = "beanshell"; // default to beanshell
			// Beanshell scripts get flux.* imported, so scripts can use engine types unqualified.
			// A null language means beanshell.
			if (language.equalsIgnoreCase("beanshell")) {
				script = new StringBuffer("import flux.*;\n")
				.append(script)
				.toString();
			}

			String scriptingClass = (String) master.getConfiguration().getScriptingLanguages().get(language);

			// ScriptExecutor is loaded and called by reflection, so this class has no compile-time
			// link to the scripting engines.
			Class scriptExecutor = ClassForName.forName("prisato.core.ScriptExecutor");
			Constructor c = scriptExecutor.getConstructor(
					stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
					stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
			Method executeMethod = scriptExecutor.getMethod("execute",
                    stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
			Method makeObjectAvailableMethod = scriptExecutor.getMethod(
					"makeObjectAvailableToScriptingEngine",
					stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
                    objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object")),
                    classClass != null ? classClass : (classClass = loadClass("java.lang.Class")));

			Object obj = c.newInstance(language, scriptingClass);

			//Exposes the known variables to the script
			makeObjectAvailableMethod.invoke(obj, FLOW_CHART_NAME_IN_SCRIPTS,
					flowChart, flowChart.getClass());

			VariableManager variableManager = flowChart.getVariableManager();

			//		we have to expose the vm. 
			makeObjectAvailableMethod.invoke(obj, FLOW_CHART_VM_NAME_IN_SCRIPTS,
									 variableManager, variableManager.getClass());

			makeObjectAvailableMethod.invoke(obj,
					FLOW_CONTEXT_NAME_IN_SCRIPTS, flowContext,
					flowContext.getClass());

			makeObjectAvailableMethod.invoke(obj, ACTION_NAME_IN_SCRIPTS,
					action, action.getClass());

			executeMethod.invoke(obj, script);
		} catch (Exception e) {
			throw new EngineException(e);
		}
	}

	/**
	 * Audits the error that occurred from an action or trigger.
	 * 
	 * @param currentAction
	 * @param t
	 * @throws EngineException
	 */
	private final void auditActionOrTriggerError(Master master,
			FlowChart flowChart, String namespace, ActionDev currentAction,
			Throwable t) throws EngineException {

		if (master.getEngine().isAuditTrailDisabled())
			return;

		// The postscript runs even for a failed action, which also clears its prescript marker.
		runPostScript(master, flowChart, currentAction, context);

		boolean isTrigger = currentAction instanceof Trigger;

		if (isTrigger) {
			AuditTrailUtils.auditExitingJobTriggerWithError(aLogger, namespace,
					currentAction.getName(), AuditTrailUtils
							.getDisplayName(currentAction.getClass(),
									isTrigger), context, master
							.getTransactionId(), engineName, t,
                            runHistory.getActionHistoryPk());
		} else {
			AuditTrailUtils.auditExitingJobActionWithError(aLogger, namespace,
					currentAction.getName(), AuditTrailUtils
							.getDisplayName(currentAction.getClass(),
									isTrigger), context, master
							.getTransactionId(), engineName, t,
                            runHistory.getActionHistoryPk());
		}
	}

	/**
	 * Decides if the action will commit the FlowChart to the database if the
	 * commitOnError property is true an error flow will be followed in the
	 * FlowChart.
	 * 
	 * @param currentAction
	 *            The current action executing
	 * @param nextAction
	 *            The next action in the algorithm
	 * @param waitForJoin
	 *            If the FlowChart is waiting for a joinPoint
	 * @param isErrorFlow
	 *            If the action is exited via an error Flow
	 * @return True if must commit, false otherwise.
	 */
	private final boolean isTransactionBoundry(Action currentAction,
			Action nextAction, boolean waitForJoin, boolean isErrorFlow)
			throws EngineException {
		// Synchronised on the master, because the agent check may call into the shared engine. The
		// order of checks matters: error flows and joins always commit, and a null current action
		// never does.
		synchronized (this.master) {
			if (isErrorFlow) {
				return true;
			} else if (waitForJoin) {
				return true;
			} else if (currentAction != null && nextAction == null) {
				log.finest(JobMessages.transactionBreakNullActions());
				return true;
			} else if (currentAction == null) {
				return false;
			} else if (nextAction instanceof Trigger) {
				return true;
			} else if (nextAction.isTransactionBreak()) {
				log.finest(JobMessages.transactionBreak());
				return true;
			} else if (nextAction.isJoinPoint()
					|| currentAction.isJoinPoint()) {
				return true;
			} else if ((currentAction instanceof SubFlowChartAction)
					&& (((SubFlowChartAction) currentAction).isSynchronous())
					&& (!stateFlipped)) {
				return true;
			} // in case if work is assigned to an agent
			else if ((isProcessActionRunningWithAgents(currentAction))
					&& (!assigned.getState().equalsIgnoreCase(
							SubState.AGENT_FINISHED.toString()))) {
				return true;

			} else {
				return false;
			}
		}
	}

	/**
	 * Does the mapping of the data from the last context
	 * through the data mapping variable section to the current context
	 * for the action.
	 * 
	 * @param currentAction - the currently executing action
	 * @param lastAction - the previously executed action
	 * @param currentContext
	 * @param lastContext
	 * 
	 * @throws EngineException
	 */
	private final void doActionDataMapping(ActionDev currentAction,
			ActionDev lastAction, FlowContext currentContext,
			FlowContext lastContext) throws EngineException {
		RuntimeConfigurationNode runtimeConfiguration = master.getConfiguration().getRuntimeConfiguration();
		((ActionImpl) currentAction).doDataMapping(lastAction, currentAction,
				lastContext,
                currentContext, flowChart, runtimeConfiguration, this.log);
	}

	/**
	 * Does the data mapping for the flow.  This is an engine specific construct
	 * only available to the engine. 
	 * @param currentFlow
	 * @param currentAction
	 * @param lastAction
	 * @param currentContext
	 * @param lastContext
	 * @throws EngineException
	 */
	private final void doFlowDataMapping(FlowImpl currentFlow,
			ActionDev currentAction, ActionDev lastAction,
			FlowContext currentContext, FlowContext lastContext)
			throws EngineException {
		RuntimeConfigurationNode runtimeConfiguration = master
				.getConfiguration().getRuntimeConfiguration();
		if (currentFlow != null) {
            currentFlow.doDataMapping(lastAction, currentAction, lastContext, currentContext, 
                    flowChart, runtimeConfiguration, log);
        }

	}

	/*
	 * Audits the exiting of an action, or trigger, if an action or trigger
	 * contains the attribute RemoteAuditEnabled as True, then currentActions
	 * specific TriggerDetails/ActionDetails is to be stored in the
	 * audittraildetail field of the audittrail table.
	 * 
	 */
	private final void auditExitingActionOrTriggerEvent(String namespace,
			Action action, String engineName, Object resultValue,
			FlowEvaluator evaluator) throws EngineException {

		runPostScript(master, flowChart, action, context);

		String auditTrailDetails = ((ActionImpl) action)
				.getAuditTrailDetails();

		if (auditTrailDetails == null) {
			sendAuditTrailEvent(action, evaluator, namespace, engineName,
					resultValue);
		} else {
			sendAuditTrailEvent(action, evaluator, namespace, engineName,
					auditTrailDetails);
		}
	}

	private final void sendAuditTrailEvent(Action action, FlowEvaluator evaluator,
			String namespace, String engineName, Object resultValue)
			throws EngineException {
		if (master.getEngine().isAuditTrailDisabled())
			return;

		Set raisedSignals = calculateSignals();
		boolean isTrigger = action instanceof Trigger;

		if (evaluator.isTimeout(raisedSignals)) {
			AuditTrailUtils.auditExitingJobActionOnTimeoutEvent(aLogger,
					namespace, action.getName(), AuditTrailUtils
							.getDisplayName(action.getClass(), isTrigger),
					context, master.getTransactionId(), engineName,
                    raisedSignals, runHistory.getActionHistoryPk());
		} else if (evaluator.isAnySignalRaised(raisedSignals)) {
			AuditTrailUtils.auditExitingJobActionOnSignalEvent(aLogger,
					namespace, action.getName(), AuditTrailUtils
							.getDisplayName(action.getClass(), isTrigger),
					context, master.getTransactionId(), engineName,
                    raisedSignals, runHistory.getActionHistoryPk());
		} else if (isTrigger) {
			AuditTrailUtils.auditExitingJobTrigger(aLogger, namespace, action
					.getName(), AuditTrailUtils.getDisplayName(action
					.getClass(), isTrigger), context, master
					.getTransactionId(), engineName, resultValue, runHistory.getActionHistoryPk());
		} else {
			AuditTrailUtils.auditExitingJobAction(aLogger, namespace, action
					.getName(), AuditTrailUtils.getDisplayName(action
					.getClass(), isTrigger), context, master
					.getTransactionId(), engineName, resultValue, runHistory.getActionHistoryPk());
		}
	}

	private final void auditEnteringActionOrTriggerEvent(String namespace,
			Action action, String engineName) {

		if (master.getEngine().isAuditTrailDisabled())
			return;

		boolean isTrigger = (action instanceof Trigger);

		if (isTrigger) {
			AuditTrailUtils.auditEnteringJobTrigger(aLogger, namespace, action
					.getName(), AuditTrailUtils.getDisplayName(action
					.getClass(), isTrigger), context, master
					.getTransactionId(), engineName, runHistory.getActionHistoryPk());
		} else {
			AuditTrailUtils.auditEnteringJobAction(aLogger, namespace, action
					.getName(), AuditTrailUtils.getDisplayName(action
					.getClass(), isTrigger), context, master
					.getTransactionId(), engineName, runHistory.getActionHistoryPk());
		}
	}

	public SortedSet calculateSignals() throws EngineException {

		SortedSet allSignals = new CaseInsensitiveSet();

		allSignals
				.addAll(master.getStore().signal.findRaisedSignals(flowChart.getId(), log));

		for (Iterator it = signalOperations.iterator(); it.hasNext();) {
			AbstractSuperState.SignalOperation operation = (AbstractSuperState.SignalOperation) it
					.next();
			operation.updateSignalSet(allSignals);
		}

		return allSignals;
	}

	/**
	 * This is the kill switch for the execution of this Job, uses technics to
	 * automatically catch the barriers and exit execution.
	 * 
	 * @param current
	 * @param next
	 * @param waitForJoin
	 * @return boolean If we are to quit execution.
	 */
	private final boolean quit(ActionDev current, ActionDev next,
			boolean waitForJoin) throws EngineException {
		// The loop only stops at a transaction boundary. The reasons are a shutdown policy, a
		// thread interrupt (which sets the engine-stop policy) or a synchronous sub flow chart
		// waiting on its child.
		if (isTransactionBoundry(current, next, waitForJoin, false)) {

			if (this.shutdown.getShutdownPolicy() != null) {
				log.finer(JobMessages.quit());
				return true;
			} else if (Thread.currentThread().isInterrupted()) {
				if (this.shutdown.getShutdownPolicy() == null) {
					this.shutdown.setEngineStopShutdownPolicy(master, assigned);
				}

				log.finer(JobMessages.quit());
                return true;
			} else if ((current instanceof SubFlowChartAction)
					&& (((SubFlowChartAction) current).isSynchronous())
					&& (!stateFlipped)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Finds the initial action.
	 * 
	 * @param actionPk
	 * @return ActionDev
	 */
	private final ActionDev findFirstAction(long actionPk)
			throws EngineException {
		ActionDev foundAction;
		log.finer(JobMessages.findInitialAction());
		for (Iterator iterator = flowChart.getActions().iterator(); iterator
				.hasNext();) {
			// An initial action id not found in the flow chart fails the run through execute()'s
			// error path.
			if ((foundAction = (ActionDev) iterator.next()).getId() == actionPk) {
				log.info(JobMessages.initialAction(foundAction.getName()));
				return foundAction;
			}
		}
		throw new EngineException(ErrorMessages.makeActionNotInFlowChartError(
				actionPk, flowChart.getName()));
	}

	public FlowChartElement getFlowChartElement() throws Exception {
		CachedFileTransferMonitor cachedFileTransferMonitor = master
				.getFileTransferMonitor();

       return new FlowChartElementImpl(this.assigned.getFlowChartName(),
                this.context.getId(), this.assigned.getEffectivePriority(),
                this.assigned.getPriority(),
                SuperState.getInstance(this.superState.toString()),
                SubState.FIRING, 
                currentActionName == null 
                        ? findFirstAction(assigned.getInitialActionPk()).getName()
                        : currentActionName,
                null, 1,
                startRunTime, 
                averageRunTime, 
                averageWaitTime,
                flowChart.getDeadline(),
                flowChart.getDeadlineStatus(), false,
                cachedFileTransferMonitor == null ? 
                        null : 
                        cachedFileTransferMonitor.getFileTransferInfoFromCache(new Long(this.assigned.getReadyPk())),
                this.context.getStatus());
	}

	/**
	 * Stops collecting run history.
	 */
	public void stopHistory() {
        runHistory.cleanUp();
	}

    private final void bpLicenseCheck() {
    	if(branchState!=null) {
	        try {
	            Class clazz = ClassForName.forName("prisato.util.LicenseChecker");
	            Field field = clazz.getDeclaredField("a");
	            field.set(null, Boolean.TRUE);
	            field = clazz.getDeclaredField("one");
	            Object object = field.get(clazz);
	    		Method m = clazz.getMethod("a");
	    		m.invoke(object);
	    		
	            field = clazz.getDeclaredField("two");
	            object = field.get(clazz);
	            if(object!=null) {
	        		m = clazz.getMethod("a");
	        		m.invoke(object);	            	
	            }
	        } catch(Exception e) {
	        	try {
	        		Class util = Class.forName("prisato.Util");
	        		Method utilMethod = util.getMethod("printToStandartError", 
                            stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
	        		);
	        		utilMethod.invoke(null, "Your Flux license has expired. Please contact support@vendor.example for an updated license key. 4501");
	        		Class system = Class.forName("java.lang.System");
	                Object[] args = new Object[0];
	                Class[] argClass = new Class[0];
					Method m = system.getMethod("getSecurityManager", argClass);
	   				Object manager = m.invoke(null, args);
            
	                args = new Object[1];
	                args[0] = new Integer(0);
	                argClass = new Class[1];
	                argClass[0] = int.class;
	    			if(manager!=null) {
	    				m = manager.getClass().getMethod("checkExit", argClass);
	    				m.invoke(manager, args);
	    			}    			
					m = system.getMethod("exit", argClass);
					m.invoke(null, args);
	        	} catch(Exception e1) {
	        		try {
	        			Method dispose = master.getClass().getMethod("dispose", boolean.class);
	        			dispose.invoke(master, Boolean.FALSE);
	        		} catch(Exception e2) {
	        			//do nothing, too late now anyway.
	        		}
	        	}   
	        }
    	}
    }
    
    private final void license() {
    	if(licenseCheckPending!=null) {
	        try {
	            Class clazz = ClassForName.forName("prisato.util.LicenseChecker");
	            Class[] types=new Class[]{masterClass != null ? masterClass : (masterClass = loadClass("prisato.Master")) };
	            Constructor construct = clazz.getConstructor(types);
	            Object arg[]=new Object[]{master};
	    		construct.newInstance(arg);
	    		licenseCheckPending=null;
	        } catch(Exception e) {
	        	try {
	        		Class util = Class.forName("prisato.Util");
	        		Method utilMethod = util.getMethod("printToStandartError", 
                            stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
	        		);
	        		utilMethod.invoke(null, "Your Flux license has expired. Please contact support@vendor.example for an updated license key. 4502");
	        		Class system = Class.forName("java.lang.System");
	                Object[] args = new Object[0];
	                Class[] argClass = new Class[0];
					Method m = system.getMethod("getSecurityManager", argClass);
	   				Object manager = m.invoke(null, args);
            
	                args = new Object[1];
	                args[0] = new Integer(0);
	                argClass = new Class[1];
	                argClass[0] = int.class;
	    			if(manager!=null) {
	    				m = manager.getClass().getMethod("checkExit", argClass);
	    				m.invoke(manager, args);
	    			}    			
					m = system.getMethod("exit", argClass);
					m.invoke(null, args);
	        	} catch(Exception e1) {
	        		try {
	        			Method dispose = master.getClass().getMethod("dispose", boolean.class);
	        			dispose.invoke(master, Boolean.FALSE);
	        		} catch(Exception e2) {
	        			//do nothing, too late now anyway.
	        		}
	        	}   
	        }
    	}
    }
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
	 * Constructor for the FlowChartExecutor
	 * 
	 * @param master
	 *            The master
	 * @param flowChart
	 *            The FlowChart
	 * @param context
	 *            The FlowContext
	 * @param assigned
	 *            The dynamic record of the Thread
	 * @param superState
	 *            The super state the FlowChart starts in
	 */
	FlowChartExecutor(Master master, FlowChart flowChart,
			FlowContextImpl context, Assigned assigned, AbstractSuperState superState)
			throws SQLException {

		this.master = master;
		this.context = context;
		this.assigned = assigned;
		this.flowChart = (FlowChartImpl) flowChart;
		this.aLogger = master.getAuditTrailLogger();
		this.log = master.getFlowChartLogger();
		this.engineName = master.getEngineName();
	
        this.superState = superState;
        this.shutdown = this.superState.getShutdown();
        
        this.superState.setResumeActionPk(assigned.getResumeActionPk());
        this.superState.setResumeFlowContext(assigned.getResumeFlowContext());
        
		// The executor owns this user transaction. Its listener runs queued commands and signal
		// operations on commit and discards them on rollback.
		this.ut = master.getTransactionManager().getUserTransaction(log, true);
		ut.addListener(new TransactionBreakCommands());
		context.setCommandQueue(transactionBreakCommandQueue);
		this.signalCountMap = ((FlowChartImpl)flowChart).countSignals();

        // With run history disabled, a null object is used, so calls on runHistory never need a
        // null check.
        if(master.getConfiguration().getRunHistoryEnabled()) {
            runHistory = new RunHistoryMessageThread(master, ((FlowChartImpl)flowChart).getNameWithGroup(), log);
        } else {
            runHistory = new RunHistoryNullObject();
        }
	}

	
	/**
	 * This class waits for the timeout occur and notifies master about this
	 * timeout.
	 */
	private static class TimeoutThread extends Thread {

		private final String actionName;

		private final long waitTime;

		private final Class actionClass;

		private final boolean isTrigger;
		private final FlowChartExecutor outer;

		public void run() {
			try {
				// A timeout in the past fires at once, without sleeping.
				if (waitTime > 0) {
					Thread.sleep(waitTime);
				}

                // The timeout signal is only queued. It is written to the store when the
                // transaction commits.
                outer.signalOperations.add(new AbstractSuperState.RaiseSignal(
                        outer.master, outer.flowChart.getName(), outer.flowChart
                        .getId(), ActionImpl.makeTimeoutSignal(actionName)));

				AuditTrailUtils.auditJobActionTimeoutEvent(
                        outer.aLogger, outer.flowChart.getNameWithGroup(),
						actionName, AuditTrailUtils.getDisplayName(actionClass,
								isTrigger), outer.context, outer.master
								.getTransactionId(), outer.engineName,
								waitTime);

			} catch (InterruptedException e) {
				// Do nothing
			}
		}

		public TimeoutThread(FlowChartExecutor executor, 
                String actionName, long waitTime, Class actionClass,
				boolean isTrigger) {
            outer = executor;
			this.actionName = actionName;
			this.waitTime = waitTime;
			this.actionClass = actionClass;
			this.isTrigger = isTrigger;

			// The thread starts from its constructor, so creating it arms the timeout.
			start();
		}
	}

	/**
	 * Runs any ConnectionListener classes, set from that connection pool. This
	 * listener class is here because it requires information from the
	 * FlowChartExecuter to complete its job.
	 */
	public class TransactionBreakCommands implements ConnectionListener {

		/**
		 * Runs any TransactionBreakCommands while we are committing, at this
		 * point we can be assured that we are going to commit this run.
		 * 
		 * @param conn
		 *            The connection that was committing.
		 * @param master
		 *            the engine this is running in.
		 * @throws SQLException
		 */
		public void isCommitting(Connection conn, Master master)
				throws SQLException {
			try {
				fire(conn, transactionBreakCommandQueue);
				fire(conn, signalOperations);
			} catch (EngineException e) {
				throw new NestedSQLException(e);
			} finally {
				// Both queues are cleared even if a command fails, so a failed commit never
				// replays them.
				signalOperations.clear();
				transactionBreakCommandQueue.clear();
			}

		}

		/**
		 * Fires any events that were in a list
		 * 
		 * @param conn
		 * @param commandList
		 * @throws SQLException
		 * @throws EngineException
		 */
		private final void fire(Connection conn, List commandList)
				throws SQLException, EngineException {

			Iterator it = commandList.iterator();
			while (it.hasNext()) {
				TransactionBreakCommand transactionCommand = (TransactionBreakCommand) it
						.next();
				transactionCommand.execute(conn);
			}

		}

		/**
		 * Resets any Tasks, and Variables if the transaction is rolled back.
		 * 
		 * @param master
		 *            The master we are running in
		 * @throws SQLException
		 */
		public void isRollingBack(Master master) throws SQLException {
			signalOperations.clear();
			transactionBreakCommandQueue.clear();
		}
	}
}
