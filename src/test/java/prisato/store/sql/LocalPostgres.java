package prisato.store.sql;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A PostgreSQL server of the test's own (Debian's postgresql package): a new cluster in a
 * temporary folder, on a free loopback port, stopped and removed by close. Run as root, the
 * server runs as the postgres user.
 */
class LocalPostgres implements AutoCloseable {

    final int port;
    private final File dir;
    private final String bin;

    LocalPostgres() throws Exception {
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        if (versions == null || versions.length == 0) {
            throw new IllegalStateException("PostgreSQL is not installed (apt-get install postgresql)");
        }
        bin = versions[0].getPath() + "/bin/";
        dir = Files.createTempDirectory("f3-pg").toFile();
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        if (isRoot()) {
            run("chown", "postgres", dir.getPath());
        }
        run(bin + "initdb", "-D", dir.getPath() + "/data", "-U", "postgres", "-A", "trust");
        run(bin + "pg_ctl", "-D", dir.getPath() + "/data", "-w", "-l", dir.getPath() + "/log",
            "-o", "-p " + port + " -k " + dir.getPath() + " -c listen_addresses=127.0.0.1", "start");
    }

    String url() {
        return "jdbc:postgresql://127.0.0.1:" + port + "/postgres";
    }

    public void close() throws Exception {
        run(bin + "pg_ctl", "-D", dir.getPath() + "/data", "-w", "-m", "fast", "stop");
        run("rm", "-rf", dir.getPath());
    }

    private static boolean isRoot() {
        return "root".equals(System.getProperty("user.name"));
    }

    private void run(String... command) throws Exception {
        List all = new ArrayList();
        if (isRoot() && command[0].startsWith(bin)) {
            all.addAll(Arrays.asList(new String[] { "runuser", "-u", "postgres", "--" }));
        }
        all.addAll(Arrays.asList(command));
        Process p = new ProcessBuilder(all).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + out);
        }
    }
}
