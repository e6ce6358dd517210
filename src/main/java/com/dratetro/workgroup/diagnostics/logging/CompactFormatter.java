/*
 * Turns each LogRecord into a two-line text entry: a header with the HH:mm:ss time, the level name
 * fixed to seven characters and the source class or logger name with an optional method in
 * brackets, then the quoted message on an indented line, followed by any stack trace. Each format
 * call overwrites m_date, m_args and m_formatter without locking, so calls on one instance share
 * that state. The padded level names are cached in a static map guarded by its own lock.
 */
package com.dratetro.workgroup.diagnostics.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import sun.security.action.GetPropertyAction;

/**
 * Compact text formatter that creates text from a LogRecord.
 */
public class CompactFormatter extends Formatter {
    /**
     * Reused by every format call; setTime replaces its value before each use.
     */
    private final Date m_date = new Date();
    private static final int LEVEL_LENGTH = 7;
    private static final String TIME_SUBFORMAT = "HH:mm:ss";
    private static final String TIME_FORMAT = "{0,time," + TIME_SUBFORMAT + "} ";
    /**
     * Assigned in the static block below once the lengths it depends on are set.
     */
    private static final String INDENT_STRING;

    // This can't be static since it is not thread safe
    private MessageFormat m_formatter = new MessageFormat(TIME_FORMAT);
    /**
     * Single-slot argument array for m_formatter; slot 0 always holds m_date.
     */
    private final Object[] m_args = new Object[1];
    private String m_lineSeparator =
            AccessController.doPrivileged(
                      new GetPropertyAction("line.separator"));

    /**
     * Format the given LogRecord into a streamlined String.
     */
    public String format(LogRecord record) {
        // Each call builds its own String buffer
        StringBuffer sb = new StringBuffer();

        // Date/Time
        m_date.setTime(record.getMillis());
        m_args[0] = m_date;
        // Appends the time and a trailing space straight into sb, for example "12:34:56 ".
        m_formatter.format(m_args, sb, null);

        // Level
        sb.append(getLevelName(record.getLevel()));

        // Method
        sb.append(" [");
        // Falls back to the logger name when no source class was recorded.
        if (record.getSourceClassName() != null) {
            sb.append(record.getSourceClassName());
        } else {
            sb.append(record.getLoggerName());
        }
        // The method gets its own brackets only when present: "[a.B][run]" versus "[a.B]".
        if (record.getSourceMethodName() != null) {
            sb.append("][");
            sb.append(record.getSourceMethodName());
        }
        sb.append("]");

        // Message
        sb.append(m_lineSeparator);
        sb.append(INDENT_STRING);
        sb.append("\"");
        // Formatter.formatMessage localizes the message and fills in any parameters.
        String message = formatMessage(record);
        sb.append(message);
        sb.append("\"");
        sb.append(m_lineSeparator);

        // Thrown exception stack trace
        if (record.getThrown() != null) {
            // Any failure while printing the trace is swallowed, so the entry is still returned
            // without it.
            try {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            } catch (Exception ex) {
                // Ignore
            }
        }

        return sb.toString();
    }

    static {
        // Build the indent string
        char[] acSpaces = new char[LEVEL_LENGTH + TIME_SUBFORMAT.length() + 2];
        // 7 + 8 + 2 = 17 spaces, so the quoted message starts under the "[" that follows the
        // 9-character time and 7-character level.
        Arrays.fill(acSpaces, ' ');
        INDENT_STRING = new String(acSpaces);
    }

    // Map between level and the padded level
    private static final Map<Level, String> s_levelNames = new HashMap<Level, String>();
    /**
     * Guards s_levelNames, which is a plain HashMap shared by all instances.
     */
    private static final Object s_objLevelNameMutex = new Object();

    /**
     * Utility routine that returns the level name padded or cut to a fixed width.
     */
    private static final String getLevelName(Level level) {
        String strLevelName;

        synchronized (s_objLevelNameMutex) {
            strLevelName = s_levelNames.get(level);
            if (strLevelName == null) {
                // Padded with spaces and then cut to seven characters: "INFO" becomes "INFO   ",
                // "SEVERE" becomes "SEVERE ", and a longer localized name is truncated.
                StringBuffer sbLevelName = new StringBuffer(level.getLocalizedName());
                while (sbLevelName.length() < LEVEL_LENGTH) {
                    sbLevelName.append(' ');
                }
                sbLevelName.setLength(LEVEL_LENGTH);
                strLevelName = sbLevelName.toString();
                s_levelNames.put(level, strLevelName);
            }
        }

        return strLevelName;
    }
}
