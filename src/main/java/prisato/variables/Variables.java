/*
 * Holds only public string constants, with no instance state or methods. Each value is distinct,
 * and all but two equal their field names.
 */
package prisato.variables;

/**
 * These are compile-time constants that Java inlines into the code reading them, so changing a
 * value needs those callers recompiled.
 */
public class Variables {
	public final static String TRANSFORM="TRANSFORM";
	/**
	 * The value is "RMI_KEY", not the field name, which keeps it distinct from RMI's value.
	 */
	public final static String KEY="RMI_KEY";
	public final static String RMI="RMI";
	public final static String FOR_EACH_DELI="FOR_EACH_DELI";
	public final static String FOR_EACH_COLL="FOR_EACH_COLL";
	public final static String FILE_DELETE="FILE_DELETE";
	public final static String FOR_EACH_FILE="FOR_EACH_FILE";
	public final static String FOR_EACH_NUM="FOR_EACH_NUM";
	public final static String PROCESS_A="PROCESS_A";
	public final static String FILE_COPY="FILE_COPY";
	public final static String FILE_EXIST="FILE_EXIST";
	public final static String FILE_MODIFIED="FILE_MODIFIED";
	public final static String FILE_MOVE="FILE_MOVE";
	public final static String FILE_NOT_EXIST="FILE_NOT_EXIST";
	public final static String EJB="EJB";
	/**
	 * DELAY holds "DELAY_TRIGGER", the other constant whose value differs from its name.
	 */
	public final static String DELAY="DELAY_TRIGGER";
	public final static String J2EE_INFO="J2EE_INFO";    
	public final static String JMS_QUEUE="JMS_QUEUE";
	public final static String JMS_TOPIC="JMS_TOPIC";
	public final static String EJB_SESSION_ACTION="EJB_SESSION_ACTION";
	public final static String DY_EJB_SES_ACTION="DY_EJB_SES_ACTION";
	public final static String MAIL_ACTION="MAIL_ACTION";
	public final static String MAIL_TRIGGER="MAIL_TRIGGER";
	public final static String ERROR_ACTION="ERROR_ACTION";
	public final static String DATABASE_ACTION="DATABASE_ACTION";
	public final static String DATABASE_INSERT_ACTION="DATABASE_INSERT_ACTION";
	public final static String DATABASE_EXCEPTION_ACTION="DATABASE_EXCEPTION_ACTION";
	public final static String DATABASE_TRIGGER="DATABASE_TRIGGER";
	public final static String BUSINESS_PROCESS="BUSINESS_PROCESS";
	public final static String INSTANT_MESSAGE_ACTION = "INSTANT_MESSAGE_ACTION";
	public final static String FILE_CREATE = "FILE_CREATE";
	public final static String DY_JAVA_ACTION = "DY_JAVA_ACTION";
}
