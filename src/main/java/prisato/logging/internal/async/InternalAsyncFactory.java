/*
 * Builds the asynchronous logger set: init fills the inherited internalLoggers map with one
 * InternalAsyncLogger for each configured client, system, flow chart and audit trail logger name,
 * keyed by that name.
 */
package prisato.logging.internal.async;

import prisato.logging.internal.InternalFactory;

import java.util.HashMap;

/**
 * Creates the internal loggers which contain the loggers for the four types of logs.
 */
public class InternalAsyncFactory extends InternalFactory{
	
	protected void init(){
		// A fresh map replaces any earlier one, and if two configured names are equal, the later
		// put overwrites the earlier logger.
		internalLoggers = new HashMap();
		internalLoggers.put(master.getConfiguration().getClientLogger(), new InternalAsyncLogger(master, master.getConfiguration().getClientLogger()));
		internalLoggers.put(master.getConfiguration().getSystemLogger(), new InternalAsyncLogger(master, master.getConfiguration().getSystemLogger()));
		internalLoggers.put(master.getConfiguration().getFlowChartLogger(), new InternalAsyncLogger(master, master.getConfiguration().getFlowChartLogger()));
		internalLoggers.put(master.getConfiguration().getAuditTrailLogger(), new InternalAsyncLogger(master, master.getConfiguration().getAuditTrailLogger()));
	}

}
