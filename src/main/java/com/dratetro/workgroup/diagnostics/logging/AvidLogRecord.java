package com.dratetro.workgroup.diagnostics.logging;

import com.dratetro.workgroup.timesync.consumer.AvidTimeSynchronizationServiceConsumer;

import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging record used exclusively by
 * {@link com.dratetro.workgroup.diagnostics.logging.AvidLogger}.
 * <p>
 * It adds a few convenience methods to the super class:
 * <ul>
 * <li>To provide getter/setter convenience for {@link #m_strAltMessage}.
 * <li>To provide getter for the throwable inside the record.
 * <li>To provide overrides to inferred caller with explicit caller. Default is
 * inferred.
 * <li>The workgroup has timer synchronized time of record creation.
 * <li>XML formatted messages.
 * </ul>
 *
 */
public class AvidLogRecord extends LogRecord implements IAvidLogRecord
{
	private String m_strAltMessage;

	private ResourceBundle m_rbAlternate;

	private long m_lPID = INVALID_PID;

	private String m_strProcessName;

	private String m_strHostName;

	private String m_strThreadName;

    private long m_lSyncMillis;

    private String m_strTimeZone;
	private long m_lTimeZoneOffset;

	/**
	 * To hold the detection of whether need to infer class and method.
	 */
    private transient boolean m_fNeedToInferCaller;


    public static final long INVALID_PID = -1l;
    public static final long INVALID_TIME = Long.MIN_VALUE;
    public static final int INVALID_SEQ_NO = -1;
	public static final int INVALID_THREAD_ID = -1;

    /**
	 * Create the {@link LogRecord} with the subsystem's log
	 * <code>Level</code> and message.
	 */
	private AvidLogRecord( Level level, String strEnglishMessage )
	{
		// Super class message, resource bundle and thrown is
		// always the English version.
		super( level, strEnglishMessage );
		// Each record captures the PID, process name, host, thread name and clock details when it
		// is built, so these fields describe the logging thread even if the record is published
		// later on another thread.
		m_lPID = ProcessUtil.getPID();

		m_strProcessName = ProcessUtil.getProcessName();
		m_strHostName = ProcessUtil.getHostName();
		m_strThreadName = Thread.currentThread().getName();

		// The workgroup-synchronized time is kept apart from the LogRecord's own local time, so
		// records from different hosts can be ordered against one another.
		m_lSyncMillis = AvidTimeSynchronizationServiceConsumer.getWorkgroupTime().getTime();
		m_strTimeZone = TimeZone.getDefault().getID();
		// The raw offset leaves out daylight saving, so it can differ from the actual offset at
		// the time the record is made.
		m_lTimeZoneOffset = TimeZone.getDefault().getRawOffset();


		// Infer the caller.
		m_fNeedToInferCaller = true;
	}

	/**
	 * Records are built only through these package-private factories, since the constructor is
	 * private.
	 */
	static AvidLogRecord getAvidLogRecord( Level level,	String strEnglishMessage )
	{
		final AvidLogRecord alRecord = new AvidLogRecord( level, strEnglishMessage );

		return( alRecord );
	}

	/**
	 * The alternate message is set after construction because the constructor takes only the
	 * English text.
	 */
	static AvidLogRecord getAvidLogRecord( Level level, String strEnglishMessage, String strAltMessage )
	{
		final AvidLogRecord alRecord = getAvidLogRecord( level, strEnglishMessage );
		alRecord.m_strAltMessage = strAltMessage;

		return( alRecord );
	}

	/**
	 * Setting the source class and method here turns off stack inference, because those setters
	 * clear the inference flag.
	 */
	static AvidLogRecord getAvidLogRecord( Level level, String strEnglishMessage, String strAltMessage, String strSourceClass, String strSourceMethod )
	{
		final AvidLogRecord alRecord = getAvidLogRecord( level, strEnglishMessage, strAltMessage );
		alRecord.setSourceClassName( strSourceClass );
		alRecord.setSourceMethodName( strSourceMethod );

		return( alRecord );
	}

	/**
	 * Return the message that is used (if present) for the alternate locale.
	 *
	 * @return message that is in the alternate language. May be
	 *         <code>null</code>.
	 */
	@Override
	public String getAltMessage() { return( m_strAltMessage ); }

    /**
     * Set the resource bundle to be used for localizing the alternate message.
     *
     * @param bundle
     *            A resource bundle.
     */
	public void setAltResourceBundle( ResourceBundle bundle ) { m_rbAlternate = bundle; }

    /**
     * Retrieve the resource bundle
     *
     * @return resource bundle for the alternate language
     */
	@Override
	public ResourceBundle getAltResourceBundle() { return( m_rbAlternate ); }

	/* (non-Javadoc)
	 * @see java.util.logging.LogRecord#getSourceClassName()
	 */
	@Override
	public String getSourceClassName()
	{
		// Inference runs lazily the first time the source is read. It then walks the stack of the
		// reading thread, so a record first read on the deferred logging thread may not find the
		// original caller.
		if( m_fNeedToInferCaller )
		{
			inferCaller();
		}
		return super.getSourceClassName();
	}

	/* (non-Javadoc)
	 * @see java.util.logging.LogRecord#getSourceMethodName()
	 */
	@Override
	public String getSourceMethodName()
	{
		if( m_fNeedToInferCaller )
		{
			inferCaller();
		}
		return super.getSourceMethodName();
	}

	/* (non-Javadoc)
	 * @see java.util.logging.LogRecord#setSourceClassName(java.lang.String)
	 */
	@Override
	public final void setSourceClassName( String sourceClassName )
	{
		// Once a caller is given explicitly, later getters never overwrite it with an inferred
		// one. This holds even when the value given is null.
		m_fNeedToInferCaller = false;
		super.setSourceClassName( sourceClassName );
	}

	/* (non-Javadoc)
	 * @see java.util.logging.LogRecord#setSourceMethodName(java.lang.String)
	 */
	@Override
	public final void setSourceMethodName( String sourceMethodName )
	{
		m_fNeedToInferCaller = false;
		super.setSourceMethodName( sourceMethodName );
	}


	public String getHostName() { return( m_strHostName ); }
	public void setHostName( String strHostName ) { m_strHostName = strHostName; }

	public long getPID() { return( m_lPID ); }

	public void setPID( long lPID ) { m_lPID = lPID; }

	public String getProcessName() { return( m_strProcessName ); }
	public void setProcessName( String strProcessName ) { m_strProcessName = strProcessName; }
    public long getSyncMillis() { return( m_lSyncMillis ); }
    public void setTimeZone(String strTZ) { m_strTimeZone = strTZ; }
    public String getTimeZone() { return( m_strTimeZone ); }
    public void setSyncMillis(long lSyncMillis) { m_lSyncMillis = lSyncMillis; }
	public String getThreadName() { return( m_strThreadName ); }

	public String getFormattedMessage( AvidXMLFormatter formatter )
	{
		return( formatter.formatMessage( this ) );
	}

	public String getFormattedAltMessage( AvidXMLFormatter formatter )
	{
		return( formatter.formatAltMessage( this ) );
	}

	/**
	 * Get the throwable. Could be <code>null</code>.
	 *
	 * @return a an {@link IThrown} implementation.
	 */
	@Override
	public IThrown getIThrown()
	{
		final Throwable throwable = getThrown();
		if( throwable == null )
			return( null );
		else

			return( new ThrowableAdapter( throwable ) );
	}

	/**
	 * The stack is scanned in two passes. The first finds the first AvidLogger or Logger frame,
	 * and the second finds the first frame after it that belongs to neither class. That frame is
	 * taken as the caller.
	 */
	private void inferCaller()
	{
		// Inference is a one-off thing
        m_fNeedToInferCaller = false;

		//Get the stack trace.
		StackTraceElement stack[] = ( new Throwable() ).getStackTrace();
		// First, search back to a method in the Logger class.
		int nFirstFrameIdx = 0;
		// If no logger frame is found, the first pass ends at stack.length, the second loop never
		// runs, and the source stays null.
		int nLastFrameIdx = 0;
		for( nFirstFrameIdx = 0; nFirstFrameIdx < stack.length; nFirstFrameIdx++ )
		{
			StackTraceElement stackele = stack[nFirstFrameIdx];
			String cname = stackele.getClassName();
			if( cname.equals( AvidLogger.class.getName() ) || cname.equals( Logger.class.getName() ) )
			{
				break;
			}
		}
		// Now search for the first frame before the "Logger" class.
		for( nLastFrameIdx = nFirstFrameIdx; nLastFrameIdx < stack.length; nLastFrameIdx++)
		{
			StackTraceElement stackele = stack[nLastFrameIdx];
			String cname = stackele.getClassName();
			if( !cname.equals( AvidLogger.class.getName() ) && !cname.equals( Logger.class.getName() ) )
			{
				// We've found the relevant frame.
				setSourceClassName(cname);
				// These setters clear the flag again and store the inferred values, so the stack
				// walk happens at most once.
				setSourceMethodName( stackele.getMethodName() );
				return;
			}
		}
		// We haven't found a suitable frame, so just punt.  This is
		// OK as we are only committed to making a "best effort" here.
	}

    @Override
    public void setParameters( Object[] parameters )
    {
        // When no throwable is set yet, a Throwable in the last parameter slot is promoted to the
        // thrown field. For example, with parameters {"x", ioEx}, getThrown() returns ioEx, and
        // ioEx also stays in the parameter array. A throwable that was already set is never
        // replaced.
        if( ( getThrown() == null ) && ( parameters != null ) && ( parameters.length > 0 ) )
        {
        	final Object objLastParam = parameters[ parameters.length - 1 ];
            if( ( objLastParam != null ) && ( objLastParam instanceof Throwable ) )
            {
                setThrown( (Throwable) objLastParam );
            }
        }

        // The array is passed on unchanged, so a promoted throwable remains available for message
        // formatting.
        super.setParameters( parameters );
    }

	@Override
	public long getTimeZoneOffset() { return( m_lTimeZoneOffset ); }

	public void setTimeZoneOffset( long lOffset ) { m_lTimeZoneOffset = lOffset; }


}
