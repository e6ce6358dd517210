/*
 * Database unit of work that asks the store to reset agent failover for one ready pk, using the
 * connection supplied by the transaction handler.
 */
package prisato.agent;

import flux.logging.Logger;

import prisato.Master;
import prisato.database.UseAndCloseConnectionExternal;

import java.sql.Connection;

public class AgentFailover extends UseAndCloseConnectionExternal {
	private long readyPk;

	public void doDatabaseWork(Master master, Connection con, Logger log)
			throws Exception {
		
		master.getStore().resetAgentFailoverProcess(con,this.readyPk,log);
		
	}
	
	public AgentFailover(long readyPk) {
		this.readyPk = readyPk;
	}

}
