package prisato.store.sql;

import flux.EngineException;
import flux.logging.Logger;

import prisato.dev.ActionDev;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Takes care of signal database operations like inserting, updating, and deleting.
 * 
 */
public interface Signal {

    /**
     * Inserts the control set signals of an action entry into the signal "to-monitor" table.
     * 
     * @param script The collection for all insert statements. One insert per entry in the set will be added.
     * @param pk The primary key of the action in the action table the set belongs to.
     * @param monitor The set of signals to monitor.
     * 
     * @throws SQLException If an error occurs while adding the insert statements.
     */
    void insertSignalsToMonitor(final DatabaseScript script, final long pk, final Set monitor)
        throws SQLException;

    /**
     * Inserts the control set signals of an action entry into the signal "to-clear" table.
     * 
     * @param script The collection for all insert statements. One insert per entry in the set will be added.
     * @param pk The primary key of the action in the action table the set belongs to.
     * @param clear The set of signals to clear.
     * 
     * @throws SQLException If an error occurs while adding the insert statements.
     */
    void insertSignalsToClear(final DatabaseScript script, final long pk, final Set clear)
        throws SQLException;

    /**
     * Inserts the control set signals of an action entry into the signal "to-raise" table.
     * 
     * @param script The collection for all insert statements. One insert per entry in the set will be added.
     * @param pk The primary key of the action in the action table the set belongs to.
     * @param raise The set of signals to raise.
     * 
     * @throws SQLException If an error occurs while adding the insert statements.
     */
    void insertSignalsToRaise(final DatabaseScript script, final long pk, final Set raise)
        throws SQLException;

    /**
     * Selects the signals to be monitored of a specific action entry.
     * 
     * @param con The database connection to perform the operation on.
     * @param pk The primary key of the action in the action table the signals belongs to.
     *        
     * @return Returns the signals to be monitored of a specific action entry.
     * 
     * @throws SQLException If an error occurs while executing the select statement.
     */
    Set loadSignalsToMonitor(final Connection con, final long pk) throws SQLException;

    /**
     * Selects the signals to be cleared of a specific action entry.
     * 
     * @param con The database connection to perform the operation on.
     * @param pk The primary key of the action in the action table the signals belongs to.
     *        
     * @return Returns the signals to be cleared of a specific action entry.
     * 
     * @throws SQLException If an error occurs while executing the select statement.
     */
    Set loadSignalsToClear(final Connection con, final long pk) throws SQLException;

    /**
     * Selects the signals to be raised of a specific action entry.
     * 
     * @param con The database connection to perform the operation on.
     * @param pk The primary key of the action in the action table the signals belongs to.
     *        
     * @return Returns the signals to be raised of a specific action entry.
     * 
     * @throws SQLException If an error occurs while executing the select statement.
     */
    Set loadSignalsToRaise(final Connection con, final long pk) throws SQLException;

    /**
     * Updates the signal control sets of an action row in the action table.
     * 
     * @param script The collection for all insert statements.
     * @param action The representation of the (probably new) Java object for an action.
     *
     * @throws SQLException If a database error occurs.
     */
    void modifySignalsToMonitor(final DatabaseScript script, final ActionDev action)
        throws SQLException;

    /**
     * Modifies the raised signals of a specific action entry.
     * 
     * @param script The collection for all insert statements.
     * @param con The connection to load the current signal state of this action entry.
     * @param pk The primary key of the action in the action table the signals belongs to.
     * @param newSignals The set of signals, which represents the new up-to-date state.
     * 
     * @throws SQLException If an error occurs while executing the select or modify statements.
     */
    void modifySignalsToRaise(final DatabaseScript script, final Connection con, final long pk,
        final Set newSignals)
        throws SQLException;

    /**
     * Modifies the cleared signals of a specific action entry.
     * 
     * @param script The collection for all insert statements.
     * @param con The connection to load the current signal state of this action entry.
     * @param pk The primary key of the action in the action table the signals belongs to.
     * @param newSignals The set of signals, which represents the new up-to-date state.
     * 
     * @throws SQLException If an error occurs while executing the select or modify statements.
     */
    void modifySignalsToClear(final DatabaseScript script, final Connection con,
        final long pk, final Set newSignals)
        throws SQLException;

    /**
     * Raises a signal.
     * 
     * @param con The database connection to perform the operation on.
     * @param pk The primary key of the action that raises the signal.
     * @param name The name of the signal case.
     * @param signalBegin The raising time of the signal.
     * @param msg An optional comment of the raising action entry.
     * 
     * @throws SQLException
     */
    void raiseSignal(final Connection con, final long pk, final String name, final long signalBegin,
        final String msg) throws SQLException;

    /**
     * Deletes all signals that raise.
     * 
     * @param con The database connection to perform the operations on.
     * @param pk The primary key of the action, whose raised signals must be deleted.
     * 
     * @throws SQLException Exception while trying to run SQL commands.
     */
    void deleteRaisedSignals(final Connection con, final long pk) throws SQLException;

    /**
     * Notifies that a signal case has not triggered any longer.
     * 
     * @param con The database connection to perform the operations on.
     * @param pk The primary key of the action that has raised the signal.
     * @param name The name of the clearing signal.
     * 
     * @throws SQLException In case of errors while updating.
     */
    void clearSignal(final Connection con, final long pk, final String name) throws SQLException;

    /**
     * Removes the row from the action's raises table.
     * 
     * @param con A write connection.
     * @param pk The primary key of an action, possibly having set raises.
     * 
     * @throws SQLException If the statement can't be executed.
     */
    void clearSignals(final Connection con, final long pk) throws SQLException;
    
    /**
     * Retrieves the set of raised signals for the passed primary key.
     */
    Set findRaisedSignals(long pk, Logger logger) throws EngineException;

    /**
     * Deletes database entries corresponding to monitored signals of actions contained in the flow chart structure.
     * 
     * @param script Collection of delete statements that get executed in a block operation.
     * @param ids List of pk Long entries, which represent the flow chart's actions.
     * @param target The table object responsible for signal operations.
     */
    void deleteSignalsToMonitor(final DatabaseScript script, final List ids, final SqlFlowChartDeleter target);

    /**
     * Deletes database entries corresponding to cleared signals of actions contained in the flow chart structure.
     * 
     * @param script Collection of delete statements that get executed in a block operation.
     * @param ids List of pk Long entries, which represent the flow chart's actions.
     * @param target The table object responsible for signal operations.
     */
    void deleteSignalsToClear(final DatabaseScript script, List ids, final SqlFlowChartDeleter target);

    /**
     * Deletes database entries corresponding to raised signals of actions contained in the flow chart structure.
     * 
     * @param script Collection of delete statements that get executed in a block operation.
     * @param ids List of pk Long entries, which represent the flow chart's actions.
     * @param target The table object responsible for signal operations.
     */
    void deleteSignalsToRaise(final DatabaseScript script, List ids, final SqlFlowChartDeleter target);

}
