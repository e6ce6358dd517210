/*
 * Streams a report of flow chart runs to an ObjectOutputStream as UTF-8 XML-like markup, limited
 * to one namespace and a date window. writeReport walks the runs and writes each run's properties.
 * It then writes the action histories that started at or after the run's start and before the
 * run's end, or before now if the run has no end. After all runs it writes one block with the
 * longest runtime per flow chart name. Averages and detail text come from small connection-work
 * objects run through one shared TransactionHandler, each using the group-prefixed flow chart
 * name. The iterators are closed in finally blocks.
 */
package prisato;

import flux.ActionHistory;
import flux.ActionHistoryIterator;
import flux.EngineException;
import flux.FlowChartRun;
import flux.FlowChartRunIterator;
import flux.logging.Level;
import flux.logging.Logger;

import prisato.database.TransactionHandler;
import prisato.database.UseAndCloseConnection;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.store.ActionHistoryRetrievalStrategy;
import prisato.store.FlowChartRunRetrievalStrategy;
import prisato.xml.five_zero_converter.ElementNames;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Every field is set once in the constructor and never reassigned, so one instance can write the
 * same report more than once, each call opening fresh iterators.
 */
public class ReportImpl {
    /**
     * Values written inside name elements; the property label strings are fixed, while the
     * longest-runs block uses flow chart names as labels.
     */
    private static final String ACTION_HISTORY = "Action History";
    private static final String ACTION_NAME = "Action Name";
    private static final String FLOW_CHART_RUN = "Flow Chart Run";
    private static final String FLOW_CHART_NAME = "Flow Chart Name";
    private static final String LONGEST_RUNS = "Longest Runs";
    private static final String START = "Start";
    private static final String END = "End";
    /**
     * Short property labels for wait time, average wait time, average runtime and runtime.
     */
    private static final String WAIT_TIME = "WT";
    private static final String AVG_WAIT_TIME = "AvWT";
    private static final String AVG_RUNTIME = "AvRT";
    private static final String RUNTIME = "RT";
    /**
     * Encoding write uses for every string it sends to the stream.
     */
    private static final String CHARSET = "UTF-8";
    /**
     * NULL and TRUE form the attribute pair that writeProperty puts on a value element whose value
     * is null.
     */
    private static final String NULL = "null";
    private static final String TRUE = "true";
    private Master master;
    private Logger log;
    private String namespace;
    /**
     * When non-null, addGroupName prefixes every flow chart name used for a database lookup; the
     * names written into the report are not prefixed.
     */
    private String groupname;
    /**
     * lowerBound and upperBound go only to the flow chart run retrieval strategy; action histories
     * use each run's own start and end instead.
     */
    private Date lowerBound;
    private Date upperBound;
    private TransactionHandler transactionHandler;

    public String getNamespace() {
        return this.namespace;
    }

    public Date getLowerBound() {
        return this.lowerBound;
    }

    public Date getUpperBound() {
        return this.upperBound;
    }

    /**
     * Writes a reports element holding one report per run, then the longest-runs properties. An
     * IOException reaches the caller. Any other Throwable is logged at WARNING and the method
     * returns normally, leaving output cut off mid-element. A missing action start or run start
     * logs SEVERE and returns at once, so reports is never closed. In that case the inner finally
     * still closes the action history iterator and the outer finally closes the run iterator.
     */
    public void writeReport(ObjectOutputStream out) throws IOException {
		FlowChartRunIterator fcRunIterator = null;

		try {
            fcRunIterator = new FlowChartRunIteratorImpl(master, new FlowChartRunRetrievalStrategy(master.getStore(),
                        this.namespace, this.lowerBound, this.upperBound), this.transactionHandler);

            if (fcRunIterator == null) {
				write(ElementNames.open("reports") + ElementNames.close("reports"), out);

				return;
			}

			write(ElementNames.open("reports"), out);

			// Maps flow chart name to the largest runtime among this report's runs, so several
			// runs of one chart end up as a single entry.
			Map longestRuns = new HashMap();

			while (fcRunIterator.hasNext()) {
				write(ElementNames.open("report"), out);

				FlowChartRun flowChartRun = fcRunIterator.next();
                determineLongestRun(flowChartRun, longestRuns);
                writeFlowChartRunProperties(out, flowChartRun);

                ActionHistoryIterator actionHistoryIterator = null;

                // A run still in progress has no end, so its action history window closes at the
                // current time and takes in every action logged so far.
                boolean fcrunNoEnd = (flowChartRun.getEndOfRun() == null);

                Date flowChartRunUpperBound = fcrunNoEnd ? new Date(System.currentTimeMillis())
                                                         : flowChartRun.getEndOfRun();

                try {
                    // The lookup uses the group-prefixed name, while writeFlowChartRunProperties
                    // writes the run's own name.
                    actionHistoryIterator = getActionHistoryIterator(addGroupName(flowChartRun.getFlowChartName()),
                            flowChartRun.getStartOfRun(), flowChartRunUpperBound);

                    if (actionHistoryIterator == null) {
                        write(ElementNames.open("action-histories") +
                            ElementNames.close("action-histories"), out);
                    } else {
                        write(ElementNames.open("action-histories"), out);

                        while (actionHistoryIterator.hasNext()) {

                            ActionHistory actionHistory = actionHistoryIterator.next();

                            Date actionStart = actionHistory.getStartTimestamp();
                            Date startOfRun = flowChartRun.getStartOfRun();

                            // A missing start time ends the whole report
                            if (actionStart == null) {
                                log.severe(ErrorMessages.makeActionStartNotAvailable());

                                return;
                            }

                            if (startOfRun == null) {
                                log.severe(ErrorMessages.makeStartOfRunNotAvailable());

                                return;
                            }

                            // Keeps actions that start at or after the run's start: with a run
                            // start of 1000 ms, an action at 999 is skipped, and actions at 1000
                            // or 1001 are written.
                            if (!(actionStart.equals(startOfRun)) && !(actionStart.after(startOfRun))) {
                                continue;
                            }

                            writeActionHistoryProperties(out, actionHistory);
                        }

                        write(ElementNames.close("action-histories"), out);
                    }
                } catch (Throwable ex) {
                    throw ex;
                } finally {
                    // Runs for every flow chart run, including when a write fails or a missing
                    // timestamp ends the report early.
                    if (actionHistoryIterator != null) {
                        actionHistoryIterator.close();
                    }
                }

				write(ElementNames.close("report"), out);
			}

			// Written once, after the last report, as a sibling of the report elements inside
			// reports; with no runs it is an empty properties block.
			writeLongestRunProperties(out, longestRuns);

			write(ElementNames.close("reports"), out);
		} catch (IOException ex) {
			throw ex;
		} catch (Throwable ex) {
			// Failures other than IOException land here and are only logged, including
			// EngineException from average lookups and SQLException from opening an action history
			// iterator.
			this.log.log(Level.WARNING, ex);
		} finally {
			try {
				if (fcRunIterator != null) {
					fcRunIterator.close();
				}
			} catch (Throwable ex) {
				// A failure while closing is only logged, so it cannot replace an IOException
				// already thrown by the body.
				this.log.log(Level.WARNING, ex);
			}
		}
    }

    /**
     * Connection work that stores the run average, in milliseconds, for one flow chart name.
     * getResult returns 0 until doDatabaseWork has run, so callers pass the object through doWork
     * first.
     */
    private static class GetAverageFlowChartRunTime
        extends UseAndCloseConnectionExternal {
        public void doDatabaseWork(Master master, Connection con, Logger log)
            throws Exception {
            this.result = master.getStore().getTableValidator()
                          .RUN_AVERAGE_TABLE.getNamespaceRunAverageInMillis(con,
                                  this.flowChartName);
        }

        public long getResult() {
            return this.result;
        }

        private long result;
        private String flowChartName;

        private GetAverageFlowChartRunTime(String flowChartName) {
            this.flowChartName = flowChartName;
        }
    }

    /**
     * Connection work for one action's average runtime within a flow chart, passing null for the
     * last two store arguments.
     */
    private static class GetAverageActionRunTime
        extends UseAndCloseConnectionExternal {
        public void doDatabaseWork(Master master, Connection con, Logger log)
            throws Exception {
            this.result = master.getStore()
                          .getAverageRuntime(con, this.flowChartName,
                                  this.actionName, null, null);
        }

        public long getResult() {
            return this.result;
        }

        private long result;
        private String flowChartName;
        private String actionName;

        private GetAverageActionRunTime(String flowChartName, String actionName) {
            this.flowChartName = flowChartName;
            this.actionName = actionName;
        }
    }

    /**
     * Connection work that stores the wait average, in milliseconds, for one flow chart name; it
     * reads 0 before doDatabaseWork runs.
     */
    private static class GetAverageFlowChartWaitTime
        extends UseAndCloseConnectionExternal {
        public void doDatabaseWork(Master master, Connection con, Logger log)
            throws Exception {
            this.result = master.getStore().getTableValidator()
                          .RUN_AVERAGE_TABLE.getNamespaceWaitAverageInMillis(con,
                                  this.flowChartName);
        }

        public long getResult() {
            return this.result;
        }

        private long result;
        private String flowChartName;

        private GetAverageFlowChartWaitTime(String flowChartName) {
            this.flowChartName = flowChartName;
        }
    }

    /**
     * Connection work for one action's average wait time, passing null for the last two store
     * arguments, like the runtime variant.
     */
    private static class GetAverageActionWaitTime
        extends UseAndCloseConnectionExternal {
        public void doDatabaseWork(Master master, Connection con, Logger log)
            throws Exception {
            this.result = master.getStore()
                          .getAverageWaitTime(con, this.flowChartName,
                                  this.actionName, null, null);
        }

        public long getResult() {
            return this.result;
        }

        private long result;
        private String flowChartName;
        private String actionName;

        private GetAverageActionWaitTime(String flowChartName, String actionName) {
            this.flowChartName = flowChartName;
            this.actionName = actionName;
        }
    }

    /**
     * Connection work that fetches the detail markup for the action history row with key pk. The
     * result stays null until doDatabaseWork runs, and write emits nothing for null.
     */
    private static class GetActionHistoryDetails
        extends UseAndCloseConnectionExternal {
        public void doDatabaseWork(Master master, Connection con, Logger log)
            throws Exception {
            this.result = master.getStore()
                          .getActionHistoryDetails(con, this.flowChartName,
                                  this.pk, log);
        }

        public String getResult() {
            return this.result;
        }

        private String result;
        private String flowChartName;
        private long pk;

        private GetActionHistoryDetails(String flowChartName, long pk) {
            this.flowChartName = flowChartName;
            this.pk = pk;
        }
    }

    /**
     * Writes one action-history element: a properties block of type Action History, followed by
     * the fetched detail string written as-is. Each call makes three database round trips: two
     * averages and the details. The cast means the iterator must yield ActionHistoryImpl objects;
     * any other type throws ClassCastException, which writeReport logs.
     */
    private final void writeActionHistoryProperties(ObjectOutputStream out,
        ActionHistory actionHistory)
        throws IOException, EngineException {
        write(ElementNames.open("action-history"), out);
        write(ElementNames.open("properties",
                                "type", ACTION_HISTORY), out);
        writeProperty(ACTION_NAME,
            ElementNames.wrapWithCDATA(actionHistory.getActionName()), out);
        writeProperty(START,
            (actionHistory.getStartTimestamp() == null)
            ? null
            : Long.toString(actionHistory.getStartTimestamp().getTime()), out);
        writeProperty(END,
            (actionHistory.getExitTimestamp() == null)
            ? null
            : Long.toString(actionHistory.getExitTimestamp().getTime()), out);
        writeProperty(RUNTIME, Long.toString(actionHistory.getRuntime()), out);
        // The action's namespace serves as the flow chart name for the average lookups and the
        // detail lookup, and each getter adds the group prefix to it.
        writeProperty(AVG_RUNTIME,
            Long.toString(getAverageActionRunTime(actionHistory.getNamespace(),
                    actionHistory.getActionName())), out);
        writeProperty(WAIT_TIME, Long.toString(actionHistory.getWaitTime()), out);
        writeProperty(AVG_WAIT_TIME,
            Long.toString(getAverageActionWaitTime(
                    actionHistory.getNamespace(), actionHistory.getActionName())),
            out);
        write(ElementNames.close("properties"), out);
        write(getActionHistoryDetails(actionHistory.getNamespace(),
                ((ActionHistoryImpl) actionHistory).getLastActionHistoryPk()),
            out);
        write(ElementNames.close("action-history"), out);
    }

    /**
     * Writes the properties block of type Flow Chart Run. The start of the run must be non-null
     * because it is read without a check; a null end is written as a null-flagged value.
     */
    private final void writeFlowChartRunProperties(ObjectOutputStream out,
        FlowChartRun flowChartRun)
        throws IOException, EngineException {
        write(ElementNames.open("properties",
                                "type", FLOW_CHART_RUN), out);
        writeProperty(FLOW_CHART_NAME,
            ElementNames.wrapWithCDATA(flowChartRun.getFlowChartName()), out);
        writeProperty(START,
            Long.toString(flowChartRun.getStartOfRun().getTime()), out);
        writeProperty(END,
            (flowChartRun.getEndOfRun() == null)
            ? null
            : Long.toString(flowChartRun.getEndOfRun().getTime()), out);
        writeProperty(RUNTIME, Long.toString(flowChartRun.getRuntime()), out);
        writeProperty(AVG_RUNTIME,
            Long.toString(getAverageFlowChartRunTime(flowChartRun.getFlowChartName())),
            out);
        writeProperty(WAIT_TIME,
            Long.toString(getFlowChartWaitTime(flowChartRun.getFlowChartName())),
            out);
        writeProperty(AVG_WAIT_TIME,
            Long.toString(getAverageFlowChartWaitTime(
                    flowChartRun.getFlowChartName())), out);
        write(ElementNames.close("properties"), out);
    }

    /**
     * Entries come out in HashMap iteration order, not sorted by name or runtime, and the names
     * are written without a CDATA wrapper.
     */
    private final void writeLongestRunProperties(ObjectOutputStream out,
        Map longestRuns)
        throws IOException {
        write(ElementNames.open("properties",
                                "type", LONGEST_RUNS), out);

        for (Iterator it = longestRuns.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            writeProperty((String) entry.getKey(), entry.getValue().toString(),
                out);
        }

        write(ElementNames.close("properties"), out);
    }

    /**
     * Writes property, name and value elements with no escaping, so callers wrap free text in
     * CDATA. For example, name RT with value 42 puts 42 inside value. A null value produces a
     * value element carrying the NULL and TRUE attribute pair and no content.
     */
    private final void writeProperty(String name, String value,
        ObjectOutputStream out)
        throws IOException {
        write(ElementNames.open("property"), out);
        write(ElementNames.open("name"), out);
        write(name, out);
        write(ElementNames.close("name"), out);

        if (value == null) {
            write(ElementNames.open("value", NULL, TRUE), out);
        } else {
            write(ElementNames.open("value"), out);
            write(value, out);
        }

        write(ElementNames.close("value"), out);
        write(ElementNames.close("property"), out);
    }

    /**
     * Builds a work object with the group-prefixed name, runs it through doWork and reads its
     * result; an EngineException from the handler reaches the caller. The other average and detail
     * getters below follow the same steps.
     */
    private final long getAverageFlowChartRunTime(String flowChartName)
        throws EngineException {
        GetAverageFlowChartRunTime work = new GetAverageFlowChartRunTime(addGroupName(
                    flowChartName));
        doWork(work);

        return work.getResult();
    }

    private final long getAverageFlowChartWaitTime(String flowChartName)
        throws EngineException {
        GetAverageFlowChartWaitTime work = new GetAverageFlowChartWaitTime(addGroupName(
                    flowChartName));
        doWork(work);

        return work.getResult();
    }

    private final long getFlowChartWaitTime(String flowChartName) {
        return 0;
    }

    private final long getAverageActionRunTime(String flowChartName,
        String actionName)
        throws EngineException {
        GetAverageActionRunTime work = new GetAverageActionRunTime(addGroupName(
                    flowChartName), actionName);
        doWork(work);

        return work.getResult();
    }

    private final long getAverageActionWaitTime(String flowChartName,
        String actionName)
        throws EngineException {
        GetAverageActionWaitTime work = new GetAverageActionWaitTime(addGroupName(
                    flowChartName), actionName);
        doWork(work);

        return work.getResult();
    }

    private final String getActionHistoryDetails(String flowChartName, long fk)
        throws EngineException {
        GetActionHistoryDetails work = new GetActionHistoryDetails(addGroupName(
                    flowChartName), fk);
        doWork(work);

        return work.getResult();
    }

    /**
     * Null strings are skipped; any other string is encoded as UTF-8 and written as raw bytes, so
     * a character outside ASCII takes more than one byte.
     */
    private final void write(String string, ObjectOutputStream out)
        throws IOException {
        if (string != null) {
            out.write(string.getBytes(CHARSET));
        }
    }

    /**
     * The first run of a name stores its runtime; later runs keep the larger value. For example,
     * runtimes 30, 50 and 40 for chart A leave A mapped to 50.
     */
    private final void determineLongestRun(FlowChartRun run, Map longestRuns) {
        if (longestRuns.containsKey(run.getFlowChartName())) {
            Long current = new Long(run.getRuntime());
            Long previous = (Long) longestRuns.get(run.getFlowChartName());
            longestRuns.put(run.getFlowChartName(),
                (current.longValue() > previous.longValue()) ? current : previous);
        } else {
            longestRuns.put(run.getFlowChartName(),
                new Long(run.getRuntime()));
        }
    }

    /**
     * Every database lookup goes through the single TransactionHandler created in the constructor.
     */
    private final void doWork(UseAndCloseConnection work)
        throws EngineException {
        this.transactionHandler.executeAndThrowEngineException(work);
    }

    /**
     * The window's bounds are the run's start and its end, or now for a run that has not ended;
     * the name arrives already group-prefixed.
     */
    private final ActionHistoryIterator getActionHistoryIterator(
        String flowChartName, Date lowerBound, Date upperBound)
        throws SQLException {
        return new ActionHistoryIteratorImpl(this.master,
            new ActionHistoryRetrievalStrategy(this.master.getStore(),
                flowChartName, lowerBound, upperBound),
            this.transactionHandler);
    }

    /**
     * Adds a leading slash and the group name directly before the flow chart name, with no
     * separator in between. With group g, the name /flow becomes /g/flow, and the name flow
     * becomes /gflow.
     */
    private final String addGroupName(String flowChartName) {
        if (this.groupname == null) {
            return flowChartName;
        }

        return new StringBuffer().append("/").append(this.groupname)
                .append(flowChartName).toString();
    }

    /**
     * The report's logger and the transaction handler both use the master's client logger.
     */
    public ReportImpl(Master master, String groupname, String namespace,
        Date lowerBound, Date upperBound) {
        this.master = master;
        this.log = master.getClientLogger();
        this.namespace = namespace;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.groupname = groupname;
        this.transactionHandler = new TransactionHandler(master,
                master.getClientLogger());
    }
}
