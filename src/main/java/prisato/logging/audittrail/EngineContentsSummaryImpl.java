/*
 * Snapshot of an engine taken at construction, which fixes its engine name, transaction id,
 * heartbeat and toString text. The flow chart count, flow context details and messaging
 * information are not stored. Each getter builds a fresh database-work object, runs it through the
 * TransactionHandler and reads back the value that the object's doDatabaseWork assigned. The inner
 * work classes are non-static so that they can read this summary's defaultJobTimeFrame.
 */
package prisato.logging.audittrail;

import flux.audittrail.status.EngineContentsSummary;
import flux.audittrail.status.Heartbeat;
import flux.logging.Logger;

import prisato.ErrorMessages;
import prisato.Master;
import prisato.core.heartbeat.HeartbeatImpl;
import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnectionInternal;
import prisato.store.sql.SqlStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.SortedSet;

public class EngineContentsSummaryImpl implements EngineContentsSummary {
  private TransactionHandler hanlder;
  /**
   * Time window in milliseconds passed to the flow context query: 1000*60*60 = 3,600,000 ms.
   */
  private long defaultJobTimeFrame = 1000*60*60; // means one hour
  /** Master.getEngineName() */
  private final String engineName;

  /** Master.getTransactionId() */
  private final String transactionId;
  private Heartbeat heartbeat;
  private String toString;

  /* (non-Javadoc)
   * @see flux.audittrail.status.EngineContentsSummary#getFlowChartCount()
   */
  public long getFlowChartCount() {
    // Counts what the store holds under the root path "/", queried anew on every call.
    return getSize(new GetEngineSize());
  }
  /* (non-Javadoc)
   * @see flux.audittrail.status.EngineContentsSummary#getFlowContextDetails()
   */
  public SortedSet getFlowContextDetails() {
    return getInfo(new GetFlowContextDetails());
  }
  /* (non-Javadoc)
   * @see flux.audittrail.status.EngineContentsSummary#getHeartbeat()
   */
  public Heartbeat getHeartbeat() {
    return heartbeat;
  }
  /* (non-Javadoc)
   * @see flux.audittrail.status.EngineContentsSummary#getMessagingInformation()
   */
  public SortedSet getMessagingInformation() {
    return getInfo(new GetMessageInformation());
  }
  /* (non-Javadoc)
   * @see flux.audittrail.status.EngineContentsSummary#getEngineName()
   */
  public String getEngineName() {
    return engineName;
  }

    private static Class engineContentsSummaryClass;

    public String getName() {
        return (engineContentsSummaryClass!=null?engineContentsSummaryClass
                :(engineContentsSummaryClass=loadClass("flux.audittrail.status.EngineContentsSummary"))).getName();
    }

  /* (non-Javadoc)
   * @see flux.audittrail.status.EngineContentsSummary#getTransactionId()
   */
  public String getTransactionId() {
    return transactionId;
  }
  /**
   * If doDatabaseWork never assigns the result, for example because the work failed and the
   * handler only logged it, the returned count is the field's default of 0.
   */
  private final long getSize(GetEngineSize size) {
    hanlder.executeAndLogExceptions(size);
    return size.getResult();
  }
  /**
   * As with getSize, the returned set is null when doDatabaseWork did not run to its assignment.
   */
  private final SortedSet getInfo(GetInfoFromDatabase messagingDetails) {
    hanlder.executeAndLogExceptions(messagingDetails);
    return messagingDetails.getInfo();
  }
  private class GetEngineSize extends UseAndCloseConnectionInternal {

    private long result;

    public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
      result = master.getStore().size(con, "/", log);
    }
    public long getResult() {
      return result;
    }
  }

  private class GetFlowContextDetails extends GetInfoFromDatabase {
    protected SortedSet getInfoFromDatabase(Connection con, SqlStore store) throws SQLException {
      return store.getFlowContextDetails(con, defaultJobTimeFrame);
    }
  }

  private class GetMessageInformation extends GetInfoFromDatabase {

    protected SortedSet getInfoFromDatabase(Connection con, SqlStore store) throws SQLException {
      return store.getMessageInformation(con);
    }

  }

  /**
   * Template for queries that return a SortedSet. doDatabaseWork fetches the store and delegates
   * to the subclass, and getInfo must be read only after the handler has executed the work.
   */
  private abstract class GetInfoFromDatabase extends UseAndCloseConnectionInternal {

    private SortedSet details;

    public void doDatabaseWork(Master master, Connection con, Logger log) throws Exception {
      SqlStore store = master.getStore();
      details = getInfoFromDatabase(con, store);
    }

    protected abstract SortedSet getInfoFromDatabase(Connection con, SqlStore store) throws SQLException;

    public SortedSet getInfo() {
      return details;
    }
  }

  public String toString() {
    return toString;
  }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


  /**
   * The handler uses the master's system logger, so database errors from the summary queries go
   * there.
   */
  public EngineContentsSummaryImpl(Master master) {
    super();
    hanlder = new TransactionHandler(master, master.getSystemLogger());
    engineName = master.getEngineName();
    heartbeat = new HeartbeatImpl(master);
    transactionId = master.getTransactionId();
    // The toString text is built last, from this. The engine name, heartbeat and transaction id
    // are therefore already set when the message is made, and later calls return the same cached
    // text.
    toString = ErrorMessages.makeEngineSummaryLogMessage(this);
  }

}
