package com.dratetro.workgroup.diagnostics.logging;

import com.sun.jini.thread.TaskManager;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * This Logger subclass attaches both English and alternate-locale bundles to every record. It
 * routes each record to the shutdown handler, to the single deferred thread, or to the normal
 * Logger.log path, depending on the manager's state.
 */
class AvidLogger extends Logger
{

	/**
	 * The resource bundle to be used in English.
	 */
	private String m_strResourceBundleName;

	/**
	 * The cached name of the English resource bundle.
	 */
	private String m_strCachedRBName;

	/**
	 * The cached English resource bundle itself.
	 */
	private ResourceBundle m_rbCached;

	/**
	 * The cached name of the alternate locale resource bundle.
	 */
	private String m_strCachedAltRBName;

	/**
	 * The cached alternate locale resource bundle itself.
	 */
	private ResourceBundle m_rbCachedAlt;

	/**
	 * This holds the alternate locale we will use.
	 */
	private Locale m_locAltResourceBundle;

	private Level m_levelSave;

	private Object m_objMutex = new Object();

	/**
	 * @param strLoggerName
	 */
    AvidLogger( String strLoggerName, String strResourceBundleName, Locale locAlternate )
    {
        // Pass the name up to the superclass, but we insist on a null
        // resource bundle.
        super( strLoggerName, null );

        // This assertion is checked only when assertions are enabled. setLevel also casts the
        // manager to AvidLogManager and would fail with a ClassCastException under any other
        // manager.
        assert( LogManager.getLogManager() instanceof AvidLogManager ) : "This class should only be created by an AvidLogManager";

        // Remember the alternate locale we should use.
        m_locAltResourceBundle = locAlternate;
    	// If a resource bundle was supplied, then setup our internal helpers.
        if( strResourceBundleName != null )
        {
        	// If the named bundle cannot be found in either English or the alternate locale,
        	// setupResourceInfo throws MissingResourceException and the logger is not constructed.
        	setupResourceInfo( strResourceBundleName );
        }
    }

	/* (non-Javadoc)
	 * @see java.util.logging.Logger#getResourceBundle()
	 */
	@Override
	public synchronized ResourceBundle getResourceBundle() {
    	return( findEnglishResourceBundle( getResourceBundleName() ) );
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Logger#getResourceBundleName()
	 */
	@Override
	public synchronized String getResourceBundleName()
	{
		// This reconciles the cached name with the superclass name. A new non-null name is
		// validated again and may throw MissingResourceException. A null superclass name leaves
		// the cached name unchanged.
		final String strLoggerRBName = super.getResourceBundleName();

		// If the resource bundle name has been changed out from under us,
		// we may need to get most of the other helper fields tracking it.
		if( ( strLoggerRBName != null ) && ! strLoggerRBName.equals( m_strResourceBundleName ) )
		{
			// OK, the real logger's RB name has changed, so propagate it
			// around our helpers.
			setupResourceInfo( strLoggerRBName );
		}

		return( m_strResourceBundleName );
	}

	/**
	 * Attach the effective resource bundles to the record and hand it on for
	 * logging, immediately, deferred or to the shutdown handler.
	 *
	 * @param avidLogRecord
	 *            the record to log.
	 */
    // NOT SYNCHRONIZED!!! Don't change that!
	private void doLog( AvidLogRecord avidLogRecord )
	{
		// Save the loggername from LoggerRecord
		avidLogRecord.setLoggerName( getName() );

		// The name is inherited from the nearest ancestor that has one. Every record then carries
		// a bundle name that matches the bundles attached just below.
		String strEffectiveRBName = getEffectiveResourceBundleName();
		if( strEffectiveRBName != null )
		{
			// Set the resource bundle name (not the resource bundle itself!).
			// We have to set this regardless or the name might not match
			// the actual resource bundle (since it is inherited).
			avidLogRecord.setResourceBundleName( strEffectiveRBName );

			// Setup the English resource bundle.
			// NOTE: We want to do this for the private field in LogRecord
			// and not the call to getResourceBundle() because it might
			// conditionally discard the resource bundle we set up if it
			// thinks it's the wrong locale.
			final ResourceBundle rbEnglish = findEnglishResourceBundle( strEffectiveRBName );
			// These bundles are looked up once per logger and cached, which saves a getBundle
			// search for every record.
			avidLogRecord.setResourceBundle( rbEnglish );

			// Set up the alternate locale resource bundle.
			final ResourceBundle rbAlternate = findAltResourceBundle( strEffectiveRBName );
			avidLogRecord.setAltResourceBundle( rbAlternate );
		}

		// Log it
		// How it is logged depends on its state.
		if( (AvidLogManager.getShutdownHandler() != null)
		 && AvidLogManager.isShuttingDown() )
		{
			// The service is shutting down, so we can let the shutdown
			// handler take care of it.
			AvidLogManager.getShutdownHandler().publish( avidLogRecord );
		}
		else if( AvidLogManager.isDeferredProcessing() )
		{
			// Fall back to the logger name when no source class is known.
			if( avidLogRecord.getSourceClassName() == null )
			{
			    // Under deferred processing, source inference on the worker thread would see the
			    // worker's stack. Reading getSourceClassName here runs inference on the caller's
			    // thread, and the logger name is used only when inference finds nothing.
			    if( avidLogRecord.getLoggerName() != null )
			    {
			        avidLogRecord.setSourceClassName( avidLogRecord.getLoggerName() );
			    }
			}

			logLater( avidLogRecord );
		}
		else
		{
			// Logger.log(LogRecord) applies filters and handlers. It does not check the level
			// again for an already built record.
			log( avidLogRecord );
		}
	}

	/**
	 * Log a message with the specified log level and message text.
	 *
	 * @param level
	 *            one of {@link Level#SEVERE}, {@link Level#WARNING},
	 *            {@link Level#INFO}, {@link Level#CONFIG}, {@link Level#FINE},
	 *            {@link Level#FINER}, or {@link Level#FINEST}.
	 * @param strMessage
	 *            the message text.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#log(Level, String)
	 * @see Logger#logp(Level, String, String, String, Object)
	 * @see Logger#logp(Level, String, String, String, Object[])
	 * @see Logger#logp(Level, String, String, String, Throwable)
	 */
	@Override
	public void log( Level level, String strMessage )
	{
		// This check happens before any record is built, so a suppressed level costs no record, no
		// stack walk and no synchronized time lookup.
		if( !isLoggable( level ) ) return;

		// When a bundle name is set, the same message key is stored as both the English and the
		// alternate message, so each can be localized through its own bundle.
		final AvidLogRecord avidLogRecord = getLogRecord( level, getResourceBundleName(), strMessage );

		doLog( avidLogRecord );
	}

	/**
	 * Log a message with its single object parameter specified, with the
	 * specified log level.
	 *
	 * @param level
	 *            one of {@link Level#SEVERE}, {@link Level#WARNING},
	 *            {@link Level#INFO}, {@link Level#CONFIG}, {@link Level#FINE},
	 *            {@link Level#FINER}, or {@link Level#FINEST}.
	 * @param strMessage
	 *            the message text.
	 * @param objParam
	 *            the parameter for the message.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#log(Level, String)
	 * @see Logger#logp(Level, String, String, String, Object)
	 * @see Logger#logp(Level, String, String, String, Object[])
	 * @see Logger#logp(Level, String, String, String, Throwable)
	 */
	@Override
	public void log( Level level, String strMessage, Object objParam )
	{
		if( !isLoggable( level ) ) return;

		final AvidLogRecord avidLogRecord = getLogRecord( level, getResourceBundleName(), strMessage );

		// Store it into a singular array.
		final Object[] aobjParam = { objParam };
		// Wrapping a single Throwable parameter in the array still lets setParameters promote it
		// to the thrown field.
		avidLogRecord.setParameters( aobjParam );

		doLog( avidLogRecord );
	}

	/**
	 * Log a message with the specified log level, message and parameters.
	 *
	 * @param level
	 *            one of {@link Level#SEVERE}, {@link Level#WARNING},
	 *            {@link Level#INFO}, {@link Level#CONFIG}, {@link Level#FINE},
	 *            {@link Level#FINER}, or {@link Level#FINEST}.
	 * @param strMessage
	 *            the message text.
	 * @param aobjParams
	 *            the parameters for the message.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#log(Level, String)
	 * @see Logger#logp(Level, String, String, String, Object)
	 * @see Logger#logp(Level, String, String, String, Object[])
	 * @see Logger#logp(Level, String, String, String, Throwable)
	 */
	@Override
	public void log( Level level, String strMessage, Object[] aobjParams )
	{
		if( !isLoggable( level ) ) return;

		final AvidLogRecord avidLogRecord = getLogRecord( level, getResourceBundleName(), strMessage );
		avidLogRecord.setParameters( aobjParams );

		doLog( avidLogRecord );
	}

	/**
	 * It is called to log a message with the supplied exception, message and
	 * log level.
	 *
	 *
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#log(Level, String)
	 * @see Logger#logp(Level, String, String, String, Object)
	 * @see Logger#logp(Level, String, String, String, Object[])
	 * @see Logger#logp(Level, String, String, String, Throwable)
	 */
	@Override
	public void log( Level level, String strMessage, Throwable thrown )
	{
		if( !isLoggable( level ) ) return;

		final AvidLogRecord avidLogRecord = getLogRecord( level, getResourceBundleName(), strMessage );
		avidLogRecord.setThrown( thrown );

		doLog( avidLogRecord );
	}


	@Override
	public void logp( Level level, String strSourceClass, String strSourceMethod, String strMessage )
	{
		if( !isLoggable( level ) ) return;

		final AvidLogRecord avidLogRecord = getLogRecord( level, getResourceBundleName(), strMessage );

		//You may think that, you can just use the superclass.logp, but it would just infer the logging class,
		//and method;
		//To have full control of the record, the date message, and for client use, we use the doLog again.
		avidLogRecord.setSourceClassName( strSourceClass );
		// Source values are set before doLog, so the caller-supplied class and method take
		// precedence over stack inference and over the logger-name fallback.
		avidLogRecord.setSourceMethodName( strSourceMethod );
		doLog( avidLogRecord );
	}

	/**
	 * Same as use the {@link Logger#logp(Level, String, String, String)}, and
	 * add to an additional object parameter.
	 *
	 * @param level
	 *            one of {@link Level#SEVERE}, {@link Level#WARNING},
	 *            {@link Level#INFO}, {@link Level#CONFIG}, {@link Level#FINE},
	 *            {@link Level#FINER}, or {@link Level#FINEST}.
	 * @param strMessage
	 *            the message text.
	 * @param objParam
	 *            the parameter for the message.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#log(Level, String)
	 * @see Logger#logp(Level, String, String, String, Object)
	 * @see Logger#logp(Level, String, String, String, Object[])
	 * @see Logger#logp(Level, String, String, String, Throwable)
	 */
	@Override
	public void logp( Level level, String strSourceClass, String strSourceMethod, String strMessage, Object objParam )
	{
		if( !isLoggable( level ) ) return;

		final AvidLogRecord avidLogRecord = getLogRecord( level, getResourceBundleName(), strMessage );

		avidLogRecord.setSourceClassName( strSourceClass );
		avidLogRecord.setSourceMethodName( strSourceMethod );

		// Store it into a singular array.
		final Object[] aobjParam = { objParam };
		avidLogRecord.setParameters( aobjParam );

		doLog( avidLogRecord );
	}

	/**
	 * Same as use the {@link Logger#logp(Level, String, String, String)}, and
	 * add to an additional object array parameter.
	 *
	 * @param level
	 *            one of {@link Level#SEVERE}, {@link Level#WARNING},
	 *            {@link Level#INFO}, {@link Level#CONFIG}, {@link Level#FINE},
	 *            {@link Level#FINER}, or {@link Level#FINEST}.
	 * @param strMessage
	 *            the message text.
	 * @param aobjParams
	 *            the parameters for the message.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#log(Level, String)
	 * @see Logger#logp(Level, String, String, String, Object)
	 * @see Logger#logp(Level, String, String, String, Object[])
	 * @see Logger#logp(Level, String, String, String, Throwable)
	 */
	@Override
	public void logp( Level level, String strSourceClass, String strSourceMethod, String strMessage, Object[] aobjParams )
	{
		if( !isLoggable( level ) ) return;

		final AvidLogRecord avidLogRecord = getLogRecord( level, getResourceBundleName(), strMessage );
		avidLogRecord.setSourceClassName( strSourceClass );
		avidLogRecord.setSourceMethodName( strSourceMethod );
		avidLogRecord.setParameters( aobjParams );

		doLog( avidLogRecord );
	}

	/**
	 * Same as use the {@link Logger#logp(Level, String, String, String)}, and
	 * add to an additional throwable parameter.
	 */
	@Override
	public void logp( Level level, String strSourceClass, String strSourceMethod, String strMessage, Throwable thrown )
	{
		if( !isLoggable( level ) ) return;

		final AvidLogRecord avidLogRecord = getLogRecord( level, getResourceBundleName(), strMessage );
		avidLogRecord.setSourceClassName( strSourceClass );
		avidLogRecord.setSourceMethodName( strSourceMethod );
		avidLogRecord.setThrown( thrown );

		doLog( avidLogRecord );
	}

	/**
	 * This overload is used by logrb. It takes the bundle name from the caller instead of the
	 * logger hierarchy, and that name does not have to be the one this logger tracks.
	 */
	private void doLog( AvidLogRecord avidLogRecord, String strResourceBundleName )
	{
		// Save the loggername from LoggerRecord
		avidLogRecord.setLoggerName( getName() );

		// If not null we have a localizable message
		if( strResourceBundleName != null )
		{
			// Set the resource bundle name (not the resource bundle itself!).
			// We have to set this regardless or the name might not match
			// the actual resource bundle (since it is inherited).
			avidLogRecord.setResourceBundleName( strResourceBundleName );

			// Setup the English resource bundle.
			// NOTE: We want to do this for the private field in LogRecord
			// and not the call to getResourceBundle() because it might
			// conditionally discard the resource bundle we set up if it
			// thinks it's the wrong locale.
			final ResourceBundle rbEnglish = findEnglishResourceBundle( strResourceBundleName );
			avidLogRecord.setResourceBundle( rbEnglish );

			// setup the alternate locale resource bundle
			final ResourceBundle rbAlternate = findAltResourceBundle( strResourceBundleName );
			avidLogRecord.setAltResourceBundle( rbAlternate );
		}

		// Log it (how it is logged depends on the shutdown stage)
		if( (AvidLogManager.getShutdownHandler() != null)
		 && AvidLogManager.isShuttingDown() )
		{
			// The service is shutting down, so we can let the shutdown
			// handler take care of it.
			AvidLogManager.getShutdownHandler().publish( avidLogRecord );
		}
		else if( AvidLogManager.isDeferredProcessing() )
		{
			// The checks are nested in the reverse order from the other doLog, but the effect is
			// the same: inference is forced on the caller's thread, and the logger name is used
			// only as a fallback.
			if( avidLogRecord.getLoggerName() != null )
			{
				if( avidLogRecord.getSourceClassName() == null )
				{
					avidLogRecord.setSourceClassName( avidLogRecord.getLoggerName() );
				}
			}
			logLater( avidLogRecord );
		}
		else
		{
			log( avidLogRecord );
		}
	}

	/**
	 * @return number of loggingtasks left.
	 */
	public int getLogTasksRemaining()
	{
		// This count is shared by every AvidLogger in the VM, because the task manager is static.
		return( s_logTaskManager.getPending().size() );
	}

	// A single thread processes all the deferred logging. One thread
	// across entire VM.
	private static TaskManager s_logTaskManager = new TaskManager( 1, 0L, 1.0f );

	/**
	 * Write a log {@link TaskManager.Task} to get processed later.
	 *
	 * @param avidLogRecord
	 *            the record to write to log.
	 */
	private void logLater( AvidLogRecord avidLogRecord )
	{
		s_logTaskManager.add( new LoggingTask( avidLogRecord ) );
	}

	class LoggingTask implements TaskManager.Task
	{
		AvidLogRecord m_record;

		public LoggingTask( AvidLogRecord record )
		{
			m_record = record;
		}

		/**
		 * Returning false declares no ordering dependency. Order therefore comes only from the
		 * single worker thread.
		 */
		public boolean runAfter( List tasks, int size ) { return( false ); }

		public void run()
		{
			// This runs on the worker thread. Caller details must already be fixed before the
			// record is queued.
			log( m_record );
		}
	}

	@Override
	public void logrb( Level level, String strSourceClass, String strSourceMethod, String strResourceBundleName, String strMessage )
	{
		if( !isLoggable( level ) ) return;

		// Passing a non-null name makes the record carry an alternate message. A name that cannot
		// be found is not an error here; the record simply gets no bundles.
		final AvidLogRecord avidLogRecord = getLogRecord( level, strResourceBundleName, strMessage );
		avidLogRecord.setSourceClassName( strSourceClass );
		avidLogRecord.setSourceMethodName( strSourceMethod );

		doLog( avidLogRecord, strResourceBundleName );
	}


	/**
	 * Log a message, specifying source class, method, and resource bundle name,
	 * an additional object parameter to the log record.
	 *
	 * @param level
	 *            one of {@link Level#SEVERE}, {@link Level#WARNING},
	 *            {@link Level#INFO}, {@link Level#CONFIG}, {@link Level#FINE},
	 *            {@link Level#FINER}, or {@link Level#FINEST}.
	 * @param strSourceClass
	 *            source class calling this method or
	 *            <code>loggerName</code> if not available.
	 * @param strSourceMethod
	 *            source method calling this method.
	 * @param strResourceBundleName
	 *            resource bundle used for localization.
	 * @param strMessage
	 *            the message text.
	 * @param objParam
	 *            the parameter for the message.
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void logrb( Level level, String strSourceClass, String strSourceMethod, String strResourceBundleName, String strMessage, Object objParam )
	{
		if( !isLoggable( level ) ) return;

		final AvidLogRecord avidLogRecord = getLogRecord( level, strResourceBundleName, strMessage );
		avidLogRecord.setSourceClassName( strSourceClass );
		avidLogRecord.setSourceMethodName( strSourceMethod );

		// Store it into a singular array.
		final Object[] aobjParam = { objParam };
		avidLogRecord.setParameters( aobjParam );

		doLog( avidLogRecord, strResourceBundleName );
	}

	/**
	 * Log a message, specifying source class, method, and resource bundle name,
	 * with an array of object arguments.
	 *
	 * @param level
	 *            one of {@link Level#SEVERE}, {@link Level#WARNING},
	 *            {@link Level#INFO}, {@link Level#CONFIG}, {@link Level#FINE},
	 *            {@link Level#FINER}, or {@link Level#FINEST}.
	 * @param strSourceClass
	 *            source class calling this method or
	 *            <code>loggerName</code> if not available.
	 * @param strSourceMethod
	 *            source method calling this method.
	 * @param strResourceBundleName
	 *            resource bundle used for localization.
	 * @param strMessage
	 *            the message text.
	 * @param aobjParams
	 *            the parameters for the message.
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void logrb( Level level, String strSourceClass, String strSourceMethod, String strResourceBundleName, String strMessage, Object[] aobjParams )
	{
		if( !isLoggable( level ) ) return;

		final AvidLogRecord avidLogRecord = getLogRecord( level, strResourceBundleName, strMessage );
		avidLogRecord.setSourceClassName( strSourceClass );
		avidLogRecord.setSourceMethodName( strSourceMethod );
		avidLogRecord.setParameters( aobjParams );

		doLog( avidLogRecord, strResourceBundleName );
	}

	/**
	 * It is called to log a message with the supplied exception, message, log
	 * level and resource bundle name, and source class and method name.
	 *
	 * @param level
	 *            one of {@link Level#SEVERE}, {@link Level#WARNING},
	 *            {@link Level#INFO}, {@link Level#CONFIG}, {@link Level#FINE},
	 *            {@link Level#FINER}, or {@link Level#FINEST}.
	 * @param strSourceClass
	 *            source class calling this method or
	 *            <code>loggerName</code> if not available.
	 * @param strSourceMethod
	 *            source method calling this method.
	 * @param strResourceBundleName
	 *            resource bundle used for localization.
	 * @param strMessage
	 *            the message text.
	 * @param thrown
	 *            the exception.
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void logrb( Level level, String strSourceClass, String strSourceMethod, String strResourceBundleName, String strMessage, Throwable thrown )
	{
		if( !isLoggable( level ) ) return;

		final AvidLogRecord avidLogRecord = getLogRecord( level, strResourceBundleName, strMessage );
		avidLogRecord.setSourceClassName( strSourceClass );
		avidLogRecord.setSourceMethodName( strSourceMethod );
		avidLogRecord.setThrown( thrown );

		doLog( avidLogRecord, strResourceBundleName );
	}


	/**
	 * Log a method entry. Use {@link Level#FINER}.
	 *
	 * @param strSourceClass
	 *            source class calling this method or
	 *            <code>loggerName</code> if not available.
	 * @param strSourceMethod
	 *            source method calling this method.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void entering( String strSourceClass, String strSourceMethod )
	{
		if( !isLoggable( Level.FINER ) ) return;

		// These message literals are not looked up in a bundle unless the logger has a bundle
		// name. With a bundle name, the literal is treated as the lookup key.
		logp( Level.FINER, strSourceClass, strSourceMethod, "ENTRY" );
	}

	/**
	 * Log a method entry with a single object argument. Use {@link Level#FINER}.
	 *
	 * Add to it object parameter.
	 *
	 * @param strSourceClass
	 *            source class calling this method or
	 *            <code>loggerName</code> if not available.
	 * @param strSourceMethod
	 *            source method calling this method.
	 * @param objParam
	 *            the parameter.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void entering( String strSourceClass, String strSourceMethod, Object objParam )
	{
		if( !isLoggable( Level.FINER ) ) return;

		final Object[] aobjParam = { objParam };

		logp( Level.FINER, strSourceClass, strSourceMethod, "ENTRY {0}", aobjParam );
	}

	/**
	 * Log a method with object parameters. Use {@link Level#FINER}.
	 *
	 * @param strSourceClass
	 *            source class calling this method or
	 *            <code>loggerName</code> if not available.
	 * @param strSourceMethod
	 *            source method calling this method.
	 * @param aobjParams
	 *            array of parameters to the method being entered.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void entering( String strSourceClass, String strSourceMethod, Object[] aobjParams )
	{
		if( !isLoggable( Level.FINER ) ) return;

		String strMessage = "ENTRY";

		// A parameter array of length n produces "ENTRY {0} ... {n-1}"; for example, 2 parameters
		// give "ENTRY {0} {1}". A null array throws a NullPointerException here.
		for( int nParamIdx = 0; nParamIdx < aobjParams.length; nParamIdx++ )
		{
			strMessage = strMessage + " {" + nParamIdx + "}";
		}

		logp( Level.FINER, strSourceClass, strSourceMethod, strMessage, aobjParams );
	}

	/**
	 * Log a method return. Use {@link Level#FINER}.
	 *
	 * @param strSourceClass
	 *            source class calling this method or
	 *            <code>loggerName</code> if not available.
	 * @param strSourceMethod
	 *            source method calling this method.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void exiting( String strSourceClass, String strSourceMethod )
	{
		if( !isLoggable( Level.FINER ) ) return;

		logp( Level.FINER, strSourceClass, strSourceMethod, "RETURN" );
	}

	/**
	 * Log a method return with result object. Use {@link Level#FINER}.
	 *
	 * @param strSourceClass
	 *            source class calling this method or
	 *            <code>loggerName</code> if not available.
	 * @param strSourceMethod
	 *            source method calling this method.
	 * @param objResult
	 *            Object that is being returned.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void exiting( String strSourceClass, String strSourceMethod, Object objResult )
	{
		if( !isLoggable( Level.FINER ) ) return;

		// A Throwable result is promoted to the thrown field by setParameters.
		logp( Level.FINER, strSourceClass, strSourceMethod, "RETURN {0}", objResult );
	}

	/**
	 * Log throwing an exception. Use {@link Level#FINER}.
	 *
	 * @param strSourceClass
	 *            source class calling this method or
	 *            <code>loggerName</code> if not available.
	 * @param strSourceMethod
	 *            source method calling this method.
	 * @param thrown
	 *            the <code>throwable</code> associated with log message.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 */
	@Override
	public void throwing( String strSourceClass, String strSourceMethod, Throwable thrown )
	{
		if( !isLoggable( Level.FINER ) ) return;

		// The record is built directly here, without getLogRecord, so "THROW" never receives an
		// alternate message.
		final AvidLogRecord avidLogRecord = AvidLogRecord.getAvidLogRecord( Level.FINER, "THROW" );

		avidLogRecord.setSourceClassName( strSourceClass );
		avidLogRecord.setSourceMethodName( strSourceMethod );
		avidLogRecord.setThrown( thrown );

		doLog( avidLogRecord );
	}


	/**
	 * Log a message with {@link Level#SEVERE}.
	 *
	 * @param strMessage
	 *            the message text.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void severe( String strMessage )
	{
		if( !isLoggable( Level.SEVERE ) ) return;

		// The level check is repeated by log. The early return only skips the extra call.
		log( Level.SEVERE, strMessage );
	}

	/**
	 * Log a message with {@link Level#WARNING}.
	 *
	 * @param strMessage
	 *            the message text.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void warning( String strMessage )
	{
		if( !isLoggable( Level.WARNING ) ) return;

		log( Level.WARNING, strMessage );
	}

	/**
	 * Log a message with {@link Level#INFO}.
	 *
	 * @param strMessage
	 *            the message text.
	 *
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void info( String strMessage )
	{
		if( !isLoggable( Level.INFO ) ) return;

		log( Level.INFO, strMessage );
	}

	/**
	 * Log a message with {@link Level#CONFIG}.
	 *
	 * @param strMessage
	 *            the message text.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void config( String strMessage )
	{
		if ( !isLoggable( Level.CONFIG ) ) return;

		log( Level.CONFIG, strMessage );
	}

	/**
	 * Log a message with {@link Level#FINE}.
	 *
	 * @param strMessage
	 *            the message text.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void fine( String strMessage )
	{
		if( !isLoggable( Level.FINE ) ) return;

		log( Level.FINE, strMessage );
	}

	/**
	 * Log a message with {@link Level#FINER}.
	 *
	 * @param strMessage
	 *            the message text.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void finer( String strMessage )
	{
		if( !isLoggable( Level.FINER ) ) return;

		log( Level.FINER, strMessage );
	}

	/**
	 * Log a message with {@link Level#FINEST}.
	 *
	 * @param strMessage
	 *            the message text.
	 * @see Logger#logp(Level, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, String)
	 * @see Logger#logrb(Level, String, String, String, Object)
	 * @see Logger#logrb(Level, String, String, String, Object[])
	 * @see Logger#logrb(Level, String, String, String, Throwable)
	 * @see Logger#entering(String, String)
	 * @see Logger#entering(String, String, Object)
	 * @see Logger#entering(String, String, Object[])
	 * @see Logger#exiting(String, String)
	 * @see Logger#exiting(String, String, Object)
	 * @see Logger#throwing(String, String, Throwable)
	 */
	@Override
	public void finest( String strMessage )
	{
		if ( !isLoggable( Level.FINEST ) ) return;

		log( Level.FINEST, strMessage );
	}

	/**
	 * Try to find the {@link ResourceBundle} that matches strName.
	 *
	 * @param strName
	 *            the name of the resource bundle.
	 * @return the resource bundle.
	 */
	private synchronized ResourceBundle findEnglishResourceBundle( String strName )
	{
		// Failed lookups are not cached. A missing bundle is searched for again on every call.
		if( strName == null ) return( null );

		// Only successful lookups are cached.
		if( ( m_rbCached != null ) && strName.equals( m_strCachedRBName ) )
		{
			return( m_rbCached );
		}

		try
		{
			// We use Locale.ENGLISH to get the English logging messages.
			m_rbCached = ResourceBundle.getBundle( strName, Locale.ENGLISH );
			// The cache holds a single entry, so alternating between bundle names reloads the
			// bundle on each switch.
			m_strCachedRBName = strName;
		}
		catch( MissingResourceException e )
		{
			// Forget about it!  This isn't localized.
			return( null );
		}

		return( m_rbCached );
	}


	/**
	 * Get and cache the resource bundle of the alternate locale.
	 * If the bundle was not found then return null
	 *
	 * @param strName name of resource bundle
	 * @return resource bundle
	 */
	private synchronized ResourceBundle findAltResourceBundle( String strName )
	{
		if( strName == null ) return( null );

		// Only successful lookups are cached.
		if( ( m_rbCachedAlt != null ) && strName.equals( m_strCachedAltRBName ) )
		{
			return( m_rbCachedAlt );
		}

		try
		{
			// The alternate locale may be null. In that case ResourceBundle.getBundle throws
			// NullPointerException, which is not caught here.
			m_rbCachedAlt = ResourceBundle.getBundle( strName, m_locAltResourceBundle );
			m_strCachedAltRBName = strName;
		}
		catch( MissingResourceException e )
		{
			return( null );
		}

		return( m_rbCachedAlt );
	}

	/**
	 * Prepares internal helpers to track a new resource bundle name.
	 *
	 * @param strName The name of the resource bundle.
	 */
	private synchronized void setupResourceInfo( String strName )
	{
		if( strName == null ) return;

		final ResourceBundle rbEnglish = findEnglishResourceBundle( strName );
		if( rbEnglish == null )
		{
			// The name is remembered only after both locales resolve, so m_strResourceBundleName
			// is never set to a name that failed to load.
			throw new MissingResourceException( "Can't find " + strName + " bundle for locale " + Locale.ENGLISH, strName, "" );
		}

		final ResourceBundle rbAlternate = findAltResourceBundle( strName );
		if( rbAlternate == null )
		{
			throw new MissingResourceException( "Can't find " + strName + " bundle for locale " + m_locAltResourceBundle, strName, "" );
		}

		// The resource bundle name is valid, so remember it.
		m_strResourceBundleName = strName;
	}

	/**
	 * Determine the effective resource bundle name for the current logger,
	 * inheriting from loggers in the parent hierarchy as necessary.
	 *
	 * @return the resource bundle name.
	 */
	private String getEffectiveResourceBundleName()
	{
        Logger loggerCurrent = this;

        while ( loggerCurrent != null )
        {
	        // This calls the overridden getResourceBundleName on AvidLogger ancestors, which can
	        // re-validate their names and throw.
	        final String strResourceBundleName = loggerCurrent.getResourceBundleName();
	        if( strResourceBundleName != null )
	        	return( strResourceBundleName );

	        loggerCurrent = loggerCurrent.getParent();
        }
	    return( null );
	}

	private AvidLogRecord getLogRecord( Level level, String strResourceBundleName, String strMessage )
	{
		AvidLogRecord avidLogRecord;

		if( strResourceBundleName != null )
		{
			avidLogRecord = AvidLogRecord.getAvidLogRecord( level, strMessage, strMessage );
		}
		else
		{
			avidLogRecord = AvidLogRecord.getAvidLogRecord( level, strMessage );
		}
		return( avidLogRecord );
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Logger#setLevel(java.util.logging.Level)
	 */
	@Override
	public void setLevel( Level newLevel) throws SecurityException
	{
		synchronized( m_objMutex )
		{
			final LogManager logManager = LogManager.getLogManager();
			// While an override is active, a requested level is only saved. clearOverrideLevel
			// applies it later.
			if( ((AvidLogManager)logManager).getOverrideLevel() == null )
			{
				super.setLevel( newLevel );
			}
			else
			{
				// Don't set the level in super.  Just save the requested
				// level so we can restore it later and do nothing more.
				m_levelSave = newLevel;
			}
		}
	}

	void setOverrideLevel( Level levelOverride )
	{
		synchronized( m_objMutex )
		{
			// Obtain the current level if we haven't already done so
			if( m_levelSave == null )
			{
				// The level in effect before the first override is saved once. Later overrides do
				// not overwrite it, so clearing restores the original or the most recent requested
				// level.
				m_levelSave = super.getLevel();
			}
			// A logger with a null level, meaning it inherits from its parent, is never overridden
			// and so stays with its inherited level.
			if( m_levelSave != null )
			{
				super.setLevel( levelOverride );
			}
		}
	}

	void clearOverrideLevel()
	{
		synchronized( m_objMutex )
		{
			if( m_levelSave != null )
			{
				super.setLevel( m_levelSave );
				// Resetting to null lets the next override save a fresh level.
				m_levelSave = null;
			}
		}
	}
}
