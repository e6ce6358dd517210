package prisato.store.sql;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * A MariaDB server of the test's own (Debian's mariadb-server package): a new data folder in a
 * temporary folder, on a free loopback port, with the database "engine" made by the shipped MySQL
 * script, as a user makes it before the first start. Stopped and removed by close.
 */
class LocalMariaDb implements AutoCloseable {

    final int port;
    private final File dir;
    private final Process server;

    LocalMariaDb() throws Exception {
        assumeTrue(new File("/usr/sbin/mariadbd").exists(), "MariaDB is not installed (apt-get install mariadb-server)");
        dir = Files.createTempDirectory("mariadb").toFile();
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String user = "--user=" + System.getProperty("user.name");
        run(null, "mariadb-install-db", "--no-defaults", "--datadir=" + dir + "/data", user,
            "--auth-root-authentication-method=normal", "--skip-test-db");
        server = new ProcessBuilder("/usr/sbin/mariadbd", "--no-defaults", "--datadir=" + dir + "/data", user,
            "--bind-address=127.0.0.1", "--port=" + port, "--socket=" + dir + "/socket", "--pid-file=" + dir + "/pid")
            .redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 300 || !server.isAlive()) {
                    throw new IllegalStateException("mariadbd did not start: " + Files.readString(new File(dir, "log").toPath()));
                }
                Thread.sleep(100);
            }
        }
        run(null, "mariadb", "--no-defaults", "-uroot", "-h127.0.0.1", "-P" + port, "-e", "CREATE DATABASE engine");
        File script = new File(getClass().getResource("/prisato/store/sql/mysql.sql").toURI());
        run(script, "mariadb", "--no-defaults", "-uroot", "-h127.0.0.1", "-P" + port, "engine");
    }

    String url() {
        return "jdbc:mariadb://127.0.0.1:" + port + "/engine";
    }

    public void close() throws Exception {
        server.destroy();
        server.waitFor();
        run(null, "rm", "-rf", dir.getPath());
    }

    private static void run(File input, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (input != null) {
            builder.redirectInput(input);
        }
        Process p = builder.start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + out);
        }
    }
}
