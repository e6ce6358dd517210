package com.dratetro.workgroup.diagnostics.logging;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import sun.io.Converters;

/**
 * Writes each record as one <record> element inside the <log> root from getHead. The escape buffer
 * and both adapters are reused across calls, so calls on one instance must not overlap.
 */
public class AvidXMLFormatter extends Formatter
{
	/** Cache for the thrown interface */
	private ThrowableAdapter m_thrownCache = new ThrowableAdapter();

	/** Date format we use */
	private static final SimpleDateFormat m_sdFormat =
		new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS z");

	static {
		// Dates are always formatted in GMT; the record's own time zone
		// is written separately.
		m_sdFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/** Re-usable LogRecordAdapter for translating standard LogRecords */
	private LogRecordAdapter m_logRecordAdapter = new LogRecordAdapter();

	/** Re-usable buffer for escaping text so we can avoid thrashing memory. */
	private final char[] m_acEscapeBuffer = new char[2048];

	/**
	 * Return the header string for xml format.
	 *
	 * @param   h   The target handler
	 *
	 * @return  The xml snippet
	 */
	public String getHead(Handler h)
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\"");

		// Try to get the encoding
		String encoding = null;
		if (h != null) {
			encoding = h.getEncoding();
		}

		if (encoding == null) {
			// With no handler, or a handler without an encoding, the platform default encoding
			// name is declared.
			encoding = Converters.getDefaultEncodingName();
		}

		// Use the canonical charset name if one is known
		try {
			// An unknown or illegal name throws here, and the name is then declared exactly as it
			// was given.
			Charset cs = Charset.forName(encoding);
			encoding = cs.name();
		}
		catch (Exception ex) {
			// nothing we can do
		}

		sb.append(" encoding=\"");
		sb.append(encoding);
		sb.append("\"");
		sb.append(" standalone=\"yes\"?>\n");

		sb.append("<log>\n");

		return sb.toString();
	}

	/**
	 * Return the tail string for xml format.
	 *
	 * @param   h   The target handler
	 *
	 * @return  The xml snippet
	 */
	public String getTail(Handler h)
	{
		// Closes the <log> root element opened by getHead.
		return "</log>\n";
	}

	/**
	 * Escapes the xml specific characters of text before appending to
	 * the string buffer
	 *
	 * @param   sb          The string buffer to append to
	 * @param   strText     The original text to xml escape
	 */
	private void escape(StringBuffer sb, String strText)
	{
		// A null text becomes the literal text "<null>", escaped so it stays character data.
		if (strText == null) {
			sb.append("&lt;null&gt;");
		}
		else {
			int nTextLength = strText.length();
			if (nTextLength > 0) {
				// optimize by not allocating a buffer most of the time
				char[] acEscapeBuffer = null;
				// Texts up to 2048 characters reuse the shared buffer. Only longer ones get a
				// one-off array, which is why escape must not run on two threads at once.
				if (nTextLength > m_acEscapeBuffer.length) {
					acEscapeBuffer = new char[nTextLength];
				}
				else {
					acEscapeBuffer = m_acEscapeBuffer;
				}

				// copy the text characters so we can index through the text faster
				strText.getChars(0, nTextLength, acEscapeBuffer, 0);

				// Parse escaping as we go to avoid excessive string building
				int nStartIdx = 0;
				// nStartIdx marks the start of the plain run not yet appended. Each replaced
				// character flushes that run and then skips itself. For "a<b", "a" and then "&lt;"
				// are appended here, and "b" is appended after the loop.
				for (int i = 0; i < nTextLength; i++) {
					char ch = acEscapeBuffer[i];
					switch (ch) {
						case '<':
							if (nStartIdx < i) {
								sb.append(acEscapeBuffer, nStartIdx, i - nStartIdx);
							}
							nStartIdx = i + 1;
							sb.append("&lt;");
							break;
						case '>':
							if (nStartIdx < i) {
								sb.append(acEscapeBuffer, nStartIdx, i - nStartIdx);
							}
							nStartIdx = i + 1;
							sb.append("&gt;");
							break;
						case '&':
							if (nStartIdx < i) {
								sb.append(acEscapeBuffer, nStartIdx, i - nStartIdx);
							}
							nStartIdx = i + 1;
							sb.append("&amp;");
							break;
						// Only element content is written, so quotes need no escaping.
						case '\r':
						case '\n':
						case '\t':
							// These control characters are allowed
							// through without escaping
							break;
						default:
							// Check for other control characters
							// and prevent them from going into the
							// xml file
							if (ch < ' ') {
								if (nStartIdx < i) {
									sb.append(acEscapeBuffer, nStartIdx, i - nStartIdx);
								}
								nStartIdx = i + 1;
								sb.append('.');
							}
							break;
					}
				}

				// Append any remaining characters which
				// did not need to be escaped
				if (nStartIdx < nTextLength) {
					sb.append(acEscapeBuffer, nStartIdx, nTextLength - nStartIdx);
				}
			}
		}
	}

	/**
	 * Format the record in xml.
	 *
	 * @param   record  The log record
	 *
	 * @return  The transformed LogRecord in xml format
	 */
	public String format(LogRecord record)
	{
		// Use the thrown cache to avoid creating
		// a thrown object if not needed
		Throwable throwable = record.getThrown();
		// m_thrownCache is reused, so the IThrown passed on is only valid until the next format
		// call.
		IThrown thrown = null;
		if (throwable != null) {
			// Use our reusable thrown interface
			m_thrownCache.setThrowable(throwable);
			thrown = m_thrownCache;
		}
		else {
			thrown = null;
		}

		// See if we have an AvidLogRecord
		if (record instanceof IAvidLogRecord) {
			// Records that already implement IAvidLogRecord are read directly. Any other LogRecord
			// goes through the shared adapter.
			return format((IAvidLogRecord) record, thrown);

		}
		else {
			// Use a pre-allocated adapter
			m_logRecordAdapter.setLogRecord(record);
			return format(m_logRecordAdapter, thrown);
		}
	}

	/**
	 * Format the AvidLogRecord in xml.
	 *
	 * @param   record  The enhanced log record used by the AvidHandler class.
	 * @param   thrown      The exception to log along with the record
	 *
	 * @return  The transformed LogRecord in xml format
	 */
	public String format(IAvidLogRecord record, IThrown thrown)
	{
		StringBuffer sbRecord = new StringBuffer(500);
		sbRecord.append("<record><date>");

		// millis
		long lMillis = record.getMillis();
		// Long.MIN_VALUE means no time. The date and millis elements are still written, but empty,
		// so every record has the same layout.
		if (lMillis != Long.MIN_VALUE) {
			synchronized (m_sdFormat) {
				sbRecord.append(m_sdFormat.format(new Date(lMillis)));
			}
		}
		sbRecord.append("</date><millis>");
		if (lMillis != Long.MIN_VALUE) {
			sbRecord.append(lMillis);
		}

		// time zone
		sbRecord.append("</millis><timezone>");
		if (record.getTimeZone() != null) {
			sbRecord.append(record.getTimeZone());
		}

		// time zone offset
		sbRecord.append("</timezone><timezoneoffset>");
		sbRecord.append(record.getTimeZoneOffset());
		sbRecord.append("</timezoneoffset><syncdate>");

		lMillis = record.getSyncMillis();
		if (lMillis != Long.MIN_VALUE) {
			synchronized (m_sdFormat) {
				sbRecord.append(m_sdFormat.format(new Date(lMillis)));
			}
		}
		sbRecord.append("</syncdate><syncmillis>");
		if (lMillis != Long.MIN_VALUE) {
			sbRecord.append(lMillis);
		}
		sbRecord.append("</syncmillis><sequence>");

		long lSeqNo = record.getSequenceNumber();
		// A value of -1 means no sequence number, which leaves the element empty.
		if (lSeqNo != AvidLogRecord.INVALID_SEQ_NO) {
			sbRecord.append(lSeqNo);
		}
		sbRecord.append("</sequence>");

		// optional hostname
		String strHostName = record.getHostName();
		// The host name element is left out entirely when null, while pid and thread are written
		// empty.
		if (strHostName != null) {
			sbRecord.append("<hostname>");
			sbRecord.append(strHostName);
			sbRecord.append("</hostname>");
		}

		// Process id
		long lPID = record.getPID();
		sbRecord.append("<pid>");
		if (lPID != AvidLogRecord.INVALID_PID) {
			sbRecord.append(lPID);
		}
		sbRecord.append("</pid><procname>");
		sbRecord.append(record.getProcessName());
		sbRecord.append("</procname><level>");

		// level
		Level level = record.getLevel();
		// INVALID_LEVEL yields an empty level element.
		if (level != AvidLevel.INVALID_LEVEL) {
			escape(sbRecord, level.toString());
		}
		sbRecord.append("</level>");

		// message
		if (record.getMessage() != null) {
			// Presence is tested on the raw message, but the text written is the record's own
			// formatting of it, escaped.
			String message = record.getFormattedMessage(this);
			sbRecord.append("<message>");
			escape(sbRecord, message);
			sbRecord.append("</message>");
		}

		// Alt message
		if (record.getAltMessage() != null) {
			String message = record.getFormattedAltMessage(this);
			sbRecord.append("<altmessage>");
			escape(sbRecord, message);
			sbRecord.append("</altmessage>");
		}

		// thread
		int nThreadID = record.getThreadID();
		sbRecord.append("<thread>");
		if (nThreadID != AvidLogRecord.INVALID_THREAD_ID) {
			sbRecord.append(nThreadID);
		}
		sbRecord.append("</thread>");

		// thread name
		String strName = record.getThreadName();
		if (strName != null) {
			sbRecord.append("<threadname>");
			escape(sbRecord, strName);
			sbRecord.append("</threadname>");
		}

		// logger name
		strName = record.getLoggerName();
		if (strName != null) {
			sbRecord.append("<logger>");
			escape(sbRecord, strName);
			sbRecord.append("</logger>");
		}

		// source class name
		strName = record.getSourceClassName();
		if (strName != null) {
			sbRecord.append("<class>");
			escape(sbRecord, strName);
			sbRecord.append("</class>");
		}

		// source method name
		strName = record.getSourceMethodName();
		if (strName != null) {
			sbRecord.append("<method>");
			escape(sbRecord, strName);
			sbRecord.append("</method>");
		}

		// add the exception if we have one
		if (thrown != null) {
			addException(sbRecord, thrown);
		}

		// Close off the message
		sbRecord.append("</record>\n");

		return sbRecord.toString();
	}

	/**
	 * Recursively process the exceptions to make a stacktrace
	 * in the xml record.
	 *
	 * @param   sbRecord        The log record we are building
	 * @param   thrown      The exceptions to make the exception
	 */
	private void addException(StringBuffer sbRecord, IThrown thrown)
	{
		// Each cause is nested inside its parent's <exception>, because the closing tag is
		// appended only after the recursive call. Nesting depth equals the length of the cause
		// chain.
		sbRecord.append("<exception><message>");

		escape(sbRecord, thrown.getDescription());

		// be sure to close off the xml tag before appending the stack crawl
		sbRecord.append("</message>");

		// Add the call stack
		IThrown current = thrown;
		int nFrameCount = current.getStackFrameCount();

		for (int nFrameIdx = 0; nFrameIdx < nFrameCount; nFrameIdx++) {
			sbRecord.append("<frame>");

			sbRecord.append("<class>");
			escape(sbRecord, current.getClassName(nFrameIdx));
			sbRecord.append("</class>");

			sbRecord.append("<method>");
			escape(sbRecord, current.getMethodName(nFrameIdx));
			sbRecord.append("</method>");

			// Negative line numbers leave out the line element.
			if (current.getLineNumber(nFrameIdx) >= 0) {
				sbRecord.append("<line>");
				sbRecord.append(current.getLineNumber(nFrameIdx));
				sbRecord.append("</line>");
			}

			sbRecord.append("</frame>");
		}

		// Recursion stops when getIThrown returns null.
		IThrown next = thrown.getIThrown();
		if (next != null) {
			addException(sbRecord, next);
		}

		sbRecord.append("</exception>");
	}

	/**
	 * Format the alternative message in the log record
	 *
	 * @param   record      The log record to format
	 *
	 * @return  The alternate message with all parameters formatted
	 */
	String formatAltMessage(AvidLogRecord record)
	{
		// The alt message is the default pattern. With an alt bundle, the lookup key is the
		// primary message, and a missing key uses the primary message text itself.
		String format = record.getAltMessage();

		ResourceBundle catalog = record.getAltResourceBundle();
		if (catalog != null) {
			try {
				format = catalog.getString(record.getMessage());
			}
			catch (MissingResourceException ex) {
				// Drop through.  Use sourceMessage as key
				format = record.getMessage();
			}
		}
		try {
			Object parameters[] = record.getParameters();
			// Without parameters or placeholders the format string is
			// returned as is.
			if (parameters == null || parameters.length == 0 || format.indexOf("{0") < 0)
				return format;
			// For example, "Copied {0} files" with parameters [3] gives "Copied 3 files". A
			// malformed pattern throws and the unformatted text is returned.
			return MessageFormat.format(format, parameters);
		}
		catch (Exception ex) {
			// Formatting failed: use format String.
			return format;
		}
	}
}
