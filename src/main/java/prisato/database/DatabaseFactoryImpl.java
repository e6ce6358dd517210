/*
 * Creates database triggers and insert actions that all belong to the flow chart given at
 * construction.
 */
package prisato.database;

import prisato.FlowChartImpl;

public class DatabaseFactoryImpl implements DatabaseFactory
{
	public DatabaseTrigger makeDatabaseTrigger (String name)
	{
		return new DatabaseTriggerImpl(flowChart, name);
	}

	public DatabaseInsertAction makeDatabaseInsertAction (String name)
	{
		return new DatabaseInsertActionImpl(flowChart, name);
	}

	public DatabaseFactoryImpl (FlowChartImpl flowChart)
	{
		this.flowChart = flowChart;
	}

	/**
	 * Shared by every action this factory makes.
	 */
	private FlowChartImpl flowChart;
}
