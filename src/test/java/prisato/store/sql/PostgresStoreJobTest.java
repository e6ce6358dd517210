package prisato.store.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import flux.Configuration;
import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.JavaAction;
import flux.TimerTrigger;

import prisato.EngineImpl;

import prisato.logging.off.OffLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The engine stores and runs a flow chart on a PostgreSQL server (Debian's postgresql package,
 * started by the test on a free loopback port) through the generic SQL dialect, the one without
 * database-specific text. The engine creates tables only in its embedded HSQLDB; on another
 * database they are made beforehand, here from the engine's own table definitions with the
 * column types mapped to PostgreSQL's.
 */
class PostgresStoreJobTest {

    /**
     * PostgreSQL folds unquoted table names to lower case, so the engine's check whether a table
     * exists asks for the lower-case name and compares upper-case column names.
     */
    static Connection lowerCaseMetaData(final Connection con) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("getMetaData")) {
                        final DatabaseMetaData metaData = con.getMetaData();
                        return Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(), new Class[] { DatabaseMetaData.class },
                            new InvocationHandler() {
                                public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                                    if (!m.getName().equals("getColumns")) {
                                        return m.invoke(metaData, a);
                                    }
                                    a[2] = ((String) a[2]).toLowerCase();
                                    final ResultSet columns = (ResultSet) m.invoke(metaData, a);
                                    return Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class[] { ResultSet.class },
                                        new InvocationHandler() {
                                            public Object invoke(Object r, Method rm, Object[] ra) throws Throwable {
                                                Object value = rm.invoke(columns, ra);
                                                return rm.getName().equals("getString") && "COLUMN_NAME".equals(ra[0])
                                                    ? ((String) value).toUpperCase() : value;
                                            }
                                        });
                                }
                            });
                    }
                    return method.invoke(con, args);
                }
            });
    }

    /**
     * The engine's configuration on the test's server, with the given name, value pairs added; the
     * tables are made here.
     */
    static Configuration configuration(LocalPostgres postgres, String... settings) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("URL", postgres.url());
        properties.setProperty("DRIVER", "org.postgresql.Driver");
        properties.setProperty("JDBC_USERNAME", "postgres");
        properties.setProperty("DATABASE_TYPE", "SYBASE");
        properties.setProperty("SYSTEM_DELAY", "+1s");
        properties.setProperty("LOGGER_TYPES", "INTERNAL_SYNCHRONOUS");
        properties.setProperty("DATABASE_PROPERTIES.BIT", "BOOLEAN");
        properties.setProperty("DATABASE_PROPERTIES.CLOB", "TEXT");
        properties.setProperty("DATABASE_PROPERTIES.BLOB", "BYTEA");
        properties.setProperty("DATABASE_PROPERTIES.VARBINARY", "BYTEA");
        properties.setProperty("DATABASE_PROPERTIES.DOUBLE", "DOUBLE PRECISION");
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        Configuration config = Factory.makeInstance().makeConfiguration(properties);

        OffLogger log = new OffLogger();
        Connection con = lowerCaseMetaData(DriverManager.getConnection(postgres.url(), "postgres", ""));
        try {
            DatabaseInfo dbInfo = new DatabaseInfo(config.getDatabaseProperties(), log);
            new TableValidator(config, config.getTablePrefix(), dbInfo, log, false)
                .createTablesForHSQL(con, config.getTablePrefix(), log);
        } finally {
            con.close();
        }
        return config;
    }

    @Test
    void storesAndRunsAFlowChartOnPostgres() throws Exception {
        try (LocalPostgres postgres = new LocalPostgres()) {
            Engine engine = Engines.start(configuration(postgres));
            try {
                engine.put(StoreJobTest.splitAndJoin("/f3/postgres"));
                assertEquals(4, engine.get("/f3/postgres").getActions().size());
                engine.join("/f3/postgres", "+30s", "+1s");
                assertNotNull(StoreJobTest.RUNS.get("/f3/postgres:last"));
                assertEquals(0, engine.size("/f3/postgres"));
                assertEquals(1, engine.getRunCount("/f3/postgres"));
            } finally {
                engine.dispose();
            }
        }
    }

    /** A flow chart whose timer fires three times, a second apart, each time into one step. */
    static FlowChart timed(String name) throws Exception {
        FlowChart fc = Factory.makeInstance().makeEngineHelper().makeFlowChart(name);
        TimerTrigger timer = fc.makeTimerTrigger("timer");
        timer.setStartAction(true);
        timer.setTimeExpression("+1s");
        timer.setCount(3);
        JavaAction step = StoreJobTest.step(fc, "step");
        timer.addFlow(step);
        step.addFlow(timer);
        return fc;
    }

    /**
     * With the local cache (CACHE_TYPE=LOCAL; the embedded in-memory HSQLDB takes no cache) the
     * engine keeps the flow chart between the firings of its timer and runs it from there.
     */
    @Test
    void runsAFlowChartFromTheLocalCache() throws Exception {
        try (LocalPostgres postgres = new LocalPostgres()) {
            Engine engine = Engines.start(configuration(postgres, "CACHE_TYPE", "LOCAL"));
            try {
                StoreAdapter cache = ((EngineImpl) engine).getMaster().getStore().getStoreAdapter();
                assertEquals(LocalCachedStoreAdapter.class, cache.getClass());
                engine.put(timed("/f3/cached"));
                int cached = 0;
                for (int i = 0; i < 300 && engine.size("/f3/cached") > 0; i++) {
                    cached = Math.max(cached, cache.getCacheSize());
                    Thread.sleep(100);
                }
                assertEquals(1, cached);
                assertEquals("/f3/cached:step;/f3/cached:step;/f3/cached:step;", StoreJobTest.RUNS.get("/f3/cached:step"));
            } finally {
                engine.dispose();
            }
        }
    }

    /**
     * With the network cache (CACHE_TYPE=NETWORK, cluster networking on loopback) two engines on
     * one database share the flow charts they cache: the one the first engine runs is in the
     * second engine's cache too.
     */
    @Test
    void twoEnginesShareTheNetworkCache() throws Exception {
        try (LocalPostgres postgres = new LocalPostgres()) {
            System.setProperty("jgroups.bind_addr", "127.0.0.1");
            ServerSocket free = new ServerSocket(0);
            String port = String.valueOf(free.getLocalPort());
            free.close();
            String[] network = { "CACHE_TYPE", "NETWORK", "CLUSTER_NETWORKING", "true", "CLUSTER_ADDRESS", "127.0.0.1",
                "CLUSTER_PORT", port, "CLUSTER_NETWORKING_TCP_HOSTS", "127.0.0.1",
                "INTERNAL_LOGGER_FILE_DIRECTORY", System.getProperty("java.io.tmpdir"), "NAME", "f3first" };
            Engine first = Engines.start(configuration(postgres, network));
            network[network.length - 1] = "f3second";
            Engine second = Engines.start(configuration(postgres, network));
            try {
                StoreAdapter firstCache = ((EngineImpl) first).getMaster().getStore().getStoreAdapter();
                StoreAdapter secondCache = ((EngineImpl) second).getMaster().getStore().getStoreAdapter();
                assertEquals(NetworkCachedStoreAdapter.class, firstCache.getClass());
                second.stop();
                first.put(timed("/f3/network"));
                int cached = 0;
                for (int i = 0; i < 300 && first.size("/f3/network") > 0; i++) {
                    if (firstCache.getCacheSize() == 1) {
                        cached = Math.max(cached, secondCache.getCacheSize());
                    }
                    Thread.sleep(100);
                }
                assertEquals(1, cached);
            } finally {
                second.dispose();
                first.dispose();
            }
        }
    }
}
