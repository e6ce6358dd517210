/*
 * Maps the BIZ_PROCESS table, whose rows tie a flow chart pk to a creation timestamp and an
 * optional template name. Both write methods build parameterized statements and queue them on a
 * DatabaseScript instead of running them, so the change takes effect only when the caller executes
 * that script.
 */
package prisato.store.sql;

import flux.logging.Logger;

import java.sql.Connection;
import java.sql.Types;

public class BusinessProcessTable extends Table {

	public final Column flowChartPk;
    public final Column creation;
    public final Column templateName;
    
	/**
	 * Queues a delete of every business-process row for the flow chart; the connection argument is
	 * not used here.
	 */
	public void deleteByFlowChartPk(Connection con, DatabaseScript script,long flowChartPk){

		Statement s = new Statement(dbInfo, new StringBuffer().append("DELETE FROM ")
            .append(this.toString())
            .append(" WHERE ")
            .append(this.flowChartPk).append(" = ?").toString());
		s.setLong(1,flowChartPk);
		script.add(s);
	}
	
	/**
	 * Queues an update of the template name on all rows of the flow chart; a null name is allowed
	 * because TEMPLATE_NAME is made without NOT_NULL.
	 */
	public void updateTemplateName(DatabaseScript script,long flowChartPk,String templateName){
	
	    Statement s = new Statement( dbInfo,new StringBuffer().append("UPDATE ") 
	            .append(this).append(" SET ")
	            .append(this.templateName).append(" = ? ")
	            .append(" WHERE ")
	            .append(this.flowChartPk).append(" = ?").toString());
		s.setString(1, templateName);
		s.setLong(2, flowChartPk);
		script.add(s);
	}
    
    public BusinessProcessTable(DatabaseInfo dbInfo,String prefix, Logger log){
        super(dbInfo,"BIZ_PROCESS",prefix,log);
        this.flowChartPk = makeColumn(dbInfo,"FK_FLOW_CHART_PK",Types.BIGINT,TableValidator.NOT_NULL,log);
        this.templateName = makeColumn(dbInfo,"TEMPLATE_NAME",Types.VARCHAR,null,log);
        this.creation = makeColumn(dbInfo,"CREATION",Types.TIMESTAMP,TableValidator.NOT_NULL,log);
    }
}
