/*
 * Provides the engine's helper services: null-checked date comparisons, evaluation of
 * time-expression strings through Evaluator with the business interval wrapped in a
 * BusinessFilter, and assembly of cron expression objects from cloned slices. It also formats and
 * parses dates and timestamps with fixed US-locale patterns, creates flow charts and business
 * processes with slash-prefixed names, and merges every factories.properties resource into one
 * Properties object. The timestamp methods build on the date methods. They swap the millisecond
 * field for a nine-digit nanosecond field, so the full fraction of a Timestamp survives the round
 * trip through text. The only shared state is a pair of static Class caches used by the static
 * bean-info methods.
 */
package prisato;

import flux.Action;
import flux.AllowableBusinessInterval;
import flux.BusinessInterval;
import flux.BusinessIntervalFactory;
import flux.CatalogNode;
import flux.Cron;
import flux.CronColumn;
import flux.CronForLoop;
import flux.CronOr;
import flux.CronSlice;
import flux.EngineException;
import flux.EngineHelper;
import flux.FlowChart;
import flux.Relative;
import flux.TimeExpression;
import flux.bpm.BusinessProcess;
import flux.messaging.MessagingHelper;
import flux.security.SecurityHelper;

import prisato.businessinterval.BusinessIntervalFactoryImpl;
import prisato.crontab.CronTab;
import prisato.crontab.CrontabParser;
import prisato.messaging.MessagingHelperImpl;
import prisato.security.SecurityHelperImpl;
import prisato.store.sql.persist.PublicFieldFinder;
import prisato.store.sql.persist.SerializeStrategy;
import prisato.time_expression.BusinessFilter;
import prisato.time_expression.Conditional;
import prisato.time_expression.CronSliceDev;
import prisato.time_expression.Cron_Exp;
import prisato.time_expression.Cron_Slice;
import prisato.time_expression.Evaluator;
import prisato.time_expression.For_Loop;
import prisato.time_expression.Or;
import prisato.time_expression.Relative_Exp;
import prisato.util.NamespaceParser;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;

/**
 * Default implementation of <code>EngineHelper</code>.
 */
@SuppressWarnings("deprecation")
public class EngineHelperImpl implements EngineHelper {
    /**
     * The name of the file which has the properties to load into the properties the method getApplicationProperties() produces.
     */
    private static final String FACTORIES_FILE = "factories.properties";

    /**
     * Date format, including the time zone, used by makeDate().
     */
    private static final String SPEC = "yyyy MMM d HH:mm:ss.SSS zzzz";

    /**
     * Date format without a time zone portion, used by makeDateInDefaultTimeZone().
     */
    private static final String SPEC_DEFAULT_TIME_ZONE = "yyyy MMM d HH:mm:ss.SSS";

    /**
     * Resolved by name on the first call to getBeanInfoForFlowChart and reused by later calls.
     */
    private static Class flowChartImplClass;

    /**
     * Resolved by name on the first call to getBeanInfoForBusinessProcess and reused by later
     * calls.
     */
    private static Class businessProcessImplClass;

    public SortedSet getPersistentVariableFields(Class persistentVariable) {
        return PublicFieldFinder.getVariableFields(persistentVariable);
    }

    @Override
    public BusinessInterval makeBusinessInterval(String name) {
        // A new factory is built on every call, and only the interval it returns is kept.
        return makeBusinessIntervalFactory().makeBusinessInterval(name);
    }

    @Override
    public BusinessIntervalFactory makeBusinessIntervalFactory() {
        return new BusinessIntervalFactoryImpl();
    }

    /**
     * The comparison is strict, so two equal dates give false. Either argument being null raises
     * IllegalArgumentException before any comparison.
     */
    public boolean after(Date date1, Date date2) {
        if (date1 == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date1"));
        }
        if (date2 == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date2"));
        }
        return date1.after(date2);
    }

    /**
     * A fresh BusinessFilter wraps the interval on each call. Evaluator computes one step from
     * relativeTo in the given zone.
     */
    public Date applyTimeExpression(Date relativeTo, String timeExpression, AllowableBusinessInterval businessInterval, TimeZone timeZone) throws EngineException {
        BusinessFilter filter = new BusinessFilter(businessInterval);
        return Evaluator.applyTimeExpression(relativeTo, timeExpression, filter, timeZone);
    }

    /**
     * The filter is built once and shared by all steps. Each step starts from the previous step's
     * result. With count 3 the expression is applied to relativeTo, then to that result, then once
     * more, so the third application is returned. Count 0 skips the loop and returns relativeTo
     * unchanged. A negative count or a null expression is rejected before any evaluation.
     */
    public Date applyTimeExpression(Date relativeTo, String timeExpression, AllowableBusinessInterval businessInterval, TimeZone timeZone, int count) throws EngineException {
        BusinessFilter calendar = new BusinessFilter(businessInterval);
        if (count < 0) {
            throw new IllegalArgumentException(ErrorMessages.makeCountMustBeGreaterThanOrEqualToZeroError());
        }
        if (timeExpression == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("timeExpression"));
        }
        for (int index = 0; index < count; index++) {
            relativeTo = Evaluator.applyTimeExpression(relativeTo, timeExpression, calendar, timeZone);
        }
        return relativeTo;
    }

    public Date applyTimeExpression(String timeExpression, AllowableBusinessInterval businessInterval, TimeZone timeZone) throws EngineException {
        // The current time is read when the call is made and used as the starting point.
        return applyTimeExpression(new Date(/* now */), timeExpression, businessInterval, timeZone);
    }

    public Date applyTimeExpression(String timeExpression, AllowableBusinessInterval businessInterval, TimeZone timeZone, int count) throws EngineException {
        // Starts from the current time and applies the expression count times through the overload
        // above.
        return applyTimeExpression(new Date(), timeExpression, businessInterval, timeZone, count);
    }

    /**
     * The comparison is strict, so equal dates give false. Both arguments must be non-null.
     */
    public boolean before(Date date1, Date date2) {
        if (date1 == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date1"));
        }
        if (date2 == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date2"));
        }
        return date1.before(date2);
    }

    /**
     * Returns negative, zero or positive as date1 is earlier than, equal to or later than date2,
     * after the same null checks.
     */
    public int compareTo(Date date1, Date date2) {
        if (date1 == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date1"));
        }
        if (date2 == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date2"));
        }
        return date1.compareTo(date2);
    }

    /**
     * The byte format is whatever SerializeStrategy defines. serialize produces bytes through the
     * same class.
     */
    @Override
    public Object deserialize(byte[] serializedObject) throws IOException, ClassNotFoundException {
        return SerializeStrategy.deserialize(serializedObject);
    }

    /**
     * Date.equals compares millisecond values. A null argument raises IllegalArgumentException
     * instead of returning false.
     */
    public boolean equals(Date date1, Date date2) {
        if (date1 == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date1"));
        }
        if (date2 == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date2"));
        }
        return date1.equals(date2);
    }

    @Override
    public boolean fallsOn(Date date, String unit) {
        if (date == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date"));
        }
        try {
            // No business filter or time zone is supplied, so Conditional checks the unit without
            // either.
            return Conditional.checkCondition(date, unit, null, null);
        }
        catch (EngineException e) {
            // Only the message is carried into the unchecked exception, and the EngineException
            // itself is not attached as the cause.
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    public boolean fallsOn(Date date, String unit, AllowableBusinessInterval businessInterval, TimeZone timeZone) {
        // The filter is built before the date check runs, so it is created even when the call then
        // fails on a null date.
        BusinessFilter calendar = new BusinessFilter(businessInterval);
        if (date == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date"));
        }
        try {
            return Conditional.checkCondition(date, unit, calendar, timeZone);
        }
        catch (EngineException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public CatalogNode getActionCatalog() throws EngineException {
        // A new root node is returned on every call, so callers never share one instance.
        return new RootCatalogNode();
    }

    public Properties getApplicationProperties() throws EngineException {
        // loadAll can return several resources with the same name. Each one is loaded into the
        // same Properties below in list order, so a key defined in more than one file keeps the
        // value from the last file loaded.
        Loader loader = new Loader();
        List loadedResources = loader.loadAll(FACTORIES_FILE);
        Properties factories = new Properties();
        // A null list means no resource could be found at all. A list whose entry yields a null
        // stream fails inside the loop instead.
        if (loadedResources == null) {
            throw new IllegalArgumentException(ErrorMessages.makeCouldNotFindConfigFileError(FACTORIES_FILE));
        }
        Iterator it = loadedResources.iterator();
        while (it.hasNext()) {
            Loaded loaded = (Loaded) it.next();
            InputStream factoriesInputStream = null;
            try {
                factoriesInputStream = loaded.getResource();
                if (factoriesInputStream == null) {
                    throw new IllegalArgumentException(ErrorMessages.makeFactoryNotFoundError(FACTORIES_FILE));
                }
                // Properties.load adds to the existing entries rather than clearing them, which is
                // what merges the files.
                factories.load(factoriesInputStream);
            }
            catch (IOException e) {
                // A read failure stops the whole load, so no partially merged result is returned.
                throw new EngineException(e);
            }
            finally {
                // Closing in finally releases the stream even when load throws. A failure while
                // closing is swallowed so that it cannot hide the result or the original
                // exception.
                try {
                    if (factoriesInputStream != null) {
                        factoriesInputStream.close();
                    }
                }
                catch (IOException e) {
                    // Cannot handle. Ok to ignore.
                }
            }
        }
        return factories;
    }

    @Override
    public BeanInfo getBeanInfo(FlowChart flowChart) {
        try {
            // Uses the runtime class, so properties of any subclass are included. A null flow
            // chart fails with NullPointerException from getClass.
            return Introspector.getBeanInfo(flowChart.getClass());
        }
        catch (IntrospectionException e) {
            return null;
        }
    }

    public static BeanInfo getBeanInfoForFlowChart() {
        try {
            // Resolves the class only while the cache is empty. classForName turns a missing class
            // into NoClassDefFoundError. An introspection failure gives null rather than an
            // exception.
            return Introspector.getBeanInfo(flowChartImplClass != null ?  flowChartImplClass : (flowChartImplClass = classForName("prisato.FlowChartImpl")));
        }
        catch (IntrospectionException e) {
            return null;
        }
    }

    public static BeanInfo getBeanInfoForBusinessProcess() {
        try {
            // Same lazy lookup and caching as for the flow chart class, here for the business
            // process class.
            return Introspector.getBeanInfo(businessProcessImplClass != null ?  businessProcessImplClass : (businessProcessImplClass = classForName("prisato.BusinessProcessImpl")));
        }
        catch (IntrospectionException e) {
            return null;
        }
    }

    public BeanInfo getBeanInfo(Action action) {
        try {
            // Introspects the action's runtime class. An introspection failure returns null
            // instead of throwing.
            return Introspector.getBeanInfo(action.getClass());
        }
        catch (IntrospectionException e) {
            return null;
        }
    }

    public TimeZone getTimeZone(String timeZone) {
        // Null and the empty string are rejected together, before the list of zone IDs is scanned.
        if (timeZone == null || timeZone.equals("")) {
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("timeZone"));
        }
        // TimeZone.getTimeZone falls back to GMT for an ID it cannot understand. Matching exactly
        // against the available IDs makes an unknown or misspelled ID fail instead. Custom IDs
        // that are absent from that list, such as offset forms, are rejected too.
        String[] ids = TimeZone.getAvailableIDs();
        for (int index = 0; index < ids.length; index++) {
            if (ids[index].equals(timeZone)) {
                return TimeZone.getTimeZone(timeZone);
            }
        }
        throw new IllegalArgumentException(ErrorMessages.makeIllegalTimeZoneError(timeZone));
    }

    @Override
    public Cron makeCron() {
        return new Cron_Exp();
    }

    @Override
    public Cron makeCron(CronSlice slice) {
        // The slice must be a CronSliceDev, or the cast throws ClassCastException.
        return new Cron_Exp((CronSliceDev) slice);
    }

    @Override
    public CronForLoop makeCronForLoop(CronSlice startConstraint, CronSlice endConstraint, CronSlice incrementConstraint) {
        // Passes a null count to the shared builder. The int overloads box their count.
        return makeCronForLoop(startConstraint, endConstraint, incrementConstraint, null);
    }

    @Override
    public CronForLoop makeCronForLoop(CronSlice startConstraint, CronSlice endConstraint, CronSlice incrementConstraint, int count) {
        return makeCronForLoop(startConstraint, endConstraint, incrementConstraint, new Integer(count));
    }

    @Override
    public CronForLoop makeCronForLoop(CronSlice startConstraint, CronSlice incrementConstraint, int count) {
        // This variant has no end constraint, so null is passed in its place.
        return makeCronForLoop(startConstraint, null, incrementConstraint, new Integer(count));
    }

    private final CronForLoop makeCronForLoop(CronSlice startConstraint, CronSlice endConstraint, CronSlice incrementConstraint, Integer count) {
        // Each non-null constraint is cloned first, so later changes the caller makes to its own
        // slices do not reach the loop. A null constraint stays null.
        For_Loop for_loop = new For_Loop(attemptClone(startConstraint), attemptClone(endConstraint), attemptClone(incrementConstraint), count);
        // The cast requires makeCron to return a CronForLoop when given a For_Loop slice;
        // otherwise it throws ClassCastException.
        return (CronForLoop) makeCron(for_loop);
    }

    private final CronSliceDev attemptClone(CronSlice slice) {
        // A null slice is passed through, so the optional end constraint can be omitted.
        if (slice == null) {
            return null;
        }
        try {
            // A slice that is not a CronSliceDev fails the cast with ClassCastException. A clone
            // failure is rethrown unchecked.
            return (CronSliceDev) ((CronSliceDev) slice).clone();
        }
        catch (CloneNotSupportedException e) {
            throw new NestedIllegalStateException(e);
        }
    }

    @Override
    public CronOr makeCronOr(Set cronSlices) {
        // An or-expression needs at least two operands, so null, empty and single-element sets are
        // all rejected.
        if (cronSlices == null || cronSlices.size() < 2) {
            throw new IllegalArgumentException(ErrorMessages.makeNeedMoreCronSlicesForOr());
        }
        boolean first = true;
        CronSliceDev parent = null;
        Iterator iterator = cronSlices.iterator();
        // Builds a left-nested chain in the set's iteration order from clones of the slices. For
        // slices a, b, c the result is Or(Or(a, b), c). The grouping therefore follows whatever
        // order the set yields.
        while (iterator.hasNext()) {
            CronSliceDev cronSlice = null;
            try {
                cronSlice = (CronSliceDev) ((CronSliceDev) iterator.next()).clone();
            }
            catch (CloneNotSupportedException e) {
                throw new NestedIllegalStateException(e);
            }
            if (first) {
                parent = cronSlice;
                first = false;
            }
            else {
                parent = new Or(parent, cronSlice);
            }
        }
        return (CronOr) makeCron(parent);
    }

    public CronSlice makeCronSlice(CronColumn start, CronColumn end) {
        // The columns are passed on as given, with no copying or null check here.
        return new Cron_Slice(start, end);
    }

    public String makeDate(Date date) {
        // SPEC ends with the full time zone name, so the text identifies the zone it was formatted
        // in.
        return makeDatePrivately(date, SPEC);
    }

    public Date makeDate(String date) {
        // Parses text in SPEC form. The zone name in the text determines the instant.
        return makeDatePrivately(date, SPEC);
    }

    public String makeDateInDefaultTimeZone(Date date) {
        // SPEC_DEFAULT_TIME_ZONE has no zone field, so the formatter renders the time in the JVM's
        // default zone.
        return makeDatePrivately(date, SPEC_DEFAULT_TIME_ZONE);
    }

    public Date makeDateInDefaultTimeZone(String date) {
        // The text carries no zone, so it is read as a time in the JVM's default zone.
        return makeDatePrivately(date, SPEC_DEFAULT_TIME_ZONE);
    }

    @Override
    public BusinessProcess makeBusinessProcess() {
        // Uses the root name, the same value that adjustNameWithSlashIfNeeded gives for null or
        // empty input.
        return makeBusinessProcess("/");
    }

    @Override
    public BusinessProcess makeBusinessProcess(String name) {
        BusinessProcess bp = new BusinessProcessImpl();
        // The name is normalized before it is set, so every process created here has a name
        // beginning with a slash.
        name = adjustNameWithSlashIfNeeded(name);
        bp.setName(name);
        return bp;
    }

    @Override
    public BusinessProcess makeBusinessProcess(FlowChart flowChart) {
        // Only FlowChartImpl is accepted; any other FlowChart implementation fails the cast.
        return new BusinessProcessImpl((FlowChartImpl) flowChart);
    }

    @Override
    public FlowChart makeFlowChart() {
        return makeFlowChart("/");
    }

    @Override
    public FlowChart makeFlowChart(String name) {
        FlowChart fc = new FlowChartImpl();
        name = adjustNameWithSlashIfNeeded(name);
        fc.setName(name);
        return fc;
    }

    @Override
    public List makeFlowChartsFromCrontab(InputStream crontabInputStream) throws EngineException {
        // The whole stream is parsed first. Each CronTab entry then becomes one flow chart through
        // makeJob, which receives this helper, and the result keeps the parser's order.
        List list = new CrontabParser(crontabInputStream).parse();
        List flowCharts = new LinkedList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            CronTab tab = (CronTab) it.next();
            flowCharts.add(tab.makeJob(this));
        }
        return flowCharts;
    }

    public MessagingHelper makeMessagingHelper() {
        return new MessagingHelperImpl();
    }

    @Override
    public Relative makeRelative() {
        return new Relative_Exp();
    }

    @Override
    public SecurityHelper makeSecurityHelper() {
        return new SecurityHelperImpl();
    }

    @Override
    public TimeExpression makeTimeExpression(String timeExpression) throws EngineException {
        // Evaluator decides the kind of the expression. Relative expressions get a Relative_Exp
        // and all others a Cron_Exp. The original string is then passed to accept on that object.
        boolean isRelative = Evaluator.isRelative(timeExpression);
        TimeExpression te;
        if (isRelative) {
            te = makeRelative();
        }
        else {
            te = makeCron();
        }
        te.accept(timeExpression);
        return te;
    }

    public Timestamp makeTimestamp(String timestamp) {
        // Expects the zone-bearing form produced by makeTimestamp(Timestamp).
        return makeTimestampPrivately(timestamp, false);
    }

    private final String adjustNameWithSlashIfNeeded(String name) {
        // Null or empty becomes the root name. Any other name without a leading slash gets one, so
        // "jobs/a" becomes "/jobs/a" while "/x" is left unchanged.
        if (name == null || name.equals("")) {
            name = "/";
        }
        if (!name.startsWith("/")) {
            name = new StringBuffer("/").append(name).toString();
        }
        return name;
    }

    private final Timestamp makeTimestampPrivately(String timestamp, boolean defaultTimeZone) {
        // Null or empty input is rejected before trimming, so input made only of spaces gets past
        // this check and fails later.
        if (timestamp == null || timestamp.equals("")) {
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("timestamp"));
        }
        timestamp = timestamp.trim();
        Timestamp ts = null;
        // The first dot separates the date-time text from the fractional seconds. Without one the
        // text is rejected as badly formatted.
        int dotLoc = timestamp.indexOf(".");
        if (dotLoc < 0) {
            throw new IllegalArgumentException(ErrorMessages.makeTimeFormatError(timestamp));
        }
        int start = dotLoc + 1;
        String str = timestamp.substring(start); // to get the nano portion and time zone (if specified).
        // The fraction runs up to the first space after the dot. Whatever follows, including that
        // space, is the zone text. In the default-zone form there is no space, so the whole
        // remainder is the fraction.
        int tzStart = str.indexOf(" ");
        String endStr = "";
        String nanoStr = str;
        String dateStr = timestamp.substring(0, dotLoc);
        if (tzStart >= 0) {
            endStr = str.substring(tzStart);
            nanoStr = str.substring(0, tzStart);
        }
        // The digits are read as a whole number of nanoseconds, not as a decimal fraction.
        // ".000001500" gives 1500 ns, while ".5" gives 5 ns and not half a second. Non-digit text
        // throws NumberFormatException.
        int nano = Integer.valueOf(nanoStr).intValue();
        // The fraction is replaced with ".000" so the SSS field parses to zero milliseconds. The
        // full fraction is restored through setNanos below.
        String resultStr = new StringBuffer().append(dateStr).append(".000").append(endStr).toString();
        Date date;
        if (defaultTimeZone) {
            date = makeDateInDefaultTimeZone(resultStr);
        }
        else {
            date = makeDate(resultStr);
        }
        ts = new Timestamp(date.getTime());
        // setNanos replaces the whole fractional second. A value above 999999999 makes Timestamp
        // reject it with IllegalArgumentException.
        ts.setNanos(nano);
        return ts;
    }

    public String makeTimestamp(Timestamp timestamp) {
        // Produces the zone-bearing text that makeTimestamp(String) parses back.
        return makeTimestampPrivately(timestamp, false);
    }

    @Override
    public Timestamp makeTimestampInDefaultTimeZone(String timestamp) {
        return makeTimestampPrivately(timestamp, true);
    }

    public String makeTimestampInDefaultTimeZone(Timestamp timestamp) {
        // Produces the zone-less text that makeTimestampInDefaultTimeZone(String) parses back.
        return makeTimestampPrivately(timestamp, true);
    }

    private final String makeTimestampPrivately(Timestamp timestamp, boolean defaultTimeZone) {
        String resultStr = "";
        // Only the milliseconds go through the date formatter. The nanoseconds are added
        // separately below. A null timestamp fails here with NullPointerException.
        Date date = new Date(timestamp.getTime());
        String dateStr;
        if (defaultTimeZone) {
            dateStr = makeDateInDefaultTimeZone(date);
        }
        else {
            dateStr = makeDate(date);
        }
        // Everything before the first dot is kept. The formatted milliseconds after it are
        // discarded.
        int dotLoc = dateStr.indexOf(".");
        String startStr = dateStr.substring(0, dotLoc);
        String nanoString = Integer.toString(timestamp.getNanos());
        // Left-pad the nanoseconds to nine digits
        nanoString = new StringBuffer().append("000000000".substring(nanoString.length())).append(nanoString).toString();
        resultStr = new StringBuffer().append(startStr).append(".").append(nanoString).toString();
        // Only the zone-bearing format has text after the milliseconds. From the first space
        // onward it is the zone name, which is appended after the nanoseconds.
        if (!defaultTimeZone) {
            String nanoStr = dateStr.substring(dotLoc + 1);
            String tzStr = nanoStr.substring(nanoStr.indexOf(" "));
            resultStr = new StringBuffer().append(resultStr).append(tzStr).toString();
        }
        return resultStr;
    }

    public Date max(Date date1, Date date2) {
        if (date1 == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date1"));
        }
        if (date2 == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date2"));
        }
        // On a tie, date1 is returned.
        if (date1.getTime() >= date2.getTime()) {
            return date1;
        }
        else {
            return date2;
        }
    }

    public Date min(Date date1, Date date2) {
        if (date1 == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date1"));
        }
        if (date2 == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("date2"));
        }
        // On a tie, date1 is returned.
        if (date1.getTime() <= date2.getTime()) {
            return date1;
        }
        else {
            return date2;
        }
    }

    public Date skip(Date start, Date limit, String timeExpression, AllowableBusinessInterval businessInterval) throws EngineException {
        BusinessFilter calendar = new BusinessFilter(businessInterval);
        // A repeat count of -1 is never decremented, so the only stop is passing the limit.
        // Requiring progress means an expression that does not advance the time throws instead of
        // looping forever.
        return skip(start, limit, timeExpression, calendar, -1, true);
    }

    public Date skip(Date start, Date limit, String timeExpression, AllowableBusinessInterval businessInterval, int count) throws EngineException {
        BusinessFilter calendar = new BusinessFilter(businessInterval);
        // A negative count raises EngineException here rather than IllegalArgumentException. A
        // count of 0 returns start unchanged.
        if (count < 0) {
            throw new EngineException("repeat count must be more than 0");
        }
        // Progress is not required here because the count alone bounds the loop.
        return skip(start, limit, timeExpression, calendar, count, false);
    }

    @Override
    public String useLastResult() {
        // The returned token refers to the last result as a whole.
        return "RESULT";
    }

    @Override
    public String useLastResult(String field) {
        if (field != null && !field.equals("")) {
            // Builds "RESULT." followed by the field, so "total" gives "RESULT.total".
            return new StringBuffer("RESULT.").append(field).toString();
        }
        else {
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("field"));
        }
    }

    @Override
    public List getNameComponents(String namespace) {
        // The components come back ordered from the root to the leaf.
        return NamespaceParser.parse(namespace, NamespaceParser.Order.ROOT_TO_LEAF);
    }

    /**
     * Returns a <code>Date</code> object represented by <i>date</i>. <i>spec</i> is used to parse the string representation of a date.
     *
     * @param date
     *            The string representation of a date.
     * @param spec
     *            The format specification for parsing a string representation intended to mean a date.
     * @return <code>java.util.Date</code> object based on the <i>spec</i>.
     * @exception <code>IllegalArgumentException</code> if <i>date</i> doesn't represent a valid date based on <i>spec</i>.
     */
    private final Date makeDatePrivately(String date, String spec) {
        // Null and empty text are rejected before a formatter is built.
        if (date == null || date.equals("")) {
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("date"));
        }
        SimpleDateFormat dateFormatter = null;
        try {
            // A new formatter is created on every call because SimpleDateFormat instances are not
            // safe to share between threads. The US locale fixes the month names and zone names
            // that are accepted.
            dateFormatter = new SimpleDateFormat(spec, Locale.US);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(ErrorMessages.makeIllegalDateSpecificationError(spec));
        }
        // Lenient parsing rolls out-of-range fields over, so a day of 32 moves into the next month
        // instead of failing.
        dateFormatter.setLenient(true);
        // The ParsePosition form returns null on failure rather than throwing. It also accepts a
        // valid prefix and ignores any trailing text.
        Date result = dateFormatter.parse(date, new ParsePosition(0));
        if (result == null) {
            throw new IllegalArgumentException(ErrorMessages.makeIllegalDateSpecificationError(spec, date));
        }
        return result;
    }

    /**
     * Returns the date represented by date based on the date format of <i>spec</i>.
     *
     * @param date
     *            <code>Date</code> to map to a string representation.
     * @param spec
     *            Date format to apply to the representation.
     * @exception <code>IllegalArgumentException</code> if <i>date</i> cannot be represented by <i>spec</i>.
     * @return The representation of <i>date</i> based on the date format of <i>spec</i>.
     */
    private final String makeDatePrivately(Date date, String spec) {
        if (date == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullOrEmptyError("date"));
        }
        SimpleDateFormat dateFormatter = null;
        try {
            // A new US-locale formatter is created on every call, which keeps the output language
            // fixed and the formatter unshared.
            dateFormatter = new SimpleDateFormat(spec, Locale.US);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(ErrorMessages.makeIllegalDateSpecificationError(spec));
        }
        dateFormatter.setLenient(true);
        // Formats in the formatter's zone, which is the JVM default because no zone is set on it.
        String result = dateFormatter.format(date);
        if (result == null) {
            throw new IllegalArgumentException(ErrorMessages.makeIllegalDateSpecificationError(spec, date));
        }
        return result;
    }

    /**
     * Returns the date/time when <i>start</i> should transition to. It is one of the followings:
     * <li><code>start</code></li>
     * <li>The next date that matches <code>timeExpression</code> and <code>businessInterval</code>. The match must be closest to start and reoccur after start consecutively up to
     * <code>repeatCount</code> times.</li>
     *
     * @param start
     *            The initial date/time.
     * @param limit
     *            The jump limit date/time.
     * @param timeExpression
     *            The relative time expression.
     * @param calendar
     *            The business interval calendar.
     * @param repeatCount
     *            The number of repeats.
     * @param ensureProgress
     *            <code>true</code> if the progress is ensured. In a case of transition, it must be later than <code>start</code>; otherwise, EngineException will be thrown.
     *            <code>false</code>, otherwise.
     * @exception EngineException
     *                If ensureProgress flag is set to <code>true</code> and jump/transition differentiation is violated.
     * @return Next jump/transition date.
     */
    private final Date skip(Date start, Date limit, String timeExpression, BusinessFilter calendar, int repeatCount, boolean ensureProgress) throws EngineException {
        // The three inputs are checked before the loop. The loop itself only handles the business
        // filter and the count.
        if (start == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("start"));
        }
        if (limit == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("limit"));
        }
        if (timeExpression == null) {
            throw new IllegalArgumentException(ErrorMessages.makeNullError("timeExpression"));
        }
        Date result = start;
        // Steps while the current value has not passed the limit and the count has not run out.
        // The value that first crosses the limit is kept and returned. If each step adds ten
        // units, start 10 and limit 30 give 20, 30, then 40, and 40 is returned. A start already
        // beyond the limit is returned unchanged.
        while (result.getTime() <= limit.getTime() && repeatCount != 0) {
            // The time zone is always null here, so the evaluation does not use a caller-supplied
            // zone.
            Date newResult = Evaluator.applyTimeExpression(result, timeExpression, calendar, null);
            if (ensureProgress) {
                // A step that lands on or before the current value counts as no progress.
                if (newResult.getTime() <= result.getTime()) {
                    throw new EngineException(ErrorMessages.makeTimeExpressionDoesNotEnsureProgress(timeExpression));
                }
            }
            result = newResult;
            // A negative count stands for no count limit, so only positive counts are decremented.
            if (repeatCount > 0) {
                repeatCount--;
            }
        }
        return result;
    }

    public byte[] serialize(Object object) throws IOException {
        // The byte format is whatever SerializeStrategy defines, and deserialize reverses it
        // through the same class.
        return SerializeStrategy.serialize(object);
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes NoClassDefFoundError, so the lazy lookups above need
            // no throws clause. Only the message is kept.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
