package prisato.database;

import flux.exceptionhandling.DatabaseExceptionAction;
import flux.exceptionhandling.ExceptionHandlingFactory;

import prisato.FlowChartImpl;

/**
 * Implementation of factory for creation of exception handling-related
 * classes.
 *
 */
public class ExceptionHandlingFactoryImpl implements ExceptionHandlingFactory {
    /* ---------- member fields ---------- */
    private FlowChartImpl flowChart;

    /**
     * Create a new database exception action.
     *
     * @param name the action name
     * @return new database exception action
     */
    public DatabaseExceptionAction makeDatabaseExceptionAction(String name) {
        // Every action made by this factory shares the single flow chart passed at construction.
        return new DatabaseExceptionActionImpl(this.flowChart, name);
    }

    /**
     * Constructor.
     *
     * @param flowChart parent flow chart
     */
    public ExceptionHandlingFactoryImpl(FlowChartImpl flowChart) {
        // The flow chart is stored as given and used as the parent for all actions this factory
        // creates.
        this.flowChart = flowChart;
    }
}
