/*
 * Read-only view of a log record as AvidXMLFormatter writes it. That formatter treats
 * Long.MIN_VALUE from the two millis getters, and the AvidLogRecord INVALID_ constants, as absent.
 */
package com.dratetro.workgroup.diagnostics.logging;

import java.util.ResourceBundle;
import java.util.logging.Level;

public interface IAvidLogRecord
{
	public int getThreadID();

	public String getThreadName();

	public long getMillis();

	public long getSequenceNumber();

	public Object[] getParameters();

	public String getLoggerName();

	public String getMessage();

	public String getSourceClassName();

	public String getSourceMethodName();

	public ResourceBundle getResourceBundle();

	public Level getLevel();

	public String getAltMessage();

	public ResourceBundle getAltResourceBundle();

	public String getHostName();

	public long getPID();

	public String getProcessName();

	public long getSyncMillis();

	/**
	 * Receives the calling formatter so the message can be formatted with its help.
	 */
	public String getFormattedMessage(AvidXMLFormatter formatter);

	public String getFormattedAltMessage(AvidXMLFormatter formatter);

	public IThrown getIThrown();

	public String getTimeZone();

	public long getTimeZoneOffset();
}
