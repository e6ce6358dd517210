package prisato.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.JavaAction;
import flux.KeyFlowContext;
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
 * of the test's own: the trigger finds a new order, the insert action records it once, and the
 * exception action, whose connection comes from a data source looked up through JNDI, checks the
 * record with its condition.
 */
class DatabaseActionsJobTest {

    static final String ORDERS = "jdbc:hsqldb:mem:f3orders";

    static final Map RESULTS = Collections.synchronizedMap(new HashMap());

    /** The JNDI naming of the test: binds the name f3/orders to a data source of the orders database. */
    public static class Naming implements InitialContextFactory {
        public Context getInitialContext(Hashtable environment) {
            final JDBCDataSource dataSource = new JDBCDataSource();
            dataSource.setUrl(ORDERS);
            dataSource.setUser("SA");
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getName().equals("lookup") && "f3/orders".equals(String.valueOf(args[0]))) {
                            return dataSource;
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
        orders.createStatement().execute("INSERT INTO ORDERS VALUES (7, 'NEW')");
        Engine engine = Engines.start(Engines.hsql("f3database"));
        try {
            FlowChartImpl fc = (FlowChartImpl) Factory.makeInstance().makeEngineHelper().makeFlowChart("/f3/database");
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
            check.setDataSource("f3/orders");
            check.setDataSourceInitialContextFactory(Naming.class.getName());
            check.setQuery("SELECT COUNT(*), MAX(ID) FROM SHIPPED");
            check.setExceptionCondition("$1 = 1 AND $2 = 7");

            JavaAction record = fc.makeJavaAction("record");
            record.setListener(Record.class);

            trigger.addFlow(ship);
            ship.addFlow(check);
            check.addFlow(record);
            engine.put(fc);
            engine.join("/f3/database", "+30s", "+1s");

            assertEquals(Boolean.TRUE, RESULTS.get("check"));
            ResultSet rs = orders.createStatement().executeQuery("SELECT COUNT(*) FROM SHIPPED");
            rs.next();
            assertEquals(1, rs.getInt(1));
        } finally {
            engine.dispose();
            orders.close();
        }
    }
}
