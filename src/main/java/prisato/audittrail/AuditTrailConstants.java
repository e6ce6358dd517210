/*
 * Holds the audit trail's display strings as static constants, plus a helper that fills
 * MessageFormat tokens. Each constant is resolved once, during class initialization, by passing a
 * fixed key to one shared AuditTrailTranslator. The fields are final, so later changes to what the
 * translator would return are not seen by them. The format helper is separate from the constants
 * and accepts any pattern, including one read from these fields.
 */
package prisato.audittrail;

import prisato.util.AuditTrailTranslator;
import prisato.util.Translator;

import java.text.MessageFormat;

public class AuditTrailConstants {
	/**
	 * Must stay declared above every constant that uses it. Static initializers run in source
	 * order, so a constant placed earlier would call getString on a still-null translator and
	 * class initialization would fail.
	 */
	private static final Translator translator = new AuditTrailTranslator();
	
	// default message bundle
	public static final String DEFAULT_BUNDLE = "prisato.resources.audittrail_messagebundle";

	// the events with their translations
	public static final String ENTERING_CALL_EVENT = translator
			.getString("ENTERING_CALL_EVENT");
	public static final String EXITING_CALL_EVENT = translator
			.getString("EXITING_CALL_EVENT");
	public static final String EXITING_METHOD_WITH_ERROR_EVENT = translator
			.getString("EXITING_METHOD_WITH_ERROR_EVENT");
	public static final String J2SE_TRANSACTION_COMMITTTED_EVENT = translator
			.getString("J2SE_TRANSACTION_COMMITTTED_EVENT");
	public static final String J2SE_TRANSACTION_ROLLED_BACK_EVENT = translator
			.getString("J2SE_TRANSACTION_ROLLED_BACK_EVENT");
	public static final String PUBLISHING_MESSAGE_CALL_EVENT = translator
			.getString("PUBLISHING_MESSAGE_CALL_EVENT");

	public static final String ENTERING_EVENT = translator.getString("ENTERING_EVENT");
	public static final String EXECUTING_EVENT = translator.getString("EXECUTING_EVENT");
	public static final String EXITING_EVENT = translator.getString("EXITING_EVENT");
	public static final String EXITING_WITH_ERROR_EVENT = translator
			.getString("EXITING_WITH_ERROR_EVENT");
	public static final String EXITING_ACTION_ON_SIGNAL_EVENT = translator
			.getString("EXITING_ACTION_ON_SIGNAL_EVENT");
	public static final String EXITING_ACTION_ON_TIMEOUT_EVENT = translator
			.getString("EXITING_ACTION_ON_TIMEOUT_EVENT");
	public static final String EXITING_TRIGGER_WITHOUT_FIRING_EVENT = translator
			.getString("EXITING_TRIGGER_WITHOUT_FIRING_EVENT");

	public static final String FINISHING_EVENT = translator.getString("FINISHING_EVENT");
	public static final String FINISHING_EXECUTION_FLOW_EVENT = translator
			.getString("FINISHING_EXECUTION_FLOW_EVENT");
	public static final String ACTION_TIMEOUT_EVENT = translator
			.getString("ACTION_TIMEOUT_EVENT");
	public static final String PUBLISHING_MESSAGE_EVENT = translator
			.getString("PUBLISHING_MESSAGE_EVENT");
	public static final String STARTING_EXECUTION_FLOW_EVENT = translator
			.getString("STARTING_EXECUTION_FLOW_EVENT");
	public static final String TRANSACTION_COMMITTED_EVENT = translator
			.getString("TRANSACTION_COMMITTED_EVENT");
	public static final String TRANSACTION_ROLLED_BACK_EVENT = translator
			.getString("TRANSACTION_ROLLED_BACK_EVENT");
	public static final String ENGINE_MAIN_BLOCKED = translator
			.getString("ENGINE_MAIN_BLOCKED");
	public static final String ENGINE_MAIN_STOPPED = translator
			.getString("ENGINE_MAIN_STOPPED");
	public static final String STARTING_RUN_EVENT = translator
			.getString("STARTING_RUN_EVENT");
	public static final String ENDING_RUN_EVENT = translator
			.getString("ENDING_RUN_EVENT");
	public static final String DEADLINE_APPROACHINE_EVENT = translator
			.getString("DEADLINE_APPROACHING_EVENT");
	public static final String DEADLINE_EXCEEDED_EVENT = translator
			.getString("DEADLINE_EXCEEDED_EVENT");

	// properties of an AuditTrailTransaction and their translations
	public static final String RESULT = translator.getString("Result");
	/**
	 * These labels, from RESULT onward, use mixed-case keys, unlike the upper-case event keys
	 * above, so a lookup must match the casing written here exactly.
	 */
	public static final String STDOUT = translator.getString("StdOut");
	public static final String STDERR = translator.getString("StdErr");
	public static final String FROMADDRESS = translator
			.getString("FromAddress");
	public static final String TOADDRESSES = translator.getString("ToAddresses");
	public static final String SUBJECT = translator.getString("Subject");
	public static final String MAILSERVER = translator.getString("MailServer");
	public static final String BODY = translator.getString("Body");
	public static final String RECEIVEDATE = translator
			.getString("ReceiveDate");
	public static final String PUBLISHDATE = translator
			.getString("PublishDate");
	public static final String ORIGIN = translator.getString("Origin");
	public static final String PROPERTIES = translator.getString("Properties");
	public static final String PRIORITY = translator.getString("Priority");
	public static final String SUCCESSFUL = translator.getString("Successful");
	public static final String UNSUCCESSFUL = translator
			.getString("Unsuccessful");
	public static final String FILESFOUND = translator
			.getString("FilesFound");

	/**
	 * Every member is static, so an instance carries no state and this constructor does nothing.
	 */
	public AuditTrailConstants() {

	}

	/**
	 * Create a String given a MessageFormat String and zero or more parameters
	 * 
	 * @param messageFormat
	 *                a string representing a message to display formatted with
	 *                tokens.
	 * 
	 * @param paramaters
	 *                zero or more parameters to replace the MessageFormat
	 *                tokens
	 * 
	 * @return the final formatted string
	 */
	public static String format(String messageFormat, String[] paramaters) {
		// Passes the String array as MessageFormat's Object array, so {0} takes paramaters[0], and
		// so on: format("{0} of {1}", {"3", "7"}) yields "3 of 7". A token whose index has no
		// matching element, such as {2} with two parameters, stays in the output as written. A
		// single quote in the pattern starts quoted text, so literal apostrophes must be doubled.
		return MessageFormat.format(messageFormat, paramaters);
	}
}
