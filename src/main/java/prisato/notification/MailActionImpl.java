package prisato.notification;

import flux.EngineException;
import flux.FlowContext;
import flux.notification.MailAction;
import flux.notification.MailContentType;
import flux.notification.MailTrigger;

import prisato.ActionError;
import prisato.ActionImpl;
import prisato.BodyPropertiesHelper;
import prisato.FlowChartImpl;
import prisato.StringUtil;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Sends one mail through an SMTP server. The body is the header, the body and the footer joined
 * by line breaks, with ${NAME} placeholders replaced by the body properties. Attachments are file
 * names, files or mail attachments (a file name and its bytes, as the mail trigger hands them
 * on). Keeps its state in one hidden flow variable, a Mail_Action stored under MAIL_ACTION.
 */
public class MailActionImpl extends ActionImpl implements MailAction {

	private static final String VARIABLE_NAME = "MAIL_ACTION";

	/**
	 * The mail action's settings, stored in the flow chart's variable manager.
	 */
	public static class Mail_Action implements Serializable {
		public String mail_server;
		public List to_addresses = new ArrayList();
		public List cc_addresses = new ArrayList();
		public List bcc_addresses = new ArrayList();
		public String from_address;
		public String subject;
		public MailContentType content_type = MailContentType.TEXT_PLAIN;
		public String body_header;
		public String body;
		public String body_footer;
		public Properties body_properties = new Properties();
		public String username;
		public String password;
		/**
		 * 25 is the port used unless setPort changes it.
		 */
		public int port = 25;
		public Properties extra_headers = new Properties();
		public List attachments = new ArrayList();
	}

	public Object execute(FlowContext flowContext) throws Exception {
		Mail_Action variable = getVariable();
		Properties mailProps = new Properties();
		// Properties.setProperty rejects a null value, so this needs the mail server that verify
		// requires.
		mailProps.setProperty("mail.smtp.host", variable.mail_server);
		mailProps.setProperty("mail.smtp.port", String.valueOf(variable.port));
		Authenticator authenticator = null;
		// Authentication is only asked for when a username is set. With a null or empty username
		// the password is not used.
		if (!StringUtil.isNullOrEmpty(variable.username)) {
			mailProps.setProperty("mail.smtp.auth", "true");
			final PasswordAuthentication authentication = new PasswordAuthentication(variable.username, variable.password);
			authenticator = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return authentication;
				}
			};
		}
		// getInstance, not getDefaultInstance, so each run gets its own session with these
		// settings.
		Session session = Session.getInstance(mailProps, authenticator);
		Message msg = new MimeMessage(session);
		msg.setSentDate(new Date());
		// verify only checks that the from address is non-empty. An unparsable one fails here.
		msg.setFrom(new InternetAddress(variable.from_address));
		// An empty list leaves that recipient type unset. verify asks for at least one non-empty
		// list.
		configureRecipients(variable.to_addresses, msg, Message.RecipientType.TO);
		configureRecipients(variable.cc_addresses, msg, Message.RecipientType.CC);
		configureRecipients(variable.bcc_addresses, msg, Message.RecipientType.BCC);
		msg.setSubject(variable.subject);
		// Extra headers are set after the subject, and setHeader replaces any earlier value. An
		// extra "Subject" header therefore overrides the subject.
		for (Iterator it = variable.extra_headers.entrySet().iterator(); it.hasNext();) {
			Map.Entry header = (Map.Entry) it.next();
			msg.setHeader(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
		}

		// The mail is always multipart, even without attachments. The text part comes first, then
		// the attachments in list order.
		Multipart mp = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		// The content type's toString is used as the MIME type of the text part.
		text.setContent(makeBody(variable), variable.content_type.toString());
		mp.addBodyPart(text);
		for (Iterator it = variable.attachments.iterator(); it.hasNext();) {
			mp.addBodyPart(makeAttachment(it.next()));
		}
		msg.setContent(mp);

		flowContext.getLogger().fine("Sending mail \"" + variable.subject + "\" through " + variable.mail_server);
		Transport.send(msg);
		return null;
	}

	/**
	 * Null parts are skipped, so no separator is doubled. Header "Hi", body null and footer "Bye"
	 * give "Hi\nBye", or "Hi<br>\nBye" for HTML. An empty string is not null and still adds a
	 * separator. Placeholders are replaced after joining, so the header and footer are substituted
	 * too.
	 */
	private static final String makeBody(Mail_Action variable) {
		StringBuffer body = new StringBuffer();
		String[] parts = {variable.body_header, variable.body, variable.body_footer};
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] == null) {
				continue;
			}
			if (body.length() > 0) {
				body.append(MailContentType.TEXT_HTML == variable.content_type ? "<br>\n" : "\n");
			}
			body.append(parts[i]);
		}
		return BodyPropertiesHelper.substituteBodyParts(body.toString(), variable.body_properties);
	}

	/**
	 * A mail attachment is sent from its bytes as application/octet-stream under its own file
	 * name. A File or a path string is read from disk through FileDataSource.
	 */
	private static final MimeBodyPart makeAttachment(Object attachment) throws MessagingException, EngineException {
		MimeBodyPart part = new MimeBodyPart();
		if (attachment instanceof MailTrigger.Mail_Attachment) {
			MailTrigger.Mail_Attachment mailAttachment = (MailTrigger.Mail_Attachment) attachment;
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(mailAttachment.body, "application/octet-stream")));
			part.setFileName(mailAttachment.filename);
			return part;
		}
		File file;
		if (attachment instanceof File) {
			file = (File) attachment;
		} else if (attachment instanceof String) {
			file = new File((String) attachment);
		} else {
			// Any other type, null included, is rejected with the attachments error.
			throw new EngineException(ActionError.makeNullOrEmptyError("attachments"));
		}
		part.setDataHandler(new DataHandler(new FileDataSource(file)));
		part.setFileName(file.getName());
		return part;
	}

	/**
	 * Joins the recipients with commas and parses the result non-strictly. A null or empty list
	 * leaves the recipients unset.
	 */
	private static final void configureRecipients(List recipients, Message msg, Message.RecipientType recipientType) throws MessagingException {
		if (recipients == null || recipients.isEmpty()) return;
		StringBuffer commaSeparatedRecipients = new StringBuffer();
		for (Iterator it = recipients.iterator(); it.hasNext();) {
			if (commaSeparatedRecipients.length() > 0) {
				commaSeparatedRecipients.append(",");
			}
			commaSeparatedRecipients.append(it.next());
		}
		// The joined list is parsed as one address list. ["a@x", "b@y, c@z"] gives three
		// recipients.
		msg.setRecipients(recipientType, InternetAddress.parse(commaSeparatedRecipients.toString(), false));
	}

	public void verify() throws EngineException {
		Mail_Action variable = getVariable();
		if (StringUtil.isNullOrEmpty(variable.mail_server)) {
			throw new EngineException(ActionError.makeNullOrEmptyError("mail server"));
		}
		if (StringUtil.isNullOrEmpty(variable.from_address)) {
			throw new EngineException(ActionError.makeNullOrEmptyError("from address"));
		}
		// Any one of the three lists is enough, but the error always names the to addresses.
		if (variable.to_addresses.isEmpty() && variable.cc_addresses.isEmpty() && variable.bcc_addresses.isEmpty()) {
			throw new EngineException(ActionError.makeNullOrEmptyError("to addresses"));
		}
	}

	public String getMailServer() { return getVariable().mail_server; }
	public List getToAddresses() { return getVariable().to_addresses; }
	public List getCcAddresses() { return getVariable().cc_addresses; }
	public List getBccAddresses() { return getVariable().bcc_addresses; }
	public String getFromAddress() { return getVariable().from_address; }
	public String getSubject() { return getVariable().subject; }
	public MailContentType getContentType() { return getVariable().content_type; }
	public String getBodyHeader() { return getVariable().body_header; }
	public String getBody() { return getVariable().body; }
	public String getBodyFooter() { return getVariable().body_footer; }
	public Properties getBodyProperties() { return getVariable().body_properties; }
	public String getUsername() { return getVariable().username; }
	public String getPassword() { return getVariable().password; }
	public int getPort() { return getVariable().port; }
	public Properties getExtraHeaders() { return getVariable().extra_headers; }
	public List getAttachments() throws EngineException { return getVariable().attachments; }

	public void setMailServer(String mailServer) { Mail_Action v = getVariable(); v.mail_server = mailServer; putVariable(v); }
	/**
	 * nonNull keeps the lists non-null, so verify and execute can call isEmpty and iterator
	 * without checks.
	 */
	public void setToAddresses(List to) { Mail_Action v = getVariable(); v.to_addresses = nonNull(to); putVariable(v); }
	public void setCcAddresses(List cc) { Mail_Action v = getVariable(); v.cc_addresses = nonNull(cc); putVariable(v); }
	public void setBccAddresses(List bcc) { Mail_Action v = getVariable(); v.bcc_addresses = nonNull(bcc); putVariable(v); }
	public void setFromAddress(String from) { Mail_Action v = getVariable(); v.from_address = from; putVariable(v); }
	public void setSubject(String subject) { Mail_Action v = getVariable(); v.subject = subject; putVariable(v); }
	public void setBodyHeader(String headerContent) { Mail_Action v = getVariable(); v.body_header = headerContent; putVariable(v); }
	public void setBody(String bodyContent) { Mail_Action v = getVariable(); v.body = bodyContent; putVariable(v); }
	public void setBodyFooter(String footer) { Mail_Action v = getVariable(); v.body_footer = footer; putVariable(v); }
	public void setUsername(String username) { Mail_Action v = getVariable(); v.username = username; putVariable(v); }
	public void setPassword(String password) { Mail_Action v = getVariable(); v.password = password; putVariable(v); }
	public void setPort(int port) { Mail_Action v = getVariable(); v.port = port; putVariable(v); }
	public void setAttachments(List attachments) { Mail_Action v = getVariable(); v.attachments = nonNull(attachments); putVariable(v); }

	public void setContentType(MailContentType contentType) {
		Mail_Action v = getVariable();
		// Null falls back to TEXT_PLAIN, because execute calls toString on the content type.
		v.content_type = contentType == null ? MailContentType.TEXT_PLAIN : contentType;
		putVariable(v);
	}

	public void setBodyProperties(Properties properties) {
		Mail_Action v = getVariable();
		// Null becomes an empty Properties, so substitution always has a table to read.
		v.body_properties = properties == null ? new Properties() : properties;
		putVariable(v);
	}

	public void setExtraHeaders(Properties properties) {
		Mail_Action v = getVariable();
		// Null becomes an empty Properties, so execute can always iterate the headers.
		v.extra_headers = properties == null ? new Properties() : properties;
		putVariable(v);
	}

	private static final List nonNull(List list) {
		return list == null ? new ArrayList() : list;
	}

	public Set getHiddenVariableNames() {
		Set set = new HashSet();
		set.add(VARIABLE_NAME);
		return set;
	}

	/**
	 * A missing variable gives a fresh default each time; setters must call putVariable.
	 */
	private final Mail_Action getVariable() {
		Mail_Action variable = (Mail_Action) getVariableManager().get(VARIABLE_NAME);
		return variable == null ? new Mail_Action() : variable;
	}

	private final void putVariable(Mail_Action variable) {
		getVariableManager().put(VARIABLE_NAME, variable);
	}

	public MailActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	public MailActionImpl() {
		super(new FlowChartImpl(), "Mail Action");
	}
}
