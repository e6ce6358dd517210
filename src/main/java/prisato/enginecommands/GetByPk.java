package prisato.enginecommands;

import flux.EngineException;
import flux.FlowChart;
import flux.logging.Logger;

import prisato.FlowChartImpl;
import prisato.Master;
import prisato.logging.messages.ClientNdcMessages;

import java.sql.Connection;
import java.sql.SQLException;

public class GetByPk extends TransactionalCommand {

    private final long pk;

    @Override
    protected void execute(Connection con, Logger log) throws SQLException, EngineException {
        FlowChart fc = master.getStore().getOneFlowChart(con, pk, true, true, log);
        if (fc != null) {
            ((FlowChartImpl) fc).setNameWithoutCheckingForDollarSign(CommandUtil.removeGroupName(master, con,
                    ((FlowChartImpl) fc).getNameWithGroup()));
        }
        result = fc;
    }

    @Override
    protected void performSecurityChecks() {
        // no security checks are performed for a lookup by primary key
    }

    public GetByPk(Master master, long pk) {
        super(master, "flux.Engine.get", new Class[] { long.class }, new Long[] { new Long(pk) }, FlowChart.class,
                ClientNdcMessages.getNdc(pk));
        this.pk = pk;
    }

}
