/*
 * Works out whether the store holds anything under a namespace, using a connection-managing
 * superclass. doDatabaseWork asks the store for the size at the group-prefixed namespace and sets
 * the result to whether that size is nonzero. The start and finish methods wrap the call with a
 * pushed logging context and with audit-trail start and end events. Those events are built from
 * call data made in the constructor.
 */
package prisato.enginecommands;

import flux.logging.Logger;

import prisato.Master;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.logging.Loggers;
import prisato.logging.audittrail.AuditTrailUtils;
import prisato.logging.audittrail.client.CallData;
import prisato.logging.messages.ClientMessages;

import java.sql.Connection;

public class Join extends UseAndCloseConnectionExternal {
    private static final String METHOD_NAME = "flux.Engine.join()";

    /**
     * Starts as true, so getResult returns true if it is called before doDatabaseWork has set it.
     */
    private boolean result = true;
    private String namespace;
    private Loggers log;
    private Loggers auditLog;
    private CallData data;

    public boolean getResult() {
        return this.result;
    }

    public void doDatabaseWork(final Master master,
            final Connection con,
            final Logger log) throws Exception {
        this.result =
                master
                        .getStore()
                        .size(
                                con,
                                CommandUtil.addGroupName(
                                        master,
                                        con,
                                        this.namespace),
                                log) != 0;
    }

    public void startLoggingAndAuditEvent() {
        this.log.push(METHOD_NAME);
        this.log.info(ClientMessages.begin());

        AuditTrailUtils.auditCallStart(this.auditLog, this.data);
    }

    public void finishLoggingAndAuditEvent() {
        // pop undoes the push made in startLoggingAndAuditEvent, so the two methods must run in
        // pairs for the logging context to balance.
        this.log.pop();
        this.log.remove();
        AuditTrailUtils.auditCallEnd(this.auditLog, this.data);

    }

    public Join(final Master master,
            final String namespace,
            final String engineName) {
        super();
        this.namespace = namespace;
        this.log = master.getClientLogger();
        this.auditLog = master.getAuditTrailLogger();
        this.data = AuditTrailUtils.makeCallData(
                METHOD_NAME,
                new Object[0],
                new Class[0], boolean.class, master.getTransactionId(),
                engineName, master.getUserName());
    }
}
