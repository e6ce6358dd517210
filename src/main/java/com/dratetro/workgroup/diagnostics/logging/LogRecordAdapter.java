/*
 * Presents a java.util.logging LogRecord through the IAvidLogRecord interface. One adapter can be
 * reused: setLogRecord swaps the wrapped record, and the delegating getters read it, so
 * setLogRecord must be called before any of them. Thread name, host, process details and
 * synchronized time come from the current process and clock at the moment they are asked for, not
 * from the record. The alternative message, its formatted form and the alternative bundle are
 * always null.
 */
package com.dratetro.workgroup.diagnostics.logging;

import com.dratetro.workgroup.timesync.consumer.AvidTimeSynchronizationServiceConsumer;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class LogRecordAdapter
	implements IAvidLogRecord
{
	/**
	 * Null until setLogRecord is called, and every delegating getter dereferences it.
	 */
	private LogRecord m_logRecord;

	LogRecordAdapter()
	{
	}

	void setLogRecord (LogRecord logRecord)
	{
		m_logRecord = logRecord;
	}

	/**
	 * @return the thread ID associated with the current LogRecord
	 */
	public int getThreadID()
	{
		return m_logRecord.getThreadID();
	}

	/**
	 * @return the name of the calling thread
	 */
	public String getThreadName()
	{
		// Read at call time, so it names the logging thread only when the adapter is read on that
		// same thread.
		return Thread.currentThread().getName();
	}

	public long getMillis()
	{
		return m_logRecord.getMillis();
	}

	public long getSequenceNumber()
	{
		return m_logRecord.getSequenceNumber();
	}

	public Object[] getParameters()
	{
		return m_logRecord.getParameters();
	}

	public String getLoggerName()
	{
		return m_logRecord.getLoggerName();
	}

	public String getMessage()
	{
		return m_logRecord.getMessage();
	}

	public String getSourceClassName()
	{
		return m_logRecord.getSourceClassName();
	}

	public String getSourceMethodName()
	{
		return m_logRecord.getSourceMethodName();
	}

	public ResourceBundle getResourceBundle()
	{
		return m_logRecord.getResourceBundle();
	}

	public Level getLevel()
	{
		return m_logRecord.getLevel();
	}

	/**
	 * @see com.dratetro.workgroup.diagnostics.logging.IAvidLogRecord#getAltMessage()
	 */
	public String getAltMessage()
	{
		// No alternative message is provided
		return null;
	}

	/**
	 * @see com.dratetro.workgroup.diagnostics.logging.IAvidLogRecord#getHostName()
	 */
	public String getHostName()
	{
		return ProcessUtil.getHostName();
	}

	/**
	 * @see com.dratetro.workgroup.diagnostics.logging.IAvidLogRecord#getPID()
	 */
	public long getPID()
	{
		return ProcessUtil.getPID();
	}

	/**
	 * @see com.dratetro.workgroup.diagnostics.logging.IAvidLogRecord#getProcessName()
	 */
	public String getProcessName()
	{
		return ProcessUtil.getProcessName();
	}

	/**
	 * @see com.dratetro.workgroup.diagnostics.logging.IAvidLogRecord#getSyncMillis()
	 */
	public long getSyncMillis()
	{
		// Sampled now from the workgroup time service rather than derived from the record's
		// millis, so it reflects when the adapter was read.
		return AvidTimeSynchronizationServiceConsumer.getWorkgroupTime().getTime();
	}

	/**
	 * @see com.dratetro.workgroup.diagnostics.logging.IAvidLogRecord#getIThrown()
	 */
	public IThrown getIThrown()
	{
		Throwable throwable = m_logRecord.getThrown();

		if (throwable == null)
		{
			return null;
		}
		else
		{
			// A new wrapper is built on each call.
			return new ThrowableAdapter(throwable);
		}
	}

	/**
	 * @see com.dratetro.workgroup.diagnostics.logging.IAvidLogRecord#getAltResourceBundle()
	 */
	public ResourceBundle getAltResourceBundle()
	{
		// No alternative resource bundle is provided
		return null;
	}

	/**
	 * Gets the formatted message for this log record.
	 * @return The formatted message
	 */
	public String getFormattedMessage(AvidXMLFormatter formatter)
	{
		return formatter.formatMessage(m_logRecord);
	}

	/**
	 * @see com.dratetro.workgroup.diagnostics.logging.IAvidLogRecord#getFormattedAltMessage(com.dratetro.workgroup.diagnostics.logging.AvidXMLFormatter)
	 */
	public String getFormattedAltMessage(AvidXMLFormatter formatter)
	{
		// No alternative message is provided
		return null;
	}

	public String getTimeZone()
	{
		// A plain LogRecord carries no zone, so a zone is reported only when the wrapped record
		// also implements IAvidLogRecord. Otherwise this returns null and the offset returns 0.
		if (m_logRecord instanceof IAvidLogRecord)
		{
			return ((IAvidLogRecord) m_logRecord).getTimeZone();
		}
		else
		{
			return null;
		}
	}

	public long getTimeZoneOffset()
	{
		if (m_logRecord instanceof IAvidLogRecord)
		{
			return ((IAvidLogRecord) m_logRecord).getTimeZoneOffset();
		}
		else
		{
			return 0L;
		}
	}
}
