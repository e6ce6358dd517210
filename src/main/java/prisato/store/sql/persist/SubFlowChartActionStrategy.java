/*
 * Persists a flow chart held as a variable by saving it as a template in the store, keyed by the
 * variable's pk. insert first deletes any template that already has the chosen name, then adds the
 * chart. find loads the template for the pk and renames it. delete queues removal of the
 * flow-chart row for the pk.
 */
package prisato.store.sql.persist;

import flux.EngineException;
import flux.FlowChart;

import prisato.Util;
import prisato.database.AbstractConnection;
import prisato.store.sql.DatabaseScript;
import prisato.store.sql.SqlStore;
import prisato.store.sql.TableValidator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class SubFlowChartActionStrategy implements PersistanceStrategy {

	public static final String VARIABLE_NAME = null;

	private TableValidator tv;
	
	public void insert(Connection con, DatabaseScript script,
			SqlStore store, long pk, Object variable, List referenceList) throws SQLException {
		FlowChart subFlowChart = (FlowChart)variable;
		try {
			// Loaded sub flow charts all carry the same fixed name (see find), so that name is stored
			// with the variable's pk; by the bare name, saving one would delete another's template.
			String name = subFlowChart.getName();
			if (Util.NEW_SUB_FLOW_CHART_NAME.equals(name))
				name = name + "$" + pk;
			// Runs the removal at once on the connection rather than through the script, so the
			// old template is gone before addTemplate runs.
			removeTemplateIfAlreadyExists(con, store, name);
			store.addTemplate(con, subFlowChart, pk, name);	
		} catch (EngineException e) {
			throw new SQLException(e.getMessage());
		}
	}
		
	public Object find(Connection con, SqlStore store, long pk, Class type, List referenceList) throws SQLException {
		((AbstractConnection)con).pushPreparedStatementsToStack();
		FlowChart retVal = store.getTemplate(con, pk);
		// This overwrites any saved name, including a "$pk" suffix added by insert.
		retVal.setName("sub flow chart");
		((AbstractConnection)con).popPreparedStatementsFromStack();
		return retVal;
	}

	public void delete(Connection con, DatabaseScript script, long pk, Class type, Set pkSet, SqlStore store) throws SQLException {
		// Queues deletion of only the flow-chart row for pk; type, pkSet and store are not used.
		script.add(tv.FLOW_CHART_TABLE.getDeleteStatement(pk));
	}
		
	private final void removeTemplateIfAlreadyExists(Connection con, SqlStore store, String templateName) throws SQLException {
		// A null result means no template has this name, and nothing is deleted.
		Long templatePk = store.getFlowChartPk(con, templateName);
		if (templatePk != null)
			tv.FLOW_CHART_TABLE.getDeleteStatement(templatePk).execute(con);		
	}

	public SubFlowChartActionStrategy(TableValidator tv) {
		this.tv = tv;
	}
	
}
