package prisato.notification;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import flux.ActionListener;
import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.JavaAction;
import flux.KeyFlowContext;
import flux.notification.MailAction;
import flux.notification.MailContentType;
import flux.notification.MailProtocol;
import flux.notification.MailTrigger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import prisato.store.sql.Engines;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Mail in flow charts of a running engine: the mail action sends through a loopback SMTP
 * server, the mail trigger reads new mail over POP3 and IMAP (GreenMail on free ports).
 */
public class MailTest {

    /** The mails the triggers handed on: "flow chart: subject body". */
    static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    /**
     * Given to the engine as a class, so the shared static list is the only way results leave it.
     * The last result is the mail trigger's result for one mail.
     */
    public static class Receive implements ActionListener {
        public Object actionFired(KeyFlowContext flowContext) {
            MailTrigger.Mail_Trigger_Result mail = (MailTrigger.Mail_Trigger_Result) flowContext.getLastResult();
            // The body is trimmed so lines compare exactly. from_addresses prints as a bracketed
            // list, e.g. "[alice@localhost]".
            received.add(flowContext.getFlowChart().getName() + ": " + mail.subject + " " + mail.body.trim() + " " + mail.from_addresses);
            return null;
        }
    }

    private GreenMail greenMail;
    private ServerSetup smtp, pop3, imap;
    private Engine engine;

    /**
     * Binding to port 0 gets a port unused at that moment. The socket closes on return so
     * GreenMail can bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeEach
    void start() throws Exception {
        // Each protocol gets its own port, all on loopback, so nothing here depends on fixed mail
        // ports being free.
        smtp = new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
        pop3 = new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_POP3);
        imap = new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_IMAP);
        greenMail = new GreenMail(new ServerSetup[] {smtp, pop3, imap});
        greenMail.start();
        // A new database name for each test, so no engine state carries over from an earlier test.
        engine = Engines.start(Engines.hsql("mail" + System.nanoTime()));
    }

    @AfterEach
    void stop() throws Exception {
        // The engine is disposed first, so its triggers stop polling before the servers they poll
        // go away.
        engine.dispose();
        greenMail.stop();
    }

    /**
     * The subject is the action name, so each received mail can be matched to its action. The
     * property key is "name" while bodies write ${NAME}, and the test expects "Hello Bob".
     */
    private MailAction mail(FlowChart flowChart, String name, MailContentType type, String body) {
        MailAction mail = flowChart.makeNotificationFactory().makeMailAction(name);
        mail.setMailServer("127.0.0.1");
        mail.setPort(smtp.getPort());
        mail.setFromAddress("scheduler@localhost");
        mail.setToAddresses(new ArrayList<>(List.of("bob@localhost")));
        mail.setSubject(name);
        mail.setContentType(type);
        mail.setBody(body);
        Properties properties = new Properties();
        properties.setProperty("name", "Bob");
        mail.setBodyProperties(properties);
        return mail;
    }

    @Test
    void mailActionsSendTextAndHtmlWithAnAttachment() throws Exception {
        File attachment = File.createTempFile("report", ".txt");
        attachment.deleteOnExit();
        Files.writeString(attachment.toPath(), "quarterly numbers");
        FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/notification/mail");
        MailAction text = mail(flowChart, "text", MailContentType.TEXT_PLAIN, "Hello ${NAME}");
        text.setStartAction(true);
        MailAction html = mail(flowChart, "html", MailContentType.TEXT_HTML, "<b>Hello ${NAME}</b>");
        html.setBodyHeader("<h1>Hi</h1>");
        html.setAttachments(new ArrayList<>(List.of(attachment.getPath())));
        // The text action flows into the html action, so the text mail is sent first; mails[0] and
        // mails[1] rely on that order.
        text.addFlow(html);
        engine.put(flowChart);
        assertFalse(engine.join("/notification/mail", "+30s", "+1s"));

        assertTrue(greenMail.waitForIncomingEmail(5000, 2));
        MimeMessage[] mails = greenMail.getReceivedMessages();
        assertEquals("text", mails[0].getSubject());
        // Even the plain text mail arrives as a multipart, with the text as part 0.
        Multipart textParts = (Multipart) mails[0].getContent();
        assertTrue(textParts.getBodyPart(0).isMimeType("text/plain"));
        assertEquals("Hello Bob", String.valueOf(textParts.getBodyPart(0).getContent()));
        assertEquals("html", mails[1].getSubject());
        Multipart parts = (Multipart) mails[1].getContent();
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        // The header comes first, then "<br>" and a line break, then the body. CRLF line ends are
        // normalised before comparing.
        assertEquals("<h1>Hi</h1><br>\n<b>Hello Bob</b>", String.valueOf(parts.getBodyPart(0).getContent()).replace("\r\n", "\n"));
        assertEquals(attachment.getName(), parts.getBodyPart(1).getFileName());
        assertEquals("quarterly numbers", GreenMailUtil.getBody(parts.getBodyPart(1)));
    }

    /**
     * Polls every 100 ms, up to 300 times (about 30 s), and returns quietly. The caller's
     * assertion reports any shortfall.
     */
    private void await(int size) throws InterruptedException {
        for (int i = 0; i < 300 && received.size() < size; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void mailTriggersFireOncePerNewMessageOverImapAndPop3() throws Exception {
        // The list is static and shared, so it must start empty.
        received.clear();
        for (MailProtocol protocol : new MailProtocol[] {MailProtocol.IMAP, MailProtocol.POP3}) {
            // The user is "imap" or "pop3". Each protocol has its own mailbox and flow chart, so a
            // trigger sees only its own mail.
            String user = protocol.toString().toLowerCase();
            greenMail.setUser(user + "@localhost", user, "secret");
            FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/notification/" + user);
            MailTrigger trigger = flowChart.makeNotificationFactory().makeMailTrigger("inbox");
            trigger.setStartAction(true);
            trigger.setServer("127.0.0.1");
            trigger.setProtocol(protocol);
            trigger.setPort(protocol == MailProtocol.POP3 ? pop3.getPort() : imap.getPort());
            trigger.setUsername(user);
            trigger.setPassword("secret");
            trigger.setPollingDelay("+1s");
            JavaAction receive = flowChart.makeJavaAction("receive");
            receive.setListener(Receive.class);
            trigger.addFlow(receive);
            // Flows back to the trigger, so it keeps polling after each mail it hands on.
            receive.addFlow(trigger);
            engine.put(flowChart);
        }
        for (int order = 7; order <= 8; order++) {
            for (String user : new String[] {"imap", "pop3"}) {
                GreenMailUtil.sendTextEmail(user + "@localhost", "alice@localhost", "Order " + order, "ship it", smtp);
            }
            // Waits for 2 lines after order 7 (2 * (7 - 6)) and 4 after order 8. Order 8 therefore
            // arrives after order 7 has been read.
            await(2 * (order - 6));
        }
        // Longer than two polling delays of 1 s, so a mail handed on twice would show up as an
        // extra line.
        Thread.sleep(2500);
        List<String> mails = new ArrayList<>(received);
        // Sorted because the two triggers fire concurrently, in no fixed order.
        Collections.sort(mails);
        assertEquals(List.of("/notification/imap: Order 7 ship it [alice@localhost]", "/notification/imap: Order 8 ship it [alice@localhost]",
            "/notification/pop3: Order 7 ship it [alice@localhost]", "/notification/pop3: Order 8 ship it [alice@localhost]"), mails);
    }
}
