/*
 * Stores a flow chart in the repository as XML. If built from a flow chart object, execute
 * serialises it. If built from XML, execute parses it, keeps the first chart and derives the
 * element type from that chart, replacing the type given to the constructor. With security enabled
 * it checks write permission on the chart's name, looks up the current user's key to use as owner,
 * and prefixes the namespace with the group name before the store writes the entry.
 */
package prisato.repository.commands;

import flux.EngineException;
import flux.FlowChart;
import flux.bpm.BusinessProcess;
import flux.logging.Logger;
import flux.repository.RepositoryElementType;
import flux.security.NamespacePermission;

import prisato.ErrorMessages;
import prisato.FlowchartToNamespace;
import prisato.Master;
import prisato.enginecommands.CommandUtil;
import prisato.enginecommands.TransactionalCommand;
import prisato.util.XmlUtil;

import java.security.AccessControlException;
import java.security.AccessController;
import java.sql.Connection;
import java.sql.SQLException;

public class Put extends TransactionalCommand {
    
    private FlowChart flowChart;
    private String description;
    private RepositoryElementType type;
    private boolean overwrite;
    private String flowChartXml;

    public Put(
            Master master,
            FlowChart flowChart,
            String description,
            RepositoryElementType type,
            boolean overwrite,
            String flowChartXml) 
    {
        super(
            master,
            METHOD_NAME,
            new Class[] { },
            new Object[] {},
            void.class,
            "put a flow chart in the repository");

        this.flowChart = flowChart;
        this.description = description;
        this.type = type;
        this.overwrite = overwrite;
        this.flowChartXml = flowChartXml;
    }
    
    public Put(
            Master master,
            FlowChart flowChart,
            String description,
            RepositoryElementType type,
            boolean overwrite) 
    {
        // Null XML selects the serialise-from-object path in execute.
        this(master,  flowChart,  description, type, overwrite, null);
    }
    
    /**
     * Left empty; the permission check runs inside execute, where the chart name is known even on
     * the XML path, which needs parsing first.
     */
    protected void performSecurityChecks() {
    }

    protected void execute(Connection con, Logger log) 
        throws EngineException, SQLException{
        
        // Stays null when security is disabled, so the store then receives no owner key.
        Long ownerPk = null;
        
        if ( this.flowChartXml == null ) {
            this.flowChartXml = XmlUtil.flowChartToXmlString(this.flowChart);
        } 
        else {
            // Only element 0 of the parsed list is used. The parsed chart replaces any flow chart
            // given to the constructor.
            this.flowChart = (FlowChart)XmlUtil.xmlStringToFlowChart(flowChartXml).get(0);

            // Example: XML for a BusinessProcess sets the type to BUSINESS_PROCESS even if the
            // constructor was given FLOW_CHART.
            if ( this.flowChart instanceof BusinessProcess ) {
                this.type = RepositoryElementType.BUSINESS_PROCESS;
            }
            else {
                this.type = RepositoryElementType.FLOW_CHART;
            }
        }
        
        String newNamespace  = this.flowChart.getName();
        
        if (master.getConfiguration().getSecurityEnabled()) {
            try {
                AccessController.checkPermission(new NamespacePermission( FlowchartToNamespace.convert(this.flowChart.getName()), "write"));
            }
            catch (AccessControlException e) {
                // AccessControlException is unchecked; wrapping it reports the denial through the
                // command's declared EngineException.
                throw new EngineException(e);
            }
            String userName = master.getEngine().getSubjectManager().getUsername();
            // The owner key is found by the user name of the current subject, read from the
            // engine's subject manager.
            ownerPk = master.getStore().getTableValidator().USER_TABLE.getUserPk(con, userName);
            newNamespace = CommandUtil.addGroupName(master, con, newNamespace);
        }
        
        
        try {
            master.getStore().putFlowChartInRepository(
                con, 
                newNamespace, 
                this.flowChartXml, 
                description,
                type,
                ownerPk,
                log,
                overwrite);
        } catch(SQLException e) {
            // The message names the namespace after any group prefix was added.
            throw new EngineException(ErrorMessages.makeUnableToAddRepositoryFlowChart(newNamespace));
        }
    }
    
    private static final String METHOD_NAME = "flux.repository.RepositoryAdministrator.put";
    
}
