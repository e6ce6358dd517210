package prisato.store.sql.persist;

import flux.EngineException;
import flux.FlowChart;

import prisato.database.AbstractConnection;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Persists a sub flow chart as a template in the flow chart table, keyed by the variable's pk.
 */
public class SubFlowChartActionStrategy implements PersistanceStrategy {

	public static final String VARIABLE_NAME = null;

	private TableValidator tv;
	
	public void insert(Connection con, DatabaseScript script,
			SqlStore store, long pk, Object variable, List referenceList) throws SQLException {
		FlowChart subFlowChart = (FlowChart)variable;
		try {
			// Any template with the same name is deleted first, and that delete runs at once
			// rather than through the script.
			removeTemplateIfAlreadyExists(con, store, subFlowChart.getName());
			store.addTemplate(con, subFlowChart, pk, subFlowChart.getName());	
		} catch (EngineException e) {
			throw new SQLException(e.getMessage());
		}
	}
		
	public Object find(Connection con, SqlStore store, long pk, Class type, List referenceList) throws SQLException {
		((AbstractConnection)con).pushPreparedStatementsToStack();
		FlowChart retVal = store.getTemplate(con, pk);
		// A loaded chart always carries this fixed name, not the name it was stored under.
		retVal.setName("sub flow chart");
		((AbstractConnection)con).popPreparedStatementsFromStack();
		return retVal;
	}

	public void delete(Connection con, DatabaseScript script, long pk, Class type, Set pkSet, SqlStore store) throws SQLException {
		script.add(tv.FLOW_CHART_TABLE.getDeleteStatement(pk));
	}
		
	private final void removeTemplateIfAlreadyExists(Connection con, SqlStore store, String templateName) throws SQLException {
		Long templatePk = store.getFlowChartPk(con, templateName);
		if (templatePk != null)
			tv.FLOW_CHART_TABLE.getDeleteStatement(templatePk).execute(con);		
	}

	public SubFlowChartActionStrategy(TableValidator tv) {
		this.tv = tv;
	}
	
}
