package prisato.notification;

import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowContext;
import flux.dev.NotTriggeredException;
import flux.notification.MailContentType;
import flux.notification.MailProtocol;
import flux.notification.MailTrigger;

import prisato.ActionError;
import prisato.FlowChartImpl;
import prisato.StringUtil;
import prisato.TriggerImpl;

import com.sun.mail.pop3.POP3Folder;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Fires when a new mail is in a POP3 or IMAP mailbox, and hands it on as a Mail_Trigger_Result.
 * With IMAP a new mail is an unseen one, and reading it marks it seen; with POP3, which keeps no
 * such flag, the trigger remembers the ids of the mails it has handed on. A processed mail is
 * deleted when asked to, and with IMAP first copied to the copy destination folder if one is
 * set. The mailbox is polled every polling delay, a time expression ("+1m" unless set).
 */
public class MailTriggerImpl extends TriggerImpl implements MailTrigger {

	private static final String VARIABLE_NAME = "MAIL_TRIGGER";
	private static final String DEFAULT_POLLING_DELAY = "+1m";

	/**
	 * The mail trigger's settings, stored in the flow chart's variable manager.
	 */
	public static class Mail_Trigger implements Serializable {
		public String server;
		public String polling_delay = DEFAULT_POLLING_DELAY;
		public String protocol = MailProtocol.POP3.toString();
		public String username;
		public String password;
		/**
		 * -1 lets the store connect on the protocol's default port.
		 */
		public int port = -1;
		/**
		 * Used only with IMAP. POP3 always reads INBOX.
		 */
		public String imap_folder = "INBOX";
		public String imap_folder_copy_destination;
		public boolean delete_processed_message;
		/**
		 * The POP3 UIDs of mails handed on without deletion. Ids are only ever added here.
		 */
		public Set processed_ids = new HashSet();
	}

	public Object execute(FlowContext flowContext) throws Exception {
		Mail_Trigger variable = getVariable();
		// getProtocol throws for an unknown protocol string before any connection is made.
		boolean imap = getProtocol() == MailProtocol.IMAP;
		Session session = Session.getInstance(new Properties(), null);
		Store store = session.getStore(imap ? "imap" : "pop3");
		store.connect(variable.server, variable.port, variable.username, variable.password);
		Folder folder = null;
		try {
			folder = store.getFolder(imap ? variable.imap_folder : "INBOX");
			// Read-write access is needed to set the seen and deleted flags.
			folder.open(Folder.READ_WRITE);
			Message message = null;
			String id = null;
			if (imap) {
				// Only the first unseen mail is taken per run. The others fire on later polls.
				Message[] unseen = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
				if (unseen.length > 0) {
					message = unseen[0];
				}
			} else {
				Message[] messages = folder.getMessages();
				// The loop stops at the first unremembered mail, so id holds that mail's UID.
				for (int i = 0; i < messages.length && message == null; i++) {
					// The cast holds because a pop3 store was opened when imap is false.
					id = ((POP3Folder) folder).getUID(messages[i]);
					if (!variable.processed_ids.contains(id)) {
						message = messages[i];
					}
				}
			}
			if (message == null) {
				// Nothing new means the trigger does not fire. The finally still closes the folder
				// and store.
				throw new NotTriggeredException();
			}

			// The result is read before copying or deleting. With IMAP, reading the content is
			// what marks the mail seen.
			Mail_Trigger_Result result = makeResult(message);
			flowContext.getLogger().fine("Mail trigger received \"" + result.subject + "\"");

			if (imap && !StringUtil.isNullOrEmpty(variable.imap_folder_copy_destination)) {
				folder.copyMessages(new Message[] {message}, store.getFolder(variable.imap_folder_copy_destination));
			}
			// A deleted mail is gone after close, so only kept POP3 mails need their ids
			// remembered. IMAP relies on the seen flag instead.
			if (variable.delete_processed_message) {
				message.setFlag(Flags.Flag.DELETED, true);
			} else if (!imap) {
				variable.processed_ids.add(id);
				// The set must be written back, since getVariable may have returned a new default.
				putVariable(variable);
			}
			return result;
		} finally {
			if (folder != null && folder.isOpen()) {
				// Closing with expunge true removes mails flagged deleted, so deletion takes
				// effect only here.
				folder.close(variable.delete_processed_message);
			}
			store.close();
		}
	}

	/**
	 * Flags are read after the parts, so they include the seen flag that reading set. Without a
	 * text body the type falls back to TEXT_PLAIN.
	 */
	private static final Mail_Trigger_Result makeResult(Message message) throws Exception {
		Mail_Trigger_Result result = new Mail_Trigger_Result();
		result.size = message.getSize();
		result.from_addresses = toStrings(message.getFrom());
		result.to_addresses = toStrings(message.getRecipients(Message.RecipientType.TO));
		result.cc_addresses = toStrings(message.getRecipients(Message.RecipientType.CC));
		result.reply_to_addresses = toStrings(message.getReplyTo());
		result.sent_date = message.getSentDate();
		result.subject = message.getSubject();
		result.attachments = new ArrayList();
		readPart(message, result);
		result.status_flags = message.getFlags();
		if (result.content_type == null) {
			result.content_type = MailContentType.TEXT_PLAIN;
		}
		return result;
	}

	/**
	 * The first text part is the body; parts with a file name are attachments.
	 */
	private static final void readPart(Part part, Mail_Trigger_Result result) throws Exception {
		// Nested multiparts are walked depth-first. A part with a file name is an attachment even
		// if it is text. Text parts after the first are dropped.
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				readPart(multipart.getBodyPart(i), result);
			}
		} else if (part.getFileName() != null) {
			result.attachments.add(new Mail_Attachment(part.getFileName(), readBytes(part.getInputStream())));
		} else if (result.body == null && part.isMimeType("text/*")) {
			result.body = String.valueOf(part.getContent());
			result.content_type = part.isMimeType("text/html") ? MailContentType.TEXT_HTML : MailContentType.TEXT_PLAIN;
		}
	}

	private static final byte[] readBytes(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * A null array, as for a mail without Cc, gives an empty list.
	 */
	private static final List toStrings(Address[] addresses) {
		List list = new ArrayList();
		if (addresses != null) {
			for (int i = 0; i < addresses.length; i++) {
				list.add(addresses[i].toString());
			}
		}
		return list;
	}

	/**
	 * A polling delay the helper rejects gives null, not an exception.
	 */
	public Date getNextPollingDate() {
		try {
			return getHelper().applyTimeExpression(getPollingDelay(), null, null);
		} catch (EngineException e) {
			return null;
		}
	}

	private static final EngineHelper getHelper() {
		return Factory.makeInstance().makeEngineHelper();
	}

	public void verify() throws EngineException {
		Mail_Trigger variable = getVariable();
		if (StringUtil.isNullOrEmpty(variable.server)) {
			throw new EngineException(ActionError.makeNullOrEmptyError("server"));
		}
		// Called only to check the protocol: an unknown string throws here.
		getProtocol();
	}

	public Class getResultInfo() {
		return Mail_Trigger_Result.class;
	}

	public String getServer() { return getVariable().server; }
	public String getPollingDelay() { return getVariable().polling_delay; }
	public String getUsername() { return getVariable().username; }
	public String getPassword() { return getVariable().password; }
	public int getPort() { return getVariable().port; }
	public String getImapFolder() { return getVariable().imap_folder; }
	public String getImapFolderCopyDestination() { return getVariable().imap_folder_copy_destination; }
	public boolean getDeleteProcessedMessage() { return getVariable().delete_processed_message; }

	/**
	 * The protocol is stored as a string and turned back into a MailProtocol on each read.
	 */
	public MailProtocol getProtocol() throws EngineException {
		String protocol = getVariable().protocol;
		try {
			return MailProtocol.getInstance(protocol);
		} catch (IllegalArgumentException e) {
			throw new EngineException(ActionError.makeInvalidMailProtocolType(protocol));
		}
	}

	public void setServer(String server) { Mail_Trigger v = getVariable(); v.server = server; putVariable(v); }
	public void setUsername(String username) { Mail_Trigger v = getVariable(); v.username = username; putVariable(v); }
	public void setPassword(String password) { Mail_Trigger v = getVariable(); v.password = password; putVariable(v); }
	public void setPort(int port) { Mail_Trigger v = getVariable(); v.port = port; putVariable(v); }
	public void setImapFolder(String imapFolder) { Mail_Trigger v = getVariable(); v.imap_folder = imapFolder; putVariable(v); }
	public void setImapFolderCopyDestination(String destination) { Mail_Trigger v = getVariable(); v.imap_folder_copy_destination = destination; putVariable(v); }
	public void setDeleteProcessedMessage(boolean delete) { Mail_Trigger v = getVariable(); v.delete_processed_message = delete; putVariable(v); }

	public void setPollingDelay(String pollingDelay) {
		Mail_Trigger v = getVariable();
		// Null or empty resets the delay to "+1m".
		v.polling_delay = StringUtil.isNullOrEmpty(pollingDelay) ? DEFAULT_POLLING_DELAY : pollingDelay;
		putVariable(v);
	}

	public void setProtocol(MailProtocol protocol) {
		Mail_Trigger v = getVariable();
		// Null is stored as POP3.
		v.protocol = (protocol == null ? MailProtocol.POP3 : protocol).toString();
		putVariable(v);
	}

	public Set getHiddenVariableNames() {
		Set set = new HashSet();
		set.add(VARIABLE_NAME);
		return set;
	}

	private final Mail_Trigger getVariable() {
		Mail_Trigger variable = (Mail_Trigger) getVariableManager().get(VARIABLE_NAME);
		return variable == null ? new Mail_Trigger() : variable;
	}

	private final void putVariable(Mail_Trigger variable) {
		getVariableManager().put(VARIABLE_NAME, variable);
	}

	public MailTriggerImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	public MailTriggerImpl() {
		super(new FlowChartImpl(), "Mail Trigger");
	}
}
