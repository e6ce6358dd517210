package prisato.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.ActionListener;
import flux.Engine;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowChart;
import flux.JavaAction;
import flux.KeyFlowContext;
import flux.file.FileCopyAction;
import flux.file.FileCreateAction;
import flux.file.FileCriteria;
import flux.file.FileDeleteAction;
import flux.file.FileExistTrigger;
import flux.file.FileFactory;
import flux.file.FileMoveAction;
import flux.file.FileNotExistTrigger;
import flux.file.FileRenameAction;
import flux.file.FileTrigger;
import flux.file.SortOrder;
import flux.file.ForEachDelimitedTextFileAction;
import flux.file.ForEachFileAction;
import flux.file.NetworkHost;
import flux.file.UncHost;
import flux.file.ZipFileCriteria;
import flux.transform.FileTransformAction;
import flux.transform.TransformFactory;

import prisato.util.LicenseChecker;
import prisato.util.TestEngines;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File jobs in flow charts of a running engine, on files the test makes.
 */
public class FileJobsTest {

    static final List seen = Collections.synchronizedList(new ArrayList());

    /** Records the loop index, or the file names a trigger reports. */
    public static class Record implements ActionListener {
        public Object actionFired(KeyFlowContext flowContext) throws Exception {
            Object i = flowContext.get("i");
            Object result = flowContext.get("RESULT");
            if (result instanceof FileTrigger.FileTriggerResult) {
                result = ((FileTrigger.FileTriggerResult) result).url_string_matches;
            }
            seen.add(i != null ? i : String.valueOf(result));
            return null;
        }
    }

    @TempDir
    static Path dir;

    static Engine engine;

    final EngineHelper helper = Factory.makeInstance().makeEngineHelper();

    private static Engine start(String name) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("URL", "jdbc:hsqldb:mem:file" + name);
        properties.setProperty("SYSTEM_DELAY", "+1s");
        return TestEngines.startMain(dir.toFile(), name, properties);
    }

    @BeforeAll
    static void startEngine() throws Exception {
        if (LicenseChecker.one == null) {
            // the license check disposes the first engine of the JVM within a few seconds
            Engine first = start("first");
            for (int i = 0; i < 100 && !first.isDisposed(); i++) {
                Thread.sleep(100);
            }
        }
        engine = start("jobs");
    }

    @AfterAll
    static void stopEngine() throws Exception {
        engine.dispose();
    }

    private static Path write(String path, String content) throws Exception {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    private static List<String> tree(String path) throws Exception {
        Path root = dir.resolve(path);
        if (!Files.exists(root)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).map(f -> root.relativize(f).toString()).sorted().collect(Collectors.toList());
        }
    }

    private FileCriteria criteria(FileFactory files, String base, String... includes) {
        FileCriteria criteria = files.makeFileCriteria();
        if (base != null) {
            criteria.setBaseDirectory(dir.resolve(base).toString());
        }
        for (String include : includes) {
            criteria.include(include);
        }
        return criteria;
    }

    private void run(FlowChart flowChart) throws Exception {
        engine.put(flowChart);
        assertFalse(engine.join(flowChart.getName(), "+30s", "+1s"));
    }

    @Test
    public void copyMoveDeleteAndCreateWorkOnTheFilesTheirCriteriaSelect() throws Exception {
        write("src/a.txt", "a");
        write("src/d.txt", "d");
        write("src/b.log", "b");
        write("src/sub/c.txt", "c");
        write("src/sub/skip.txt", "s");
        write("same/e.txt", "e");
        FlowChart flowChart = helper.makeFlowChart("/file/files");
        FileFactory files = flowChart.makeFileFactory();

        FileCopyAction copy = files.makeFileCopyAction("copy");
        copy.setStartAction(true);
        FileCriteria sources = criteria(files, "src", "**/*.txt");
        sources.exclude("**/skip.txt");
        copy.add(sources, criteria(files, "copied"), true);
        copy.add(criteria(files, "same", "e.txt"), criteria(files, "same"), false);

        FileMoveAction move = files.makeFileMoveAction("move");
        move.add(criteria(files, "copied", "*.txt"), criteria(files, "moved"), false, files.makeGlobRenamer("*.txt", "*.bak"));

        FileDeleteAction delete = files.makeFileDeleteAction("delete");
        FileCriteria deleted = criteria(files, "src", "**/*");
        deleted.addRegexFilter(".*\\.log");
        delete.add(deleted);

        FileCreateAction create = files.makeFileCreateAction("create");
        create.add(criteria(files, "made", "new.txt", "folder/"));

        copy.addFlow(move);
        move.addFlow(delete);
        delete.addFlow(create);
        run(flowChart);

        assertEquals(List.of("sub/c.txt"), tree("copied"));
        assertEquals("e", Files.readString(dir.resolve("same/e.txt")));
        assertEquals(List.of("a.bak", "d.bak"), tree("moved"));
        assertEquals(List.of("b.log"), tree("src"));
        assertEquals(List.of("new.txt"), tree("made"));
        assertTrue(Files.isDirectory(dir.resolve("made/folder")));
    }

    @Test
    public void zipCriteriaCopyTheIncludedEntriesOutAndANewFileOverTheirEntry() throws Exception {
        Path zip = write("zip/in.zip", "");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String name : new String[] {"a.txt", "sub/", "sub/b.txt", "c.log"}) {
                ZipEntry entry = new ZipEntry(name);
                if (name.equals("c.log")) {
                    // the last entry is stored, not deflated
                    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                    crc.update(name.getBytes());
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(name.length());
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(name.endsWith("/") ? new byte[0] : name.getBytes());
            }
        }
        write("zip/new/a.txt", "new");
        write("zip/new/d/e.txt", "e");
        FlowChart flowChart = helper.makeFlowChart("/file/zip");
        FileFactory files = flowChart.makeFileFactory();
        FileCopyAction out = files.makeFileCopyAction("out");
        out.setStartAction(true);
        ZipFileCriteria entries = files.makeZipFileCriteria();
        entries.setZipFilename(zip.toString());
        entries.include("**/*.txt");
        out.add(entries, criteria(files, "zip/out"), true);
        FileCopyAction in = files.makeFileCopyAction("in");
        ZipFileCriteria target = files.makeZipFileCriteria();
        target.setZipFilename(zip.toString());
        in.add(criteria(files, "zip/new", "**/*.txt"), target, true);
        out.addFlow(in);
        run(flowChart);
        assertEquals(List.of("a.txt", "sub/b.txt"), tree("zip/out"));
        assertEquals("a.txt", Files.readString(dir.resolve("zip/out/a.txt")));
        try (ZipFile read = new ZipFile(zip.toFile())) {
            assertEquals("new", new String(read.getInputStream(read.getEntry("a.txt")).readAllBytes()));
            assertEquals(List.of("a.txt", "c.log", "d/", "d/e.txt", "sub/", "sub/b.txt"), read.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList()));
        }
    }

    @Test
    public void forEachActionsWalkFilesAndDelimitedRows() throws Exception {
        write("loop/one.csv", "name,size\nx,1\ny,2\n");
        write("loop/two.csv", "name,size\nz,3\n");
        write("loop/three.csv", "");
        FlowChart flowChart = helper.makeFlowChart("/file/loops");
        FileFactory files = flowChart.makeFileFactory();

        ForEachFileAction eachFile = files.makeForEachFileAction("each file");
        eachFile.setStartAction(true);
        eachFile.add(criteria(files, "loop", "*.csv"));
        JavaAction file = flowChart.makeJavaAction("file");
        file.setListener(Record.class);
        eachFile.addFlow(file);
        file.addFlow(eachFile);

        ForEachDelimitedTextFileAction eachRow = files.makeForEachDelimitedTextFileAction("each row");
        eachRow.add(criteria(files, "loop", "*.csv"));
        eachRow.setDelimiter(",");
        eachRow.setHeaderExists(true);
        eachRow.setReturnType(ForEachDelimitedTextFileAction.ReturnType.LIST);
        JavaAction row = flowChart.makeJavaAction("row");
        row.setListener(Record.class);
        eachRow.addFlow(row);
        row.addFlow(eachRow);
        eachFile.setExpirationFlow(eachRow);

        run(flowChart);
        List<String> names = new ArrayList<>();
        for (Object o : seen) {
            names.add(String.valueOf(o));
        }
        assertTrue(names.stream().anyMatch(n -> n.endsWith("one.csv")));
        assertTrue(names.stream().anyMatch(n -> n.endsWith("two.csv")));
        assertTrue(names.contains("[x, 1]"));
        assertTrue(names.contains("[z, 3]"));
    }

    @Test
    public void dosToUnixTransformActionRewritesLineEnds() throws Exception {
        write("dos/a.txt", "one\r\ntwo\r\n");
        FlowChart flowChart = helper.makeFlowChart("/file/transform");
        TransformFactory transforms = flowChart.makeTransformFactory();
        FileFactory files = flowChart.makeFileFactory();
        FileTransformAction transform = transforms.makeFileTransformAction("dos2unix");
        transform.setStartAction(true);
        transform.setTransform(transforms.makeDosToUnixTransform());
        transform.add(criteria(files, "dos", "*.txt"), criteria(files, "unix"));
        run(flowChart);
        assertEquals("one\ntwo\n", Files.readString(dir.resolve("unix/a.txt")));
    }

    @Test
    public void existAndNotExistTriggersFireOnTheirFiles() throws Exception {
        write("watch/old.dat", "x");
        FlowChart flowChart = helper.makeFlowChart("/file/triggers");
        FileFactory files = flowChart.makeFileFactory();
        FileNotExistTrigger gone = files.makeFileNotExistTrigger("gone");
        gone.setStartAction(true);
        gone.add(criteria(files, "watch", "old.dat"));
        gone.setPollingDelay("+1s");
        FileExistTrigger arrived = files.makeFileExistTrigger("arrived");
        arrived.add(criteria(files, "watch", "*.txt"));
        arrived.setPollingDelay("+1s");
        arrived.setStablePeriod("+1s");
        gone.addFlow(arrived);
        engine.put(flowChart);
        Thread.sleep(2500);
        assertEquals(1, engine.size("/file/triggers"));
        Files.delete(dir.resolve("watch/old.dat"));
        write("watch/new.txt", "n");
        assertFalse(engine.join("/file/triggers", "+30s", "+1s"));
    }

    @Test
    public void modifiedTriggerFiresWhenAFileChangesAfterItStarts() throws Exception {
        write("changing/data.txt", "1");
        FlowChart flowChart = helper.makeFlowChart("/file/modified");
        FileFactory files = flowChart.makeFileFactory();
        flux.file.FileModifiedTrigger modified = files.makeFileModifiedTrigger("modified");
        modified.setStartAction(true);
        modified.add(criteria(files, "changing", "*.txt"));
        modified.setPollingDelay("+1s");
        modified.setStablePeriod("+1s");
        engine.put(flowChart);
        Thread.sleep(2500);
        assertEquals(1, engine.size("/file/modified"));
        Files.writeString(dir.resolve("changing/data.txt"), "2");
        dir.resolve("changing/data.txt").toFile().setLastModified(System.currentTimeMillis() + 2000);
        assertFalse(engine.join("/file/modified", "+30s", "+1s"));
    }

    @Test
    public void aStableTriggerWaitsForItsFilesToSettleAndReportsThemInItsSortOrder() throws Exception {
        FlowChart flowChart = helper.makeFlowChart("/file/stable");
        FileFactory files = flowChart.makeFileFactory();
        FileExistTrigger settled = files.makeFileExistTrigger("settled");
        settled.setStartAction(true);
        settled.add(criteria(files, "settling", "*.txt"));
        settled.setPollingDelay("+1s");
        settled.setStablePeriod("+5s");
        settled.setSortOrder(SortOrder.FILENAME_DESCENDING);
        JavaAction report = flowChart.makeJavaAction("report");
        report.setListener(Record.class);
        settled.addFlow(report);
        for (String name : new String[] {"b.txt", "c.txt", "a.txt"}) {
            write("settling/" + name, name);
        }
        engine.put(flowChart);
        Thread.sleep(2500);
        assertEquals(1, engine.size("/file/stable"));
        assertFalse(engine.join("/file/stable", "+30s", "+1s"));
        String settling = dir.resolve("settling").toUri().getPath();
        assertTrue(seen.contains("[file://" + settling + "c.txt, file://" + settling + "b.txt, file://" + settling + "a.txt]"), seen.toString());
    }

    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    private static <H extends NetworkHost> H login(H host, int port) {
        host.setName(LOOPBACK);
        host.setPort(port);
        host.setUsername("bob");
        host.setPassword("secret");
        return host;
    }

    /** Starts an FTP server on the listener whose one user, bob, has the home and authorities given. */
    private static FtpServer ftpServer(ListenerFactory listener, Path home, List<Authority> authorities) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("bob");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(authorities);
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }

    @Test
    public void filesGoUpByFtpComeBackByFtpsAndAreDeletedThere() throws Exception {
        write("ftp/out/a.txt", "a");
        write("ftp/out/sub/b.txt", "b");
        write("ftp/out/sub/keep.txt", "k");
        Path home = Files.createDirectories(dir.resolve("ftp/home"));
        String keystore = dir.resolve("ftp/keystore.jks").toString();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore,
                "-storepass", "secret", "-keypass", "secret", "-alias", "ftp", "-dname", "CN=localhost", "-keyalg", "RSA").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(new File(keystore));
        ssl.setKeystorePassword("secret");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(LOOPBACK);
        listener.setPort(0);
        listener.setSslConfiguration(ssl.createSslConfiguration());
        FtpServer server = ftpServer(listener, home, List.of(new WritePermission()));
        try {
            int port = ((DefaultFtpServer) server).getListener("default").getPort();
            FlowChart flowChart = helper.makeFlowChart("/file/ftp");
            FileFactory files = flowChart.makeFileFactory();
            FileCopyAction up = files.makeFileCopyAction("up");
            up.setStartAction(true);
            FileCriteria remote = files.makeFileCriteria();
            remote.setHost(login(files.makeFtpHost(), port));
            remote.include("/up/");
            up.add(criteria(files, "ftp/out", "**/*.txt"), remote, true);
            FileCopyAction down = files.makeFileCopyAction("down");
            FileCriteria secure = files.makeFileCriteria();
            secure.setHost(login(files.makeFtpSslHost(), port));
            secure.setBaseDirectory("/up");
            secure.include("**/*.txt");
            down.add(secure, criteria(files, "ftp/in"), true);
            FileDeleteAction delete = files.makeFileDeleteAction("delete");
            FileCriteria sub = files.makeFileCriteria();
            sub.setHost(login(files.makeFtpHost(), port));
            sub.setBaseDirectory("/up");
            sub.include("sub/*.txt");
            sub.exclude("sub/keep.txt");
            delete.add(sub);
            up.addFlow(down);
            down.addFlow(delete);
            run(flowChart);
            assertEquals(List.of("a.txt", "sub/keep.txt"), tree("ftp/home/up"));
            assertEquals(List.of("a.txt", "sub/b.txt", "sub/keep.txt"), tree("ftp/in"));
        }
        finally {
            server.stop();
        }
    }

    /** An FTP criteria without a base directory copies the files of each of its includes. */
    @Test
    public void anFtpCriteriaWithoutABaseDirectoryCopiesTheFilesOfAllItsIncludes() throws Exception {
        write("ftpall/home/a.txt", "a");
        write("ftpall/home/sub/b.txt", "b");
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(LOOPBACK);
        listener.setPort(0);
        FtpServer server = ftpServer(listener, dir.resolve("ftpall/home"), List.of());
        try {
            int port = ((DefaultFtpServer) server).getListener("default").getPort();
            FlowChart flowChart = helper.makeFlowChart("/file/ftpall");
            FileFactory files = flowChart.makeFileFactory();
            FileCopyAction down = files.makeFileCopyAction("down");
            down.setStartAction(true);
            FileCriteria remote = files.makeFileCriteria();
            remote.setHost(login(files.makeFtpHost(), port));
            remote.include("a.txt");
            remote.include("sub/b.txt");
            down.add(remote, criteria(files, "ftpall/in"), true);
            run(flowChart);
            assertEquals(List.of("a.txt", "sub/b.txt"), tree("ftpall/in"));
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void filesGoUpBySftpAndAreMovedBack() throws Exception {
        write("sftp/out/a.txt", "a");
        Path root = Files.createDirectories(dir.resolve("sftp/root"));
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(LOOPBACK);
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("sftp/host.key")));
        server.setPasswordAuthenticator((username, password, session) -> "bob".equals(username) && "secret".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        try {
            FlowChart flowChart = helper.makeFlowChart("/file/sftp");
            FileFactory files = flowChart.makeFileFactory();
            FileCopyAction up = files.makeFileCopyAction("up");
            up.setStartAction(true);
            FileCriteria remote = files.makeFileCriteria();
            remote.setHost(login(files.makeSecureFtpHost(), server.getPort()));
            remote.include("/up/");
            up.add(criteria(files, "sftp/out", "*.txt"), remote, true);
            FileMoveAction back = files.makeFileMoveAction("back");
            FileCriteria uploaded = files.makeFileCriteria();
            uploaded.setHost(login(files.makeSecureFtpHost(), server.getPort()));
            uploaded.setBaseDirectory("/up");
            uploaded.include("*.txt");
            back.add(uploaded, criteria(files, "sftp/in"), true);
            up.addFlow(back);
            run(flowChart);
            assertEquals(List.of("a.txt"), tree("sftp/in"));
            assertEquals(List.of(), tree("sftp/root"));
        }
        finally {
            server.stop();
        }
    }

    /** Starts a private smbd (SMB1, as jcifs speaks) on port 445 of loopback, sharing share/ in the given folder. */
    private static Process smbd(Path root) throws Exception {
        Assumptions.assumeTrue(new File("/usr/sbin/smbd").canExecute() && "root".equals(System.getProperty("user.name")), "smbd needs root");
        Files.createDirectories(root.resolve("share"));
        StringBuilder conf = new StringBuilder("[global]\nserver min protocol = NT1\nntlm auth = yes\nsmb ports = 445\ninterfaces = lo\n"
                + "bind interfaces only = yes\nload printers = no\ndisable spoolss = yes\npassdb backend = tdbsam:" + root.resolve("passdb.tdb") + "\n");
        for (String state : new String[] {"state directory", "lock directory", "cache directory", "private dir", "pid directory", "ncalrpc dir"}) {
            conf.append(state).append(" = ").append(Files.createDirectories(root.resolve(state.replace(' ', '-')))).append('\n');
        }
        conf.append("log file = ").append(root.resolve("smbd.log")).append("\n[share]\npath = ").append(root.resolve("share")).append("\nread only = no\n");
        String config = Files.writeString(root.resolve("smb.conf"), conf).toString();
        Process add = new ProcessBuilder("smbpasswd", "-c", config, "-a", "-s", "root").redirectErrorStream(true).start();
        add.getOutputStream().write("secret\nsecret\n".getBytes());
        add.getOutputStream().close();
        assertEquals(0, add.waitFor());
        Assumptions.assumeFalse(listening(), "port 445 is taken");
        Process smbd = new ProcessBuilder("/usr/sbin/smbd", "-s", config, "--foreground")
                .redirectErrorStream(true).redirectOutput(root.resolve("smbd.out").toFile()).start();
        for (int i = 0; i < 100 && smbd.isAlive() && !listening(); i++) {
            Thread.sleep(100);
        }
        Assumptions.assumeTrue(smbd.isAlive(), "smbd could not start");
        return smbd;
    }

    private static final String UNC_HOST = System.getProperty("file.uncHost", "localhost");

    private static boolean listening() {
        try (Socket socket = new Socket(UNC_HOST, 445)) {
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    @Test
    public void filesGoToAUncShareAreRenamedCreatedAndDeletedThereAndMovedBack() throws Exception {
        write("unc/out/a.txt", "a");
        write("unc/out/sub/b.txt", "b");
        Process smbd = smbd(dir.resolve("unc/smb"));
        try {
            FlowChart flowChart = helper.makeFlowChart("/file/unc");
            FileFactory files = flowChart.makeFileFactory();
            FileCopyAction up = files.makeFileCopyAction("up");
            up.setStartAction(true);
            up.add(criteria(files, "unc/out", "**/*.txt"), unc(files, null, "/share/up/"), true);
            FileRenameAction rename = files.makeFileRenameAction("rename");
            rename.add(unc(files, "/share/up", "a.txt"), unc(files, null, "/share/up/c.txt"), false);
            FileCreateAction create = files.makeFileCreateAction("create");
            create.add(unc(files, "/share/up", "made/new.txt"));
            create.add(unc(files, "/share/up", "new.txt"));
            FileDeleteAction delete = files.makeFileDeleteAction("delete");
            delete.add(unc(files, "/share/up", "sub/*.txt"));
            FileMoveAction back = files.makeFileMoveAction("back");
            back.add(unc(files, "/share/up", "**/*.txt"), criteria(files, "unc/in"), true);
            up.addFlow(rename);
            rename.addFlow(create);
            create.addFlow(delete);
            delete.addFlow(back);
            run(flowChart);
            assertEquals(List.of("c.txt", "made/new.txt", "new.txt"), tree("unc/in"));
            assertEquals(List.of(), tree("unc/smb/share"));
        }
        finally {
            smbd.destroy();
            smbd.waitFor();
        }
    }

    private static FileCriteria unc(FileFactory files, String base, String include) {
        UncHost host = files.makeUncHost();
        host.setName(UNC_HOST);
        host.setUsername("root");
        host.setPassword("secret");
        FileCriteria criteria = files.makeFileCriteria();
        criteria.setHost(host);
        if (base != null) {
            criteria.setBaseDirectory(base);
        }
        criteria.include(include);
        return criteria;
    }
}
