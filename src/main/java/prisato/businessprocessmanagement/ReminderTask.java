/*
 * Sends reminder e-mails for a business process trigger, first to its internal participants and
 * then to its external ones. sendReminders runs both passes, and doDatabaseWork calls it with the
 * store and configuration taken from the Master. Each external participant gets a fresh random
 * verifier number. It is stored by address in the trigger's BUSINESS_PROCESS variable and also
 * written into that participant's link. Both passes build a ReminderMail subclass, which sendMail
 * turns into a one-part HTML MIME message. A failed send is logged and the loop moves on to the
 * next recipient.
 */
package prisato.businessprocessmanagement;

import flux.Configuration;
import flux.EngineException;
import flux.bpm.BusinessProcessTrigger;
import flux.logging.Logger;
import flux.notification.MailContentType;

import prisato.Master;
import prisato.database.UseAndCloseConnectionExternal;
import prisato.store.sql.SqlStore;
import prisato.util.CryptUtil;
import prisato.variables.businessprocessmanagement.Business_Process_Trigger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Keeps the trigger and flow chart name so that doDatabaseWork can run sendReminders with the
 * connection passed to it.
 */
public class ReminderTask extends UseAndCloseConnectionExternal {
	public final BusinessProcessTrigger bpt;
	private final String flowChartName;

	/**
	 * The internal pass runs first. An SQLException or EngineException from the store stops the
	 * method before any external mail is sent.
	 */
	public static void sendReminders(String flowChartName, BusinessProcessTrigger bpt, SqlStore store, Connection con, Logger log, Configuration config)
	throws SQLException, EngineException {
		remindParticipants(config, store, bpt, con, log);
		remindExternalParticipants(bpt, flowChartName, config, log);
	}

	/**
	 * The verifiers map is cleared or created on every call, so verifiers from an earlier round
	 * are dropped. Keys are external participant addresses and values are Long verifiers.
	 */
	private static final void remindExternalParticipants(BusinessProcessTrigger bpt, String flowChartName, Configuration config, Logger log) {		
		Business_Process_Trigger businessProcess = (Business_Process_Trigger)bpt.getVariableManager().get("BUSINESS_PROCESS");
		if (businessProcess.verifiers != null) {
			businessProcess.verifiers.clear();
		} else {
			businessProcess.verifiers = new HashMap();
		}
		// the verifier numbers go into the mailed links, so they must not be predictable
		Random random = new SecureRandom();
		long randomNumber = random.nextLong();
		for (Iterator it = bpt.getExternalParticipants().iterator(); it.hasNext();) {
			String externalParticipant = (String)it.next();
			// Draws again while the number clashes with a verifier already given out in this
			// round, so no two participants share one. For example, if the second draw equals the
			// first participant's number, a third draw is taken.
			while (isRandomNumberInBptMap(randomNumber, businessProcess.verifiers)) {
				randomNumber = random.nextLong();
			}
			// The verifier is stored before mailing, so it is kept even when the send fails.
			businessProcess.verifiers.put(externalParticipant, new Long(randomNumber));
			try {
				sendMailToExternalParticipant(externalParticipant, flowChartName, bpt.getName(), randomNumber, config);
			} catch (Exception e) {
				log.severe(e.getMessage());
			}
		}
		// Writes the map back under BUSINESS_PROCESS so the new verifiers stay on the trigger.
		bpt.getVariableManager().put("BUSINESS_PROCESS", businessProcess);
	}

	/**
	 * Resolves the trigger's participants to user names through the store, drops the user named
	 * admin, and mails each of the rest. With the security policy override enabled, the store's
	 * display name becomes the greeting name. Otherwise contactname stays null and ReminderMail
	 * greets by user name.
	 */
	private static final void remindParticipants(Configuration config, SqlStore store, BusinessProcessTrigger bpt, Connection con, Logger log) throws SQLException, EngineException {
		boolean securityPolicyOverrideEnabled = config.getSecurityPolicyOverrideEnabled();
		Set toRemind = store.getAllParticipantUserNames(bpt.getParticipants(), con);
		toRemind.remove ("admin");
		for (Iterator it = toRemind.iterator(); it.hasNext();) {
			String username = (String)it.next();
			String contactname = null;
			if (securityPolicyOverrideEnabled) {
				contactname = store.getUserDisplayName (username, con);
			}
			try {
				sendMailToParticipant(username, contactname, bpt.getName(), config);
			} catch (Exception e) {
				log.severe(e.getMessage());
			}
		}
	}

	@Override
	public void doDatabaseWork(Master master, Connection con, Logger log) throws SQLException, EngineException {
		sendReminders(flowChartName, bpt, master.getStore(), con, log, master.getConfiguration());
	}

	/**
	 * Returns true when randomNumber equals any stored verifier, or is zero while the map has at
	 * least one entry. With an empty map it returns false for every number, zero included.
	 */
	private static final boolean isRandomNumberInBptMap(long randomNumber, Map map) {
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			String key = (String)it.next();
			Long value = (Long)map.get (key);
			if (randomNumber == value.longValue() || randomNumber == 0) {
				return true;
			}				
		}
		return false;
	}


	/**
	 * encryptStrings must run before sendMail because getBody reads the fields it sets. Without
	 * it, the participant and task fields in the link would be null and the flow chart name would
	 * be plain.
	 */
	private static final void sendMailToExternalParticipant (String externalParticipant, String flowChartName, String bptName,
			long randomNumber, Configuration config)
	throws MessagingException, UnsupportedEncodingException {
		// A null contact name makes the greeting use the participant's address.
		ReminderMail rm = new ExternalParticipantReminderMail(externalParticipant, null, flowChartName, bptName, randomNumber, config);
		rm.encryptStrings();
		sendMail(rm);
	}

	private static final void sendMailToParticipant (String username, String contactName, String bptName, Configuration config)
			throws MessagingException {
		ReminderMail rm = new ParticipantReminderMail(username, contactName, bptName, config);
		sendMail(rm);
	}

	/**
	 * Uses the configured SMTP host with no authenticator. The body is one part with the HTML
	 * content type from MailContentType. Transport.send throws MessagingException on failure, and
	 * both callers log it.
	 */
	private static final void sendMail(ReminderMail rm) throws MessagingException {
		Properties mailProps = new Properties();
		mailProps.setProperty ("mail.smtp.host", rm.getMailServer());

		Session session = Session.getInstance(mailProps, null);
		Message msg = new MimeMessage(session);

		msg.setSentDate(new java.util.Date());

		msg.setFrom(new InternetAddress(rm.getFromAddress()));
		// The single recipient goes into a list so configureRecipients can build the address
		// string.
		List list = new ArrayList();
		list.add (rm.getToAddress());
		configureRecipients(list, msg, Message.RecipientType.TO);
		msg.setSubject(rm.getSubject());

		Multipart mp = new MimeMultipart();

		MimeBodyPart part1 = new MimeBodyPart();
		part1.setContent(rm.getBody(), MailContentType.TEXT_HTML.toString());
		mp.addBodyPart(part1); //main message

									
		msg.setContent(mp);
		
		Transport.send(msg);
	}

	/**
	 * Joins recipients with commas, so [a, b] becomes "a,b", and parses the result with strict set
	 * to false, which reads the addresses leniently. A null list leaves the message unchanged.
	 */
	private static final void configureRecipients(List recipients, Message msg, Message.RecipientType recipientType) throws MessagingException {
		if (recipients == null) return;

		boolean first = true;

		StringBuffer commaSeparatedRecipients = new StringBuffer();

		for (Iterator it = recipients.iterator(); it.hasNext();) {
			if (first) {
				first = false;
			} else {
				commaSeparatedRecipients.append(",");
			}
			commaSeparatedRecipients.append ((String)it.next());
		}

		msg.setRecipients (recipientType, InternetAddress.parse(commaSeparatedRecipients.toString(), false));
	}

	public ReminderTask(BusinessProcessTrigger bpt, String flowChartName) {
		this.bpt = bpt;
		this.flowChartName = flowChartName;
	}


	/**
	 * Holds one reminder's mail server, sender, recipient, task name and greeting name. The
	 * dashboard URL, server and sender come from the configuration. newLine is an HTML break
	 * because the body is sent as HTML.
	 */
	private static abstract class ReminderMail {
		protected String link;
		protected String mailServer;
		protected String fromAddress;
		protected String toAddress = null;
		protected String taskName = null;
		protected String contactName = null;
		protected String newLine = "<br />";

		public String getMailServer() {
			return mailServer;
		}

		public String getFromAddress() {
			return fromAddress;
		}

		public String getToAddress() {
			return toAddress;
		}

		/**
		 * Wraps the task name in fixed text. For example, task Approve gives a subject ending in
		 * "task, Approve, requires your attention".
		 */
		public String getSubject() {
			return new StringBuffer()
			.append ("Flux business process task, ")
			.append (taskName)
			.append (", requires your attention")
			.toString();
		}

		public abstract String getBody();

		public abstract void encryptStrings() throws UnsupportedEncodingException;

		/**
		 * A null contact name falls back to the recipient, so the greeting never shows null unless
		 * the recipient is null too.
		 */
		private ReminderMail (String to, String contactName, String taskName, Configuration config) {
			toAddress = to;
			this.taskName = taskName;
			if (contactName == null) {
				this.contactName = to;
			} else {
				this.contactName = contactName;
			}
			link = config.getDashboardUrl();
			mailServer = config.getDashboardMailServer();
			fromAddress = config.getDashboardFromAddress();
		}
	}

	/**
	 * Mails the bare dashboard URL with no per-user data, so encryptStrings has nothing to do.
	 */
	static class ParticipantReminderMail extends ReminderMail {

		public ParticipantReminderMail(String to, String contactName, String taskName, Configuration config) {
			super(to, contactName, taskName, config);
		}

		public String getBody() {
			StringBuffer body = new StringBuffer();
			body.append(new StringBuffer()
				.append ("Hello ")
				.append(contactName)
				.append(",")
				.toString()
			);
			body.append(newLine);
			body.append(newLine);
			body.append ("Click the following link to work on your business process.");
			body.append(newLine);
			body.append(newLine);
			body.append (link);
			body.append(newLine);
			body.append(newLine);
			body.append ("Thank you.");
			return body.toString();
		}

		public void encryptStrings() {
		}
	}

	/**
	 * Builds a per-participant link carrying the participant, flow chart, task and verifier.
	 */
	private static class ExternalParticipantReminderMail extends ReminderMail {
		private String flowChartName;
		private String externalParticipant;
		private String externalTask;
		private long randomNumber;

		public String getBody() {
			StringBuffer body = new StringBuffer();
			body.append(new StringBuffer()
				.append ("Hello ")
				.append(contactName)
				.append(",")
				.toString()
			);
			body.append(newLine);
			body.append(newLine);
			body.append ("Click the following link to work on your business process.");
			body.append(newLine);
			body.append(newLine);
			// Appends /externalParticipant.do? to the dashboard URL. The query carries the
			// scrambled, encoded participant, flow chart and task as a, b and c, and the raw
			// verifier as d.
			body.append (new StringBuffer()
				.append ("<a href=")
				.append (link)
				.append ("/externalParticipant.do?")
				.append("a=" + externalParticipant)
				.append ("&b=" + flowChartName)
				.append ("&c=" + externalTask)
				.append ("&d=" + randomNumber)
				.append (">Click here</a>")
				.append (" to work your business process task.")
				.toString()
			);
			body.append(newLine);
			body.append(newLine);
			body.append ("Thank you.");
			return body.toString();
		}

		/**
		 * Reads toAddress and taskName set by the base constructor, and replaces flowChartName
		 * with its encoded form.
		 */
		public void encryptStrings() throws UnsupportedEncodingException {
			externalParticipant = rot13AndEncode(toAddress);
			flowChartName = rot13AndEncode(flowChartName);
			externalTask = rot13AndEncode(taskName);
		}

		/**
		 * Applies CryptUtil.scrambleRot13 and then URL-encodes the result as UTF-8 so it can sit
		 * in a query string.
		 */
		private final String rot13AndEncode(String string) throws UnsupportedEncodingException {
			return URLEncoder.encode(CryptUtil.scrambleRot13(string), "UTF-8");
		}

		public ExternalParticipantReminderMail(String to, String contactName, String flowChartName, String taskName, long randomNumber, Configuration config) {
			super(to, contactName, taskName, config);
			this.flowChartName = flowChartName;
			this.randomNumber = randomNumber;
		}
	}
}
