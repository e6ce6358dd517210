package prisato.store.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.Configuration;
import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.JavaAction;
import flux.TimerTrigger;

import prisato.EngineImpl;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The engine stores and runs a flow chart on a MariaDB server (Debian's mariadb-server package,
 * started by the test on a free loopback port) through its MySQL store. The engine creates tables
 * only in its embedded HSQLDB; here they are made beforehand by the shipped MySQL script.
 */
class MariaDbStoreJobTest {

    /** The engine's configuration on the test's server, with the given name, value pairs added. */
    static Configuration configuration(LocalMariaDb mariaDb, String... settings) throws Exception {
        String[] server = { "DRIVER", "org.mariadb.jdbc.Driver", "JDBC_USERNAME", "root", "DATABASE_TYPE", "MYSQL" };
        String[] all = Arrays.copyOf(server, server.length + settings.length);
        System.arraycopy(settings, 0, all, server.length, settings.length);
        return Engines.configuration(mariaDb.url(), all);
    }

    @Test
    void storesAndRunsAFlowChartOnMariaDb() throws Exception {
        try (LocalMariaDb mariaDb = new LocalMariaDb()) {
            Engine engine = Engines.start(configuration(mariaDb));
            try {
                engine.put(StoreJobTest.splitAndJoin("/store/mariadb"));
                assertEquals(4, engine.get("/store/mariadb").getActions().size());
                engine.join("/store/mariadb", "+30s", "+1s");
                assertNotNull(StoreJobTest.RUNS.get("/store/mariadb:last"));
                assertEquals(0, engine.size("/store/mariadb"));
                assertEquals(1, engine.getRunCount("/store/mariadb"));
            } finally {
                engine.dispose();
            }
        }
    }

    /** The connection's init SQL runs as given: its string literal keeps its case. */
    @Test
    void runsTheConnectionInitSqlAsGiven() throws Exception {
        try (LocalMariaDb mariaDb = new LocalMariaDb();
             Connection con = DriverManager.getConnection(mariaDb.url(), "root", "")) {
            con.createStatement().execute("CREATE TABLE INIT_LOG (NOTE VARCHAR(10)) COLLATE utf8mb4_bin");
            Engine engine = Engines.start(configuration(mariaDb, "DATABASE_PROPERTIES.CONNECTION_INIT", "INSERT INTO INIT_LOG VALUES ('night')"));
            try {
                ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM INIT_LOG WHERE NOTE = 'night'");
                rs.next();
                assertTrue(rs.getInt(1) > 0);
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
        try (LocalMariaDb mariaDb = new LocalMariaDb()) {
            Engine engine = Engines.start(configuration(mariaDb, "CACHE_TYPE", "LOCAL"));
            try {
                StoreAdapter cache = ((EngineImpl) engine).getMaster().getStore().getStoreAdapter();
                assertEquals(LocalCachedStoreAdapter.class, cache.getClass());
                engine.put(timed("/store/cached"));
                int cached = 0;
                for (int i = 0; i < 300 && engine.size("/store/cached") > 0; i++) {
                    cached = Math.max(cached, cache.getCacheSize());
                    Thread.sleep(100);
                }
                assertEquals(1, cached);
                assertEquals("/store/cached:step;/store/cached:step;/store/cached:step;", StoreJobTest.RUNS.get("/store/cached:step"));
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
        try (LocalMariaDb mariaDb = new LocalMariaDb()) {
            System.setProperty("jgroups.bind_addr", "127.0.0.1");
            ServerSocket free = new ServerSocket(0);
            String port = String.valueOf(free.getLocalPort());
            free.close();
            String[] network = { "CACHE_TYPE", "NETWORK", "CLUSTER_NETWORKING", "true", "CLUSTER_ADDRESS", "127.0.0.1",
                "CLUSTER_PORT", port, "CLUSTER_NETWORKING_TCP_HOSTS", "127.0.0.1",
                "INTERNAL_LOGGER_FILE_DIRECTORY", System.getProperty("java.io.tmpdir"), "NAME", "first" };
            Engine first = Engines.start(configuration(mariaDb, network));
            network[network.length - 1] = "second";
            Engine second = Engines.start(configuration(mariaDb, network));
            try {
                StoreAdapter firstCache = ((EngineImpl) first).getMaster().getStore().getStoreAdapter();
                StoreAdapter secondCache = ((EngineImpl) second).getMaster().getStore().getStoreAdapter();
                assertEquals(NetworkCachedStoreAdapter.class, firstCache.getClass());
                second.stop();
                first.put(timed("/store/network"));
                int cached = 0;
                for (int i = 0; i < 300 && first.size("/store/network") > 0; i++) {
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
