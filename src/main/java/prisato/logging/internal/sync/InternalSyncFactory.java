/*
 * Builds the synchronous logger set: init maps each of the four configured logger names (client,
 * system, flow chart, audit trail) to an InternalSyncLogger, which writes entries straight to the
 * store rather than through a queue thread.
 */
package prisato.logging.internal.sync;

import prisato.logging.internal.InternalFactory;

import java.util.HashMap;

/**
 * Creates the internal loggers which contain the loggers for the four types of logs.
 */
public class InternalSyncFactory extends InternalFactory{

    protected void init(){
		// Equal configured names collapse into one map entry, and the last put wins.
		internalLoggers = new HashMap();
		internalLoggers.put(master.getConfiguration().getClientLogger(), new InternalSyncLogger(master, master.getConfiguration().getClientLogger()));
		internalLoggers.put(master.getConfiguration().getSystemLogger(), new InternalSyncLogger(master, master.getConfiguration().getSystemLogger()));
		internalLoggers.put(master.getConfiguration().getFlowChartLogger(), new InternalSyncLogger(master, master.getConfiguration().getFlowChartLogger()));
		internalLoggers.put(master.getConfiguration().getAuditTrailLogger(), new InternalSyncLogger(master, master.getConfiguration().getAuditTrailLogger()));
	}
}
