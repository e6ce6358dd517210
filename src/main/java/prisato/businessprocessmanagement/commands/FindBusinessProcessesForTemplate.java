/*
 * Finds business process triggers created from a named template and returns them, with the
 * connection and the open result set, as a BusinessProcessResultImpl. The template name given to
 * the constructor goes unchanged to the store query and is also recorded as the command's single
 * String argument.
 */
package prisato.businessprocessmanagement.commands;

import flux.EngineException;
import flux.logging.Logger;

import prisato.Master;
import prisato.businessprocessmanagement.BusinessProcessResultImpl;
import prisato.enginecommands.TransactionalCommand;
import prisato.logging.messages.BusinessProcess;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *
 * @command-name findByTemplateName
 * @command-parameters String templateName
 * @command-return flux.bpm.BusinessProcessIterator
 */
public class FindBusinessProcessesForTemplate extends TransactionalCommand {

    /**
     * Not checked for null or emptiness here; the store receives it as given.
     */
    private String templateName;

    /**
     * Per JDBC, closing the connection would also close the ResultSet handed to the result object,
     * so it is left open.
     */
    protected boolean closeConnection() {
        return false;
    }

    protected void execute(Connection con, Logger log)
        throws SQLException, EngineException {
        // The result set stays open and belongs to the returned result object.
        ResultSet resultSet =
            master.getStore().findBusinessProcessTriggersForTemplate(
                con,
                templateName);
        result = new BusinessProcessResultImpl(master, con, resultSet);
    }

    /**
     * Constructor for FindBusinessProcessesForTemplate.
     */
    public FindBusinessProcessesForTemplate(
        Master master,
        String templateName) {
        super(master,
            "flux.businessprocessmanagement.BusinessProcessAdministrator.findByTemplateName",
            new Class[] { java.lang.String.class, },
            new Object[] { templateName },
            flux.bpm.BusinessProcessIterator.class,
            BusinessProcess.findForTemplateNdc(templateName));
        this.templateName = templateName;
    }
}
