/*
 * Writes a flow chart into the SQL store by adding insert statements to a caller's DatabaseScript,
 * using fresh keys taken from the store. addJob and addTemplate build an action-to-pk map first;
 * variables, the flow chart row, flows and action rows are then stored against those pks. addJob
 * also clones the chart, adds a ready-table row and flow context for each start action, and caches
 * the prepared clone. addErrorJob stores renamed copies of an error handler's actions under an
 * existing flow chart pk. A flow row needs the pks of both its source and target action, so the
 * map must exist before insertFlows runs.
 */
package prisato.store.sql;

import flux.Action;
import flux.DelayTrigger;
import flux.EngineException;
import flux.Flow;
import flux.FlowChart;
import flux.FlowContext;
import flux.SubState;
import flux.SuperState;
import flux.TimerTrigger;
import flux.VariableManager;
import flux.bpm.BusinessProcess;
import flux.file.FileActionException;
import flux.logging.Logger;

import prisato.ActionImpl;
import prisato.DelayTriggerImpl;
import prisato.FlowChartImpl;
import prisato.FlowImpl;
import prisato.FlowchartToNamespace;
import prisato.TimerTriggerImpl;
import prisato.Util;
import prisato.core.superstate.ErrorSuperState;
import prisato.dev.ActionDev;
import prisato.enginecommands.CommandUtil;
import prisato.logging.messages.AddMessages;
import prisato.runtimedatamap.AbstractRuntimeDataMapImpl;
import prisato.store.sql.persist.VariableInserter;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the insertion of FlowChart objects into the Flux store.
 */
public class SqlFlowChartInserter
{
    /**
     * Supplies every pk, the database info, the table validator, the signal helper and the master
     * used by the inserts below.
     */
    private SqlStore store;
    /**
     * Built in the constructor from the same store; writes checkpoint publisher data for flow
     * charts and flows.
     */
    private CheckpointStore cpStore;

    /**
     * Add the provided action (represented by actionPk) to the store
     * so that it appears in the ready queue.
     */
  public long addActionToReadyTable( Connection con, DatabaseScript script, FlowChart flowChart,
                                     String flowChartName,
                                     long flowContextPk,
                                     long actionPk,
                                     String superState,
                                     String state,
                                     Number resumeActionPk,
                                     FlowContext resumeFlowContext ,
                                     Date fireTime,
                                     Timestamp timeOut,
                                     int priority,
                                     boolean source,
                                     Logger log ) throws SQLException
  {
    // Parameters are bound by position through the counter i, so the order of the setX calls below
    // must match the column order of the READY_TABLE insert SQL; adding or dropping one call
    // shifts every later column.
    Statement statement =
     new Statement( store.getDatabaseInfo(),
                    store.getTableValidator().READY_TABLE.makeInsertIntoTableSql( store ) );
    script.add(statement);
    // A fresh pk for the new row, which is also the method's result.
    long readyTablePk = store.getNextPk();
    int i = 1;
    statement.setLong( i++, readyTablePk );
    // The namespace column is derived from the flow chart name, and the raw name goes into the
    // next column.
    statement.setString( i++, FlowchartToNamespace.convert( flowChartName ) );
    statement.setString( i++, flowChartName );
    statement.setLong( i++, actionPk );
    //is_leaf
    statement.setBoolean( i++, false );
    //flow_context_pk
    statement.setLong( i++, flowContextPk );
    // These four columns get fixed values whatever the arguments: zero, a null BIGINT, false and
    // another null BIGINT.
    statement.setLong(i++,0);
    statement.setObject( i++, null, Types.BIGINT );
    statement.setBoolean( i++, false );
    statement.setObject( i++, null, Types.BIGINT );

    // A null super state is stored as NORMAL.
    if ( superState == null )
    {
      superState = SuperState.NORMAL.toString();
    }

    statement.setString( i++, superState );

    // A null state defaults to WAITING.
    if ( state == null )
    {
      state = SubState.WAITING.toString();
    }

    // A paused flow chart overrides any state passed in; for example, addJob passes WAITING, but a
    // paused chart's row is stored as PAUSED.
    if ( flowChart.isPaused() )
    {
      state = SubState.PAUSED.toString();
    }

    statement.setString( i++, state );

    // resumeActionPk may be null, and setPossibleNullLong binds it for this database.
    DatabaseUtils.setPossibleNullLong( store.getDatabaseInfo(),
                                       statement, i++, resumeActionPk );

    // Without a resume flow context the column is null; otherwise it holds that context's id.
    if ( resumeFlowContext == null )
    {
      statement.setObject( i++, null, Types.BIGINT );
    }
    else
    {
      statement.setLong( i++, resumeFlowContext.getId() );
    }

    statement.setObject( i++, null, Types.BIGINT );  // num_retries
    // fireTime must not be null, because getTime is called on it directly; it is stored as epoch
    // milliseconds.
    statement.setLong( i++, fireTime.getTime() );
    // timeOut may be null. getTimeout returns null for actions that are neither timer nor delay
    // triggers.
    statement.setTimestamp( i++, timeOut );

    // The same priority is bound into two consecutive columns.
    statement.setInt( i++, priority );
    statement.setInt( i++, priority );

    // The current time in milliseconds is recorded for the new row.
    statement.setLong( i++, System.currentTimeMillis() );
    statement.setBoolean( i++, source );
    statement.setObject( i++, null, Types.BIGINT );
    // The statement has only been added to the script here. The returned pk identifies the row it
    // will insert.
    return readyTablePk;
  }


  /**
   * Adds the actions of a cloned error handler flow chart to the store and
   * returns the pk of its start action.
   */
  public long addErrorJob( Connection con, DatabaseScript script,
                             FlowChart flowChart,
                             FlowChart errorHandler,
                             FlowContext flowContext,
                             Logger log )
      throws SQLException, EngineException, FileActionException
  {
          // Verification runs before anything is cloned or added to the script.
          errorHandler.verify();

    // Clone the error handler flow chart.
    FlowChart clonedErrorHandler = null;
    // Renaming and id assignment below work on the clone, so the caller's error handler chart
    // keeps its own names and ids.
    try
    {
      clonedErrorHandler = (FlowChart) errorHandler.clone();
    }
    catch ( CloneNotSupportedException e )
    {
      // Cloning is not expected to fail.
    }

    long flowContextId = flowContext.getId();

    Iterator iterator = clonedErrorHandler.getActions().iterator();
    // Each cloned action is renamed from the flow context id and its own name. The stored action
    // names therefore carry the context the handler runs for.
    while (iterator .hasNext())
    {
      ActionImpl action = ( ActionImpl ) iterator.next();
      String newName =
          ErrorSuperState.makeErrorActionName( flowContextId, action.getName() );
      action.setNameWithoutErrorCheck( newName );
    }

    // Pks are assigned after renaming, so the stored rows carry the new names; the map drives
    // variables, flows and actions alike.
    Map actionPks = buildActionMap( clonedErrorHandler );
    log.fine( AddMessages.storeVariables( "action" ));
    storeActionVariables( con, script, actionPks, log );

    // Error handler actions are stored under the parent flow chart's pk; no flow chart row, ready
    // row or flow context row is written here.
    long flowChartPk  = ((FlowChartImpl)flowChart).getId();

    log.fine( AddMessages.insertFlow() );
    insertFlows( con, script, clonedErrorHandler, actionPks, log );
    log.fine( AddMessages.insertAction() );
    insertAction( con, script, flowChartPk, actionPks, log );
    Action actionToUse = null;

    // Find start action so it can be added to ready table.
    Iterator iterator1 = clonedErrorHandler.getActions().iterator();
    // The first start action in iteration order is chosen; its pk is returned for the caller to
    // place in the ready table.
    while ( iterator1.hasNext() )
    {
      Action action = (Action)iterator1.next();
      if ( action.isStartAction() )
      {
        actionToUse = action;
        break;
      }
    }

    return (Long)actionPks.get( actionToUse );
  }

  /**
   * Add the provided flow chart to the store and prepare it to run
   * on the server.
   * @return Set of Long objects indicating pks of items added to ready table.
   */
  public Set addJob( Connection con, 
                     DatabaseScript script,
                     FlowChart flowChart,
		     long flowChartPk,
                     String flowChartName, int priority,
                     FlowContext existingFlowContext,
                     Logger log )
  throws SQLException, EngineException
  {
    // Cloning keeps the name, seal, id and priority changes below, and the id assignment in
    // buildActionMap, off the caller's chart; a clone failure becomes an EngineException.
    try
    {
      flowChart = (FlowChart)flowChart.clone();
    }
    catch ( CloneNotSupportedException ce )
    {
      throw new EngineException( ce );
    }

    // The seal is a fresh pk. It is written into the flow chart row and later set on the cached
    // clone.
    long seal = store.getNextPk();
    Util.updateSubFlowChartNames(flowChart, flowChartName, true);

    Set retVal = new HashSet();
    long readyTablePk = 0;
    List flowContextPks = new ArrayList();

    // Every action gets its pk before any row that refers to actions is built.
    Map actionPks = buildActionMap( flowChart );
    log.fine( AddMessages.storeVariables( "flow chart" ) );
    storeFlowChartVariables( con, script, flowChart, flowChartPk, log );

    log.fine( AddMessages.insertFlowChartTable() );

    insertFlowChartTable( con, script, flowChart, flowChartPk, flowChartName,
                          seal, false );
    
    store.insertBusinessProcessData( script, flowChart, flowChartPk );

    // Tracks reuse of the existing context. With an existing context 7 and two start actions, the
    // first uses 7 and the second gets a new context made from 7. Without an existing context,
    // each start action gets a fresh pk.
    boolean existingFlowContextPkUsedAlready = false;

    log.fine( AddMessages.insertReadyTable() );
    Iterator it = flowChart.getActions().iterator();
    while ( it.hasNext() )
    {
      ActionDev actionDev = ( ActionDev ) it.next();
      if ( actionDev.isStartAction() )
      {
        long flowContextPk;
        if ( existingFlowContext == null )
        {
          flowContextPk = store.getNextPk();
        }
        else if ( existingFlowContextPkUsedAlready )
        {
                        FlowContext newFlowContext =
                                store.makeNewFlowContextFrom(con,
                                        flowChart,
                                        existingFlowContext.getId(),
                                        existingFlowContext, log );
          flowContextPk = newFlowContext.getId();
        }
        else
        {
          flowContextPk = existingFlowContext.getId();
          existingFlowContextPkUsedAlready = true;
        }


        // Each start action becomes a NORMAL, WAITING ready row with no resume data. Fire time and
        // timeout depend on the trigger type, and source is true only when the chart has a
        // priority.
        readyTablePk =
         addActionToReadyTable( con, script, flowChart, flowChartName, flowContextPk,
                                ((Long) actionPks.get( actionDev )).longValue(),
                                SuperState.NORMAL.toString(),
                                SubState.WAITING.toString(), null,
                                null, getFireTime( actionDev ),
                                getTimeout( actionDev ), priority,
                                getSource( flowChart ),
                                log );

        retVal.add( new Long(readyTablePk) );

        // Only freshly allocated context pks are kept for insertion; reused and copied contexts
        // get no row here.
        if ( existingFlowContext == null )
        {
          flowContextPks.add( new Long(flowContextPk) );
        }
      }
    }

    // Action variables, flows and action rows follow the ready rows and all use the same pk map.
    log.fine( AddMessages.storeVariables( "action" ) );
    storeActionVariables( con, script, actionPks, log );
    log.fine( AddMessages.insertFlow() );
    insertFlows( con, script, flowChart, actionPks, log );
    log.fine( AddMessages.insertAction() );
    insertAction( con, script, flowChartPk, actionPks, log );

    // Flow context rows are written only when the job was not given an existing context.
    if ( existingFlowContext == null )
    {
      log.fine( AddMessages.insertFlowContext() );
      Iterator iterator = flowContextPks.iterator();
      while (iterator .hasNext())
      {
        Long flowContextPk = ( Long ) iterator.next();
                insertFlowContext( script, flowContextPk.longValue() );
      }
    }    

    ((FlowChartImpl)flowChart).
            setNameWithoutCheckingForDollarSign(CommandUtil.removeGroupName(store.getMaster(),con,flowChartName));
    ((FlowChartImpl)flowChart).setSeal( seal );
    ((FlowChartImpl)flowChart).setId( flowChartPk );

    // The cached clone carries the name without its group, the seal, the pk and the priority.
    flowChart.setPriority(new Integer(priority));
    store.setFlowChartToCache( con, flowChart, log );
    
    return retVal;
  }

  /**
   * Stores a chart as a template (isTemplate true). It writes variables, the flow chart row, flows
   * and actions, but no ready rows, flow contexts or cache entry. The chart passed in is not
   * cloned, so its actions receive the new pks as their ids.
   */
  public void addTemplate( Connection con,
                           DatabaseScript script,
                           FlowChart flowChart,
                           long flowChartPk,
                           String flowChartName, int priority,
                           Logger log )
    throws SQLException, EngineException
  {
    long seal = store.getNextPk();

    Map actionPks = buildActionMap( flowChart );
    log.fine( AddMessages.storeVariables( "flow chart template" ) );

    storeFlowChartVariables( con, script, flowChart, flowChartPk, log );

    log.fine( AddMessages.insertFlowChartTable() );
    insertFlowChartTable( con, script, flowChart, flowChartPk, flowChartName,
                          seal, true );
    log.fine( AddMessages.storeVariables( "action" ) );
    storeActionVariables( con, script, actionPks, log );
    log.fine( AddMessages.insertFlow() );
    insertFlows( con, script, flowChart, actionPks, log );
    log.fine( AddMessages.insertAction() );
    insertAction( con, script, flowChartPk, actionPks, log );

    // A business process row is added only for BusinessProcess charts and is stamped with the
    // current time.
    if ( flowChart instanceof BusinessProcess )
    {
      log.fine( AddMessages.insertBusinessProcess() );
      insertBusinessProcess( script, flowChartPk, (BusinessProcess) flowChart,
                             new Timestamp( System.currentTimeMillis() ) );
    }

  }

    /**
     * Adds one flow context row where only the pk parameter is bound.
     */
    public void insertFlowContext(DatabaseScript script, long flowContextPk)
    {
        Statement statement =
               new Statement(store.getDatabaseInfo(),
                             store.getTableValidator().FLOW_CONTEXT_TABLE.
                             makeInsertIntoTableSql());
        script.add(statement);
        statement.setLong(1, flowContextPk);

    }
  /**
   * Adds one business process row whose pk comes from the master's getNextPk rather than the
   * store's.
   */
  public void insertBusinessProcess( DatabaseScript script, long flowChartPk, BusinessProcess bp,
                                     Timestamp ts ) throws SQLException
  {
    Statement statement = new Statement( store.getDatabaseInfo(),
                                         store.getTableValidator().BP_TABLE.
                                         makeInsertIntoTableSql() );
    script.add(statement);
    statement.setLong( 1, store.getMaster().getNextPk() );
    statement.setLong( 2, flowChartPk );
    statement.setString( 3, bp.getTemplateName() );
    statement.setTimestamp( 4, ts );
  }

  /**
   * Each action receives a fresh pk, set as its id and mapped from the action object. Later loops
   * over the map follow HashMap order, not the chart's action order.
   */
  private final Map buildActionMap( FlowChart flowChart ) throws SQLException
  {
    Map actionToPk = new HashMap();

    Iterator it = flowChart.getActions().iterator();
    while ( it.hasNext() )
    {
      Action action = ( Action ) it.next();
      long nextPk = store.getNextPk();
      ((ActionImpl)action).setId( nextPk );
      actionToPk.put( action, new Long( nextPk ) );
    }

    return actionToPk;
  }

  /**
   * Only timer and delay triggers have a timeout; other actions get null.
   */
  private final Timestamp getTimeout( ActionDev actionDev )
  {
    if ( actionDev instanceof TimerTrigger ||
         actionDev instanceof DelayTrigger )
    {
      return ((ActionImpl)actionDev).calculateTimeout();
    }

    return null;
  }

  /**
   * A timer trigger is initialised and its next polling date is used. A delay trigger is
   * initialised from the current time first. Other actions, or any exception thrown during this,
   * fall back to the current time.
   */
  private final Date getFireTime( ActionDev actionDev )
  {
    try
    {
      if ( actionDev instanceof TimerTriggerImpl )
      {
        TimerTriggerImpl tt = ( TimerTriggerImpl ) actionDev;
        tt.init();
        return tt.getNextPollingDate();
      }
      else if ( actionDev instanceof DelayTriggerImpl )
      {
        DelayTriggerImpl tt = ( DelayTriggerImpl ) actionDev;
        tt.init( System.currentTimeMillis() );
        return tt.getNextPollingDate();
      }
    }
    catch ( Exception e )
    {
      // Fall back to firing immediately.
    }

    return new Date();
  }

    /**
     * For each mapped action: its action table entry, its runtime data map rows keyed by action
     * pk, and its signals to monitor.
     */
    private final void insertAction( Connection con, DatabaseScript script, long flowChartPk, Map actionPks,
                                   Logger log )
    throws SQLException
  {
    Iterator it = actionPks.entrySet().iterator();
    while ( it.hasNext() )
    {
      Map.Entry entry = ( Map.Entry ) it.next();
      Action action = ( Action ) entry.getKey();
      Long actionPk = ( Long ) entry.getValue();
      log.finer( AddMessages.insertAction( action.getName() ) );

      store.addActionTableEntry( con, actionPk, action, flowChartPk );

      insertRuntimeDataMap( script, actionPk, null, action.getRuntimeDataMap() );
      
      store.signal
       .insertSignalsToMonitor( script, actionPk, action.getSignalsToMonitor() );
    }
  }

  /**
   * Binds the chart's row by fixed positions 1 to 7, plus 8 to 12 when deadlines are enabled, then
   * adds its final checkpoint data.
   */
  private final void insertFlowChartTable( Connection con,
                                DatabaseScript script,  FlowChart flowChart,
                                 long flowChartPk,
                                           String flowChartName, long seal,
					   boolean isTemplate )
    throws SQLException, EngineException
  {
    TableValidator tv = store.getTableValidator();

    Statement statement =
     new Statement( store.getDatabaseInfo(),
                    tv.FLOW_CHART_TABLE.makeInsertIntoTableSql(),
                    java.sql.Statement.RETURN_GENERATED_KEYS );

    script.add(statement);
    statement.setLong( 1, flowChartPk );
    statement.setString( 2, flowChartName );
    statement.setLong( 3, seal );

    statement.setString( 4, flowChart.getRunAsUser() );

    statement.setString( 5, flowChart.getListenerClasspath() );
    statement.setBoolean( 6, (( FlowChartImpl ) flowChart).getRunAsUserSource( ));
    statement.setBoolean( 7, isTemplate );

    // Deadline columns 8 to 12 are bound only when flow chart deadlines are enabled in the
    // master's configuration.
    if ( store.getMaster().getConfiguration().getFlowChartDeadlinesEnabled() )
    {
      java.sql.Timestamp deadlineDate = null;
      java.sql.Timestamp deadlineWindow = null;

      // A missing deadline date or window date stays null and is bound through
      // setPossibleNullTimestamp.
      if ( ( ( FlowChartImpl ) flowChart ).getActualDeadlineDate() != null )
      {
        deadlineDate
          = new Timestamp( ( ( FlowChartImpl ) flowChart ).getActualDeadlineDate().getTime() );
      }

      if ( ( ( FlowChartImpl ) flowChart ).getActualDeadlineWindowDate() != null )
      {
        deadlineWindow
         = new Timestamp( ( ( FlowChartImpl ) flowChart ).getActualDeadlineWindowDate()
                       .getTime() );
      }

      DatabaseUtils.setPossibleNullTimestamp( store.getDatabaseInfo(), statement, 8,
                                              deadlineDate );
      DatabaseUtils.setPossibleNullString( store.getDatabaseInfo(), statement, 9,
                                           flowChart.getDeadlineTimeExpression() );
      DatabaseUtils.setPossibleNullTimestamp( store.getDatabaseInfo(), statement, 10,
                                              deadlineWindow );
      DatabaseUtils.setPossibleNullString( store.getDatabaseInfo(), statement, 11,
                                           flowChart.getDeadlineWindow() );
      // The last deadline column always starts at zero.
      statement.setInt( 12, 0 );
    }

    // The final checkpoint publisher and message definition are stored against the chart's pk.
    cpStore.insertOnFlowChart( con, script, flowChartPk, flowChart.getFinalCheckpointPublisherName(),
                               flowChart.getFinalCheckpointMessageDefinition() );
  }

    /**
     * Stores each action's variables under that action's pk from the map.
     */
    private final void storeActionVariables( Connection con, 
                                             DatabaseScript script,
                                             Map actionPkMap, Logger log )
    throws SQLException
  {
    Iterator actions = actionPkMap.entrySet().iterator();
    while ( actions.hasNext() )
    {
      Map.Entry entry = (Map.Entry)actions.next();
      Action action = (Action)entry.getKey();
      Long pk = (Long)entry.getValue();
      log.finer( AddMessages.storeVariables( action.getName() ) );
      VariableManager variableManager = action.getVariableManager();

      storeVariables( con,script,  variableManager, log, pk.longValue() );
    }
  }

  /**
   * Stores the chart's own variables under the flow chart pk.
   */
  private final void storeFlowChartVariables( Connection con,
                                 DatabaseScript script,  FlowChart flowChart, long flowChartPk, Logger log )
    throws SQLException
  {
    log.finer( AddMessages.storeVariables( flowChart.getName() ) );
    VariableManager variableManager = flowChart.getVariableManager();
    storeVariables( con, script, variableManager, log, flowChartPk );
  }


  /**
   * One inserter serves every variable, and the shared list is cleared after each insert so
   * nothing carries over to the next name.
   */
  private final void storeVariables( Connection con,
                                     DatabaseScript script,
                                     VariableManager variableManager, Logger log,
                                     long pk )
    throws SQLException
  {
    VariableInserter inserter = new VariableInserter( store );

    List list = new LinkedList();

    Iterator it = variableManager.getNames().iterator();
    while ( it.hasNext() )
    {
      String name = ( String ) it.next();
      Object value = variableManager.get( name );
      log.finest( AddMessages.storeVariable( name, value ) );
      inserter.insert( con, script, pk, name, value, list );
      list.clear();
    }
  }

  /**
   * Walks the chart's actions, not the map. Every action and every flow target must therefore be a
   * key in actionPks, or unboxing its pk fails.
   */
  private final void insertFlows( Connection con,
                                  DatabaseScript script,
                                  FlowChart flowChart,
				  Map actionPks, Logger log )
    throws SQLException
  {
    TableValidator tv = store.getTableValidator();

    Iterator actions = flowChart.getActions().iterator();
    while ( actions.hasNext() )
    {
      Action action = ( Action ) actions.next();
      log.finer( AddMessages.insertFlow( action.getName() ) );

      Iterator flows = action.getFlows().iterator();
      while ( flows.hasNext() )
      {
        Flow flow = ( Flow )flows.next();

        Statement statement =
        new Statement( store.getDatabaseInfo(),
                       tv.FLOW_TABLE.makeInsertIntoTableSql() );

        script.add(statement);

        // Each flow gets a fresh pk that its data map, checkpoint and signal rows refer to, and it
        // becomes the flow's id once the inserts are set up.
        long flowPk = store.getNextPk();
        statement.setLong( 1, flowPk );
        statement.setLong( 2, getTargetActionsPk( actionPks,flow ) );
        statement.setLong( 3, getSourceActionsPk( actionPks,action ) );
        // The flow's condition expression is stored as text.
        statement.setString( 4, flow.getCondition().getExpression() );

        insertRuntimeDataMap( script, null, new Long( flowPk ),
                              flow.getRuntimeDataMap() );

        cpStore.insertOnFlow( con, script, flowPk,
                              flow.getCheckpointPublisherName(),
                              flow.getCheckpointMessageDefinition() );

        store.signal.insertSignalsToRaise( script, flowPk, flow.getSignalsToRaise() );
        store.signal.insertSignalsToClear( script, flowPk, flow.getSignalsToClear() );
        ((FlowImpl)flow).setId( flowPk );
      }
    }
  }

  /**
   * Looks up the action's pk from the map built earlier.
   */
  private final long getSourceActionsPk( Map actionPks,Action action )
  {
    return ( ( Long ) actionPks.get(  action ) ).longValue();
  }

  /**
   * Looks up the pk of the action the flow leads to.
   */
  private final long getTargetActionsPk( Map actionPks,Flow flow )
  {
    return ( ( Long ) actionPks.get( flow.getTargetAction() ) ).longValue();
  }

    /**
     * Each map entry becomes one row. Callers pass either an action pk or a flow pk and null for
     * the other, and a null map adds nothing.
     */
    private final void insertRuntimeDataMap( DatabaseScript script, Long actionPk, 
                                             Long flowPk, Map runtimeDataMap )
    throws SQLException
  {
    if ( runtimeDataMap == null )
    {
      return;
    }

    TableValidator tv = store.getTableValidator();

    Iterator it = runtimeDataMap.entrySet().iterator();
    while ( it.hasNext() )
    {
      Map.Entry entry = ( Map.Entry ) it.next();
      // Keys and values are cast to AbstractRuntimeDataMapImpl; the name and type id of each side
      // are stored.
      AbstractRuntimeDataMapImpl source = ( AbstractRuntimeDataMapImpl ) entry.getKey();
      AbstractRuntimeDataMapImpl target
       = ( AbstractRuntimeDataMapImpl ) entry.getValue();

      Statement dataMapStatement =
       new Statement( store.getDatabaseInfo(),
                      tv.DATA_MAP_TABLE.makeInsertIntoTableSql() );

      script.add(dataMapStatement);
      dataMapStatement.setLong( 1, store.getNextPk() );

      DatabaseUtils.setPossibleNullLong( store.getDatabaseInfo(), dataMapStatement,
                                         2, actionPk );
      DatabaseUtils.setPossibleNullLong( store.getDatabaseInfo(), dataMapStatement,
                                         3, flowPk );
      dataMapStatement.setString( 4, source.getName() );
      dataMapStatement.setInt( 5, source.getTypeId() );
      dataMapStatement.setString( 6, target.getName() );
      dataMapStatement.setInt( 7, target.getTypeId() );
    }

  }

  /**
   * True exactly when the chart has a priority set.
   */
  public boolean getSource(FlowChart flowChart)
  {
    if(flowChart.getPriority() != null)
      return true;
    else 
      return false;
  }

  /**
   * The checkpoint store shares this inserter's store.
   */
  public SqlFlowChartInserter(SqlStore store)
  {
    this.store = store;
    cpStore = new CheckpointStore(store);
  }
}
