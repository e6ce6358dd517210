package com.dratetro.workgroup.diagnostics.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.workgroup.diagnostics.logging.resources.LoggingResources;
import com.dratetro.workgroup.notification.TestWorkgroup;
import com.dratetro.workgroup.remoting.DiscoveryConfiguration;
import com.dratetro.workgroup.remoting.JiniConfigUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.ServiceDiscoveryManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in its own JVM (surefire execution logging), started with
 * -Djava.util.logging.manager=com.dratetro.workgroup.diagnostics.logging.AvidLogManager.
 */
public class LoggingTest
{
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;

    @TempDir
    Path m_stateDir;

    @Test
    public void loggersWriteThroughTheFileHandlerToRotatingPurgedFilesServedByTheProvider() throws Exception
    {
        TestWorkgroup.join();
        Path logDir = Files.createDirectories(m_stateDir.resolve("log"));
        Path compactLog = m_stateDir.resolve("compact.log");
        String handler = AvidFileHandler.class.getName();
        Files.createDirectories(m_stateDir.resolve("config"));
        // Rollover at 6000 bytes, three files kept, files older than 30 days purged. The JDK
        // FileHandler also writes compact.log.
        Files.writeString(m_stateDir.resolve("config/logging.properties"), String.join("\n",
                "handlers=java.util.logging.FileHandler",
                "java.util.logging.FileHandler.pattern=" + compactLog,
                "java.util.logging.FileHandler.formatter=" + CompactFormatter.class.getName(),
                handler + ".dir=" + logDir,
                handler + ".limit=6000",
                handler + ".count=3",
                handler + ".maxdays=30",
                "test.level=ALL"));
        // Forty days old, beyond maxdays=30, so it must be purged.
        String oldLog = AvidLogFile.createFilename(new Date(System.currentTimeMillis() - 40 * DAY), 0);
        Files.writeString(logDir.resolve(oldLog), "<log></log>");
        // Set before readConfiguration, because config/logging.properties is written under this
        // directory.
        System.setProperty(JiniConfigUtility.STATE_DIR_PROPERTY, m_stateDir.toString());

        LogManager.getLogManager().readConfiguration();
        Logger log = Logger.getLogger("test.logging", LoggingResources.NAME);
        // Only the log manager given on the command line makes this an AvidLogger.
        assertTrue(log instanceof AvidLogger);
        // log files are named by the second they start in: three seconds of records
        for (int second = 0; second < 3; second++)
        {
            for (int i = 0; i < 10; i++)
            {
                // The message is a key into LoggingResources; its text is asserted below.
                log.log(Level.WARNING, "UnknownHostError");
            }
            // Over one second, so each batch starts in a new second and can get its own file name.
            Thread.sleep(1100);
        }
        // {0} is replaced by "31".
        log.log(AvidLevel.TEST, "record {0} of the test", "31");
        // Flushed before listing so every record is on disk.
        AvidLogManager.flushLogs();

        String[] logs = AvidLogFile.list(logDir.toFile());
        Arrays.sort(logs, AvidLogFile.FILENAME_COMPARATOR);
        // rolled over at 6000 bytes; the count of 3 is kept, besides the file being written (locked)
        assertTrue(logs.length > 1 && logs.length <= 4, Arrays.toString(logs));
        assertFalse(Arrays.asList(logs).contains(oldLog));
        // Joined so the assertions hold across whichever file got each record.
        String xml = "";
        for (String name : logs)
        {
            xml += Files.readString(logDir.resolve(name), StandardCharsets.UTF_8);
        }
        assertTrue(xml.contains("Could not determine the host name of this machine."), xml);
        assertTrue(xml.contains("<level>TEST</level>"), xml);
        assertTrue(xml.contains("record 31 of the test"), xml);

        AvidLoggingSetup.getInstance().install();
        ServiceDiscoveryManager sdm = new ServiceDiscoveryManager(DiscoveryConfiguration.getDiscoveryManager(), null);
        ServiceItem item = sdm.lookup(new ServiceTemplate(null, new Class[] { ILogFileProvider.class }, null), null, 20000);
        sdm.terminate();
        assertNotNull(item, "log file provider not found in the lookup service");
        ILogFileProvider provider = (ILogFileProvider) item.service;
        assertEquals(AvidLogFile.list(logDir.toFile()).length, provider.getLogFileList().length);
        // Port 0 picks a free port. A backlog of 1 is enough for the single connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // The range from the epoch to now covers every file.
            provider.sendLogFileRange(new Date(0), new Date(), new InetSocketAddress(InetAddress.getLoopbackAddress(), listener.getLocalPort()));
            try (Socket socket = listener.accept())
            {
                // objects come through an object stream, the files' bytes follow them raw
                InputStream raw = socket.getInputStream();
                ObjectInputStream in = new ObjectInputStream(raw);
                // The summary comes first and gives the count. Each file's info object precedes
                // its bytes.
                int count = ((FileTransferSummaryInfo) in.readObject()).getFileCount();
                assertTrue(count > 0);
                String received = "";
                for (int i = 0; i < count; i++)
                {
                    FileTransferInfo info = (FileTransferInfo) in.readObject();
                    assertTrue(Files.exists(logDir.resolve(info.getFilename())), info.getFilename());
                    // The cast to int holds since files roll over near 6000 bytes.
                    received += new String(raw.readNBytes((int) info.getFileSize()), StandardCharsets.UTF_8);
                }
                assertTrue(received.contains("record 31 of the test"), received);
            }
        }

        String compact = Files.readString(compactLog);
        // The compact line names the calling class, this test, after the level.
        assertTrue(compact.contains("WARNING [" + LoggingTest.class.getName() + "]["), compact);
        assertTrue(compact.contains("\"Could not determine the host name of this machine.\""), compact);
    }

    /**
     * Another process writing a log: holds the shared lock its file handler takes, until its
     * input closes.
     */
    public static final class LockHolder
    {
        public static void main(String[] args) throws Exception
        {
            try (FileInputStream in = new FileInputStream(args[0]))
            {
                // A shared lock needs a channel open for reading, which a FileInputStream gives.
                in.getChannel().lock(Integer.MAX_VALUE, 1, true);
                System.out.println("LOCKED");
                System.in.read();
            }
        }
    }

    @Test
    public void anExclusiveLockHeldElsewhereLeavesTheLogIntact() throws Exception
    {
        Path log = Files.writeString(m_stateDir.resolve("other.log"), "<log></log>");
        Process holder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), LockHolder.class.getName(), log.toString()).start();
        try
        {
            // Waits for LOCKED so the lock is held before the attempt below.
            assertEquals("LOCKED", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
            // With the lock held elsewhere no lock is returned and the file is left as it was.
            assertNull(AvidLogFile.getExclusiveLock(log.toFile()));
            assertEquals("<log></log>", Files.readString(log));
        }
        finally
        {
            // Ending the process releases its lock even when an assertion fails.
            holder.destroy();
        }
    }

    @Test
    public void purgeStrategiesKeepTheNewestFilesWithinTheirLimits() throws Exception
    {
        File dir = m_stateDir.toFile();
        long now = System.currentTimeMillis();
        List<String> names = new ArrayList<String>();
        // Files are 10, 5, 3 and 1 days old, 100 bytes each, oldest first.
        for (int age : new int[] { 10, 5, 3, 1 })
        {
            String name = AvidLogFile.createFilename(new Date(now - age * DAY), 0);
            Files.write(m_stateDir.resolve(name), new byte[100]);
            names.add(name);
        }

        // Seven days drops only the 10-day file.
        List<String> kept = new MaxDaysLogPurgeStrategy(7).purge(dir, new ArrayList<String>(names));
        assertEquals(names.subList(1, 4), kept);
        assertFalse(new File(dir, names.get(0)).exists());

        // Three files make 300 bytes, over 250, so the oldest goes and 200 remain.
        kept = new MaxTotalBytesLogPurgeStrategy(250).purge(dir, kept);
        assertEquals(names.subList(2, 4), kept);

        // A count of one keeps only the newest file.
        kept = new MaxFileCountLogPurgeStrategy(1).purge(dir, kept);
        assertEquals(names.subList(3, 4), kept);
        assertEquals(1, AvidLogFile.list(dir).length);
    }
}
