package prisato.notification;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import flux.Factory;
import flux.FlowChart;
import flux.FlowContext;
import flux.dev.NotTriggeredException;
import flux.notification.MailAction;
import flux.notification.MailContentType;
import flux.notification.MailProtocol;
import flux.notification.MailTrigger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import prisato.ActionImpl;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The mail action sends through a loopback SMTP server, the mail trigger reads new mail over
 * POP3 and IMAP (GreenMail on free ports).
 */
public class MailTest {

    private GreenMail greenMail;
    private ServerSetup smtp, pop3, imap;
    private final FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/f5/mail");

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The flow context the engine hands an action: its flow chart and a logger. */
    public static FlowContext flowContext(FlowChart flowChart) {
        Object logger = Proxy.newProxyInstance(FlowContext.class.getClassLoader(), new Class[] {flux.logging.Logger.class},
            (proxy, method, args) -> null);
        return (FlowContext) Proxy.newProxyInstance(FlowContext.class.getClassLoader(), new Class[] {FlowContext.class},
            (proxy, method, args) -> method.getName().equals("getLogger") ? logger
                : method.getName().equals("getFlowChart") ? flowChart : null);
    }

    @BeforeEach
    void start() throws Exception {
        smtp = new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
        pop3 = new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_POP3);
        imap = new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_IMAP);
        greenMail = new GreenMail(new ServerSetup[] {smtp, pop3, imap});
        greenMail.start();
        greenMail.setUser("bob@localhost", "bob", "secret");
    }

    @AfterEach
    void stop() {
        greenMail.stop();
    }

    @Test
    void mailActionSendsHtmlWithPropertiesAndAttachment() throws Exception {
        File attachment = File.createTempFile("report", ".txt");
        attachment.deleteOnExit();
        Files.writeString(attachment.toPath(), "quarterly numbers");
        MailAction mail = flowChart.makeNotificationFactory().makeMailAction("send");
        mail.setMailServer("127.0.0.1");
        mail.setPort(smtp.getPort());
        mail.setFromAddress("flux@localhost");
        mail.setToAddresses(List.of("bob@localhost"));
        mail.setSubject("Report");
        mail.setContentType(MailContentType.TEXT_HTML);
        mail.setBodyHeader("<h1>Hi</h1>");
        mail.setBody("<b>Hello ${NAME}</b>");
        Properties properties = new Properties();
        properties.setProperty("name", "Bob");
        mail.setBodyProperties(properties);
        mail.setAttachments(List.of(attachment.getPath()));
        mail.verify();
        ((ActionImpl) mail).execute(flowContext(flowChart));

        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals("Report", received.getSubject());
        Multipart parts = (Multipart) received.getContent();
        assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
        assertEquals("<h1>Hi</h1><br>\n<b>Hello Bob</b>", String.valueOf(parts.getBodyPart(0).getContent()).replace("\r\n", "\n"));
        assertEquals(attachment.getName(), parts.getBodyPart(1).getFileName());
        assertEquals("quarterly numbers", GreenMailUtil.getBody(parts.getBodyPart(1)));
    }

    @Test
    void mailTriggerFiresOnceOnANewMessageOverImapAndPop3() throws Exception {
        GreenMailUtil.sendTextEmail("bob@localhost", "alice@localhost", "Order 7", "ship it", smtp);
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        // IMAP first: reading over POP3 marks the mail seen
        for (MailProtocol protocol : new MailProtocol[] {MailProtocol.IMAP, MailProtocol.POP3}) {
            MailTrigger trigger = flowChart.makeNotificationFactory().makeMailTrigger("inbox " + protocol);
            trigger.setServer("127.0.0.1");
            trigger.setProtocol(protocol);
            trigger.setPort(protocol == MailProtocol.POP3 ? pop3.getPort() : imap.getPort());
            trigger.setUsername("bob");
            trigger.setPassword("secret");
            trigger.verify();
            ActionImpl action = (ActionImpl) trigger;
            MailTrigger.Mail_Trigger_Result result = (MailTrigger.Mail_Trigger_Result) action.execute(flowContext(flowChart));
            assertEquals("Order 7", result.subject);
            assertEquals("ship it", result.body.trim());
            assertEquals(MailContentType.TEXT_PLAIN, result.content_type);
            assertEquals(List.of("alice@localhost"), result.from_addresses);
            // the same mail does not fire the trigger twice
            assertThrows(NotTriggeredException.class, () -> action.execute(flowContext(flowChart)));
        }
    }
}
