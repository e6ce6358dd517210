package prisato.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.JavaAction;
import flux.KeyFlowContext;
import flux.SubState;
import flux.SuperState;
import flux.exceptionhandling.DatabaseExceptionAction;

import prisato.FlowChartImpl;
import prisato.store.sql.Engines;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.jupiter.api.Test;

/**
 * A database trigger, a database insert action and a database exception action against tables
 * of the test's own: the trigger waits for a new order, the insert action records it once, and the
 * exception action, whose connection comes from a data source looked up through JNDI, checks the
 * record with its condition.
 */
class DatabaseActionsJobTest {

    static final String ORDERS = "jdbc:hsqldb:mem:orders";

    static final Map RESULTS = Collections.synchronizedMap(new HashMap());

    /**
     * The JNDI naming of the test: binds database/orders to a data source of the orders database and
     * database/engine to one of an engine's database.
     */
    public static class Naming implements InitialContextFactory {
        public Context getInitialContext(Hashtable environment) {
            final JDBCDataSource dataSource = new JDBCDataSource();
            dataSource.setUrl(ORDERS);
            dataSource.setUser("SA");
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getName().equals("lookup") && "database/orders".equals(String.valueOf(args[0]))) {
                            return dataSource;
                        }
                        if (method.getName().equals("lookup") && "database/engine".equals(String.valueOf(args[0]))) {
                            JDBCDataSource engineDataSource = new JDBCDataSource();
                            engineDataSource.setUrl("jdbc:hsqldb:mem:jndi");
                            engineDataSource.setUser("SA");
                            return engineDataSource;
                        }
                        if (method.getName().equals("close")) {
                            return null;
                        }
                        throw new javax.naming.NameNotFoundException(String.valueOf(args == null ? null : args[0]));
                    }
                });
        }
    }

    public static class Record implements flux.ActionListener {
        public Object actionFired(KeyFlowContext context) throws Exception {
            RESULTS.put("check", Boolean.valueOf(((DatabaseExceptionAction.DatabaseExceptionActionResult) context.getLastResult()).result));
            return null;
        }
    }

    @Test
    void triggerInsertAndExceptionActionWorkOnTheTestsTables() throws Exception {
        Connection orders = DriverManager.getConnection(ORDERS, "SA", "");
        orders.createStatement().execute("CREATE TABLE ORDERS (ID INT, STATE VARCHAR(10))");
        orders.createStatement().execute("CREATE TABLE SHIPPED (ID INT)");
        Engine engine = Engines.start(Engines.hsql("database"));
        try {
            FlowChartImpl fc = (FlowChartImpl) Factory.makeInstance().makeEngineHelper().makeFlowChart("/database/database");
            DatabaseTrigger trigger = fc.makeDatabaseFactory().makeDatabaseTrigger("new orders");
            trigger.setStartAction(true);
            trigger.setJdbcDriver("org.hsqldb.jdbc.JDBCDriver");
            trigger.setJdbcUrl(ORDERS);
            trigger.setJdbcUsername("SA");
            trigger.setQuery("SELECT ID FROM ORDERS WHERE STATE = ?");
            trigger.setStringArgument(0, "NEW");

            DatabaseInsertAction ship = fc.makeDatabaseFactory().makeDatabaseInsertAction("ship");
            ship.setJdbcDriver("org.hsqldb.jdbc.JDBCDriver");
            ship.setJdbcUrl(ORDERS);
            ship.setJdbcUsername("SA");
            ship.setQueryStatement("SELECT ID FROM SHIPPED WHERE ID = 7");
            ship.setInsertStatement("INSERT INTO SHIPPED VALUES (7)");
            ship.setUpdateStatement("UPDATE SHIPPED SET ID = 7 WHERE ID = 7");

            DatabaseExceptionAction check = fc.makeExceptionHandlingFactory().makeDatabaseExceptionAction("check");
            check.setDataSource("database/orders");
            check.setDataSourceInitialContextFactory(Naming.class.getName());
            check.setQuery("SELECT COUNT(*), MAX(ID) FROM SHIPPED");
            check.setExceptionCondition("$1 = 1 AND $2 = 7");

            JavaAction record = fc.makeJavaAction("record");
            record.setListener(Record.class);

            trigger.addFlow(ship);
            ship.addFlow(check);
            check.addFlow(record);
            engine.put(fc);
            // The order comes after the trigger has found none and waits for its next poll.
            Thread.sleep(5000);
            assertEquals(1, engine.sizeByState("/database/database", SuperState.NORMAL, SubState.WAITING));
            orders.createStatement().execute("INSERT INTO ORDERS VALUES (7, 'NEW')");
            engine.join("/database/database", "+2m", "+1s");

            assertEquals(Boolean.TRUE, RESULTS.get("check"));
            ResultSet rs = orders.createStatement().executeQuery("SELECT COUNT(*) FROM SHIPPED");
            rs.next();
            assertEquals(1, rs.getInt(1));
        } finally {
            engine.dispose();
            orders.close();
        }
    }

    /** A null argument is bound as SQL NULL, so the query runs and matches no row. */
    @Test
    void anExceptionActionRunsItsQueryWithANullArgument() throws Exception {
        Engine engine = Engines.start(Engines.hsql("nullargument"));
        try {
            RESULTS.remove("check");
            FlowChartImpl fc = (FlowChartImpl) Factory.makeInstance().makeEngineHelper().makeFlowChart("/database/nullargument");
            DatabaseExceptionAction check = fc.makeExceptionHandlingFactory().makeDatabaseExceptionAction("check");
            check.setStartAction(true);
            check.setJdbcDriver("org.hsqldb.jdbc.JDBCDriver");
            check.setJdbcUrl(ORDERS);
            check.setJdbcUsername("SA");
            check.setQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_USERS WHERE USER_NAME = ?");
            check.setNullArgument(0);
            check.setExceptionCondition("$1 = 0");
            JavaAction record = fc.makeJavaAction("record");
            record.setListener(Record.class);
            check.addFlow(record);
            engine.put(fc);
            engine.join("/database/nullargument", "+30s", "+1s");

            assertEquals(Boolean.TRUE, RESULTS.get("check"));
        } finally {
            engine.dispose();
        }
    }

    /** The trigger's own state variable is hidden, so its XML carries the settings as properties alone. */
    @Test
    void aTriggersStateVariableIsLeftOutOfItsXml() throws Exception {
        FlowChartImpl fc = (FlowChartImpl) Factory.makeInstance().makeEngineHelper().makeFlowChart("/database/xml");
        DatabaseTrigger trigger = fc.makeDatabaseFactory().makeDatabaseTrigger("new orders");
        trigger.setJdbcUrl(ORDERS);
        trigger.setJdbcPassword("secret");
        java.io.ByteArrayOutputStream xml = new java.io.ByteArrayOutputStream();
        flux.xml.XmlFactory.makeInstance().makeXmlEngineHelper().makeXmlFromFlowCharts(Collections.singletonList(fc), xml, false);

        assertEquals(-1, xml.toString("UTF-8").indexOf("<variable-entry>"));
        FlowChart read = (FlowChart) flux.xml.XmlFactory.makeInstance().makeXmlEngineHelper()
            .makeFlowChartsFromXml(new java.io.ByteArrayInputStream(xml.toByteArray())).get(0);
        assertEquals(ORDERS, ((DatabaseTrigger) read.getAction("new orders")).getJdbcUrl());
    }

    /**
     * The engine takes its own connections from a data source looked up through JNDI and manages
     * the transactions itself.
     */
    @Test
    void theEngineRunsOnADataSourceFromJndi() throws Exception {
        java.util.Properties properties = new java.util.Properties();
        properties.setProperty("DATA_SOURCE", "database/engine");
        properties.setProperty("INITIAL_CONTEXT_FACTORY", Naming.class.getName());
        properties.setProperty("DATABASE_TYPE", "HSQL");
        properties.setProperty("SYSTEM_DELAY", "+1s");
        properties.setProperty("LOGGER_TYPES", "INTERNAL_SYNCHRONOUS");
        Engine engine = Engines.start(Factory.makeInstance().makeConfiguration(properties));
        try {
            engine.put(prisato.store.sql.StoreJobTest.splitAndJoin("/database/jndi"));
            engine.join("/database/jndi", "+30s", "+1s");
            assertEquals(0, engine.size("/database/jndi"));
            assertEquals(1, engine.getRunCount("/database/jndi"));
        } finally {
            engine.dispose();
        }
    }
}
