/*
 * One log record holding the engine, user, group, namespace, logger, level, time, message and
 * thread name. All of these are fixed at construction and read through getters, apart from a
 * primary key that can be set later. toString lays the fields out tab-separated for display.
 */
package prisato.logging;

import flux.logging.Level;
import flux.logging.LogEntry;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntryImpl implements LogEntry {

    private String engineName;
    private String group;
    private String user;
    private String namespace;
    private String message;
    private String logger;
    private Date timestamp;
    private Level level;
    private String threadName;

    /**
     * The row key; no constructor sets it, so it stays 0 until setPk is called.
     */
    private long pk;


    public String getEngineName(){ return engineName; }
    public String getGroupname(){ return group; }
    public String getLogger(){ return logger; }
    public Level getLoggingLevel(){ return level; }
    public String getMessage(){ return message; }
    public String getNamespace(){ return namespace; }
    public Date getTimestamp(){ return timestamp; }
    public String getUsername(){ return user; }

    public long getPk() {
        return pk;
    }

    public void setPk(long pk) {
        this.pk = pk;
    }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        // timestamp must be non-null, because SimpleDateFormat.format throws on null. A new
        // formatter is made on each call because SimpleDateFormat instances are not thread-safe to
        // share.
        sb.append(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS z").format(timestamp));
        sb.append("\t");
        // Engine name and namespace are left out when null, but their tabs stay so the columns
        // keep their positions. Group and user drop their tabs as well. For example, engine E,
        // logger L, level INFO, no group or user, namespace /a, thread t and message m give
        // "time\tE\tL\tINFO\t/a\t[t]\tm".
        if(engineName != null) sb.append(engineName);
        sb.append(new StringBuffer("\t").append(logger).toString());
        sb.append(new StringBuffer("\t").append(level).toString());
        if(group != null) sb.append(new StringBuffer("\t").append(group).toString());
        if(user != null) sb.append(new StringBuffer("\t").append(user).toString());
        sb.append("\t");
        if(namespace != null) sb.append(namespace);
        sb.append(new StringBuffer().append("\t[").append(threadName).append("]").toString());
        sb.append(new StringBuffer("\t").append(message).toString());
        return sb.toString();
    }


    public LogEntryImpl(String engineName, String user, String group, String namespace, String logger, Level level, Date timestamp, String message){
        // Uses an empty thread name, which toString prints as "[]".
        this(engineName, user, group, namespace, logger, level, timestamp, message, "");
    }


    public LogEntryImpl(String engineName, String user, String group, String namespace, String logger, Level level, Date timestamp, String message, String threadName){
        this.engineName = engineName;
        this.user = user;
        this.group = group;
        this.namespace = namespace;
        this.message = message;
        this.logger = logger;
        this.timestamp = timestamp;
        this.level = level;
        this.threadName = threadName;
    }

}
