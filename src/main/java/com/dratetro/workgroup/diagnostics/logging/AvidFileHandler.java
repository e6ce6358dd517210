package com.dratetro.workgroup.diagnostics.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * A simple file logging <tt>Handler</tt> that writes
 * <tt>LogRecord</tt>s to a sequence of files.
 * <p>
 * If the <tt>LogManager</tt> property <tt><i>classname</i>.limit</tt>
 * is specified, the value of that property sets the approximate maximum
 * amount of bytes to write to the file before starting a new file.
 * <p>
 * If the <tt>LogManager</tt> property
 * <tt><i>classname</i>.maxdays</tt> is specified, the value of that
 * property sets the maximum number of days for which to retain log
 * files, after which they will be purged.
 * </p>
 * <p>
 * If the <tt>LogManager</tt> property
 * <tt><i>classname</i>.maxtotalbytes</tt> is specified, the value of
 * that property sets the maximum amount of bytes that will be stored in
 * the log directory.  If the threshold is exceeded, the oldest log files
 * will be purged.
 * </p>
 * <p>
 * <b>Configuration:</b>
 * <p>
 * A set of property values used to configure this custom handler.
 * <ul>
 * <li>
 * <tt><i>classname</i>.level</tt>
 * specifies the default level for the <tt>Handler</tt>
 * (defaults to <tt>Level.ALL</tt>).
 * </li>
 * <li>
 * <tt><i>classname</i>.limit</tt>
 * specifies an approximate maximum amount to write (in bytes)
 * to any one file.  If one call to publish exceeds the limit,
 * the limit will be exceeded in that file.  If it is zero, it is
 * treated as infinity (defaults to <tt>AvidFileHandler.DEFAULT_LIMIT</tt>).
 * </li>
 * <li>
 * <tt><i>classname</i>.count</tt>
 * specifies how many output files to retain; zero means no limit
 * (defaults to <tt>AvidFileHandler.DEFAULT_COUNT</tt>).
 * </li>
 * <li>
 * <tt><i>classname</i>.maxdays</tt>
 * specifies the maximum number of days for which to retain log
 * files, after which they will be purged.  If it is zero,
 * it is treated as infinity (defaults to
 * <tt>AvidFileHandler.DEFAULT_MAX_DAYS</tt>)
 * </li>
 * <li>
 * <tt><i>classname</i>.maxtotalbytes</tt>
 * specifies the maximum amount of bytes that will be stored in the
 * log directory.  If the threshold is exceeded, the oldest log files
 * will be purged.  If it is zero, it is treated as
 * infinity (defaults to <tt>AvidFileHandler.DEFAULT_MAX_TOTAL_BYTES</tt>).
 * </li>
 * <li>
 * <tt><i>classname</i>.filter</tt>
 * specifies the name of a <tt>Filter</tt> class to use (defaults to
 * no <tt>Filter</tt>).
 * </li>
 * <li>
 * <tt><i>classname</i>.encoding</tt>
 * the name of the character set encoding to use (defaults to
 * <tt>AvidFileHandler.DEFAULT_ENCODING</tt>).
 * </li>
 * </ul>
 * @see java.util.logging.LogManager
 * @see java.util.logging.Handler
 * @see com.dratetro.workgroup.diagnostics.logging.AvidLogManager
 */
public class AvidFileHandler extends StreamHandler
{
    // A metering OutputStream that keeps track of the number of
    // bytes written.
    //
    private class MeteredStream extends OutputStream
    {

        /**
         * OutputStream to write to
         */
        private OutputStream m_outputStream;

        /**
         * Keeps track of how many bytes have been written.
         */
        private int m_nWrittenCount;

        /**
         * Initializes a newly created MeteredStream.
         *
         * @param  outputStream  OutputStream to write to
         */
        MeteredStream( OutputStream outputStream )
        {
            // Wraps the file stream so publish can see how many bytes went into the current file.
            m_outputStream = outputStream;
            m_nWrittenCount = 0;
        }

        /**
         * Write the specified byte to this MeteredStream.
         *
         * @param  nByte  Integer with byte to write
         *
         * @exception  IOException  if an IOException occurs delegating
         *             to the OutputStream specified at construction.
         */
        public void write( int nByte ) throws IOException
        {
            m_outputStream.write( nByte );
            m_nWrittenCount++;
        }

        /**
         * Write the specified byte array to this MeteredStream.
         *
         * @param  abBuffer  byte[] to write
         *
         * @exception  IOException  if an IOException occurs delegating
         *             to the OutputStream specified at construction.
         */
        public void write( byte[] abBuffer ) throws IOException
        {
            m_outputStream.write( abBuffer );
            // Counts bytes handed to the stream, not bytes that reached disk. The int counter
            // limits one file to 2^31-1 bytes before it overflows.
            m_nWrittenCount += abBuffer.length;
        }

        /**
         * Write the specified <tt>nCount</tt> bytes from the specified byte
         * array, starting at the specified <tt>nOffset</tt>, to this
         * MeteredStream.
         *
         * @param  abBuffer  byte[] to write from
         * @param  nOffset  int offset to start writing from
         * @param  nCount  int number of bytes to write
         *
         * @exception  IOException  if an IOException occurs delegating
         *             to the OutputStream specified at construction.
         */
        public void write( byte[] abBuffer, int nOffset, int nCount ) throws IOException
        {
            m_outputStream.write( abBuffer, nOffset, nCount );
            m_nWrittenCount += nCount;
        }

        /**
         * Flush the metered stream.
         *
         * @exception  IOException  if an IOException occurs delegating
         *             to the OutputStream specified at construction.
         */
        public void flush() throws IOException
        {
            m_outputStream.flush();
        }

        /**
         * Close the metered stream.
         *
         * @exception  IOException  if an IOException occurs delegating
         *             to the OutputStream specified at construction.
         */
        public void close() throws IOException
        {
            m_outputStream.close();
        }

        /**
         * Returns the byte count that has been written to this MeteredStream.
         */
        public int getWrittenCount()
        {
            return m_nWrittenCount;
        }

    }

    // A custom ErrorManager that stores the most recent exception.
    //
    private static class InitializationErrorManager extends ErrorManager
    {

        private Exception m_exLast;

        /**
         * Keeps only the latest exception, so when several errors happen during setup, initLogFile
         * rethrows the last one.
         */
        public void error( String strMessage, Exception exception, int nCode )
        {
            m_exLast = exception;
        }

        public Exception getLastException()
        {
            return m_exLast;
        }

    }

    private int m_nLimit;
    private int m_nCount;
    private int m_maxDays;
    private long m_maxTotalBytes;
    private File m_fileLogDir;
    private MeteredStream m_msLogFile;
    private AvidLogFile.ILock m_logLock;
    /**
     * volatile so a close request on another thread sees the flag without holding the handler
     * lock.
     */
    private volatile boolean m_fIgnoreClose;
    private final List<ILogPurgeStrategy> m_purgeStrategies = new ArrayList<ILogPurgeStrategy>();

    /**
     * Default limit (in bytes) for a log file.
     */
    public static final int DEFAULT_LIMIT = 500000;

    /**
     * Value (0) to indicate no limit for the number of log files to
     * be retained.
     *
     * @see #DEFAULT_COUNT
     */
    public static final int UNLIMITED_COUNT = 0;

    /**
     * Default number of log files to be retained.
     *
     * @see #UNLIMITED_COUNT
     */
    public static final int DEFAULT_COUNT = 100;

    /**
     * Default character encoding.
     */
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Value (0) to indicate no limit for the number of days that a log
     * file will be retained.
     *
     * @see #DEFAULT_MAX_DAYS
     */
    public static final int UNLIMITED_DAYS = 0;

    /**
     * Default maximum number of days that a log file will be retained.
     *
     * @see #UNLIMITED_DAYS
     */
    public static final int DEFAULT_MAX_DAYS = UNLIMITED_DAYS;

    /**
     * Value (0) to indicate no limit for the amount of bytes that will
     * be stored in the log directory.
     *
     * @see #DEFAULT_MAX_TOTAL_BYTES
     */
    public static final long UNLIMITED_TOTAL_BYTES = 0L;

    /**
     * Default maximum amount of bytes that will be stored in the log
     * directory.
     *
     * @see #UNLIMITED_TOTAL_BYTES
     */
    public static final long DEFAULT_MAX_TOTAL_BYTES = UNLIMITED_TOTAL_BYTES;

    /**
     *  Object used to synchronize access to the .lock file
     */
    private static final Object LOGDIR_LOCK = new Object();

    /**
     * Name of the .lock file
     */
    private static final String LOGDIR_LOCK_FILENAME = ".lock";
    
    /**
     * Order matters: purge strategies are built from the limits that loadConfiguration reads, and
     * initLogFile needs both.
     */
    public AvidFileHandler() throws IOException
    {
        loadConfiguration();
        loadPurgeStrategies();
        initLogFile();
    }

    protected File computeLogDir()
    {
        String strLogDir = null;
        try
        {
            strLogDir = AvidLogManager.getLogDir();
        }
        catch ( IOException ioe )
        {
            // Falls back to the home directory, or the current directory if that property is
            // missing, so logging can still start.
            strLogDir = System.getProperty( "user.home", "" );
        }
        return new File( strLogDir );
    }

    protected void loadConfiguration()
    {
        super.setFormatter( new AvidXMLFormatter() );
        m_fileLogDir = computeLogDir();

        // decide on maximum log count for this system and the provided configuration
        String strClassName = AvidFileHandler.class.getName();
        
        // Allow for instance specific values in the logging properties
        String actualClassName = this.getClass().getName();

        // A property for the concrete subclass wins over the AvidFileHandler property, which wins
        // over the built-in default.
        m_nLimit = AvidLogManager.getIntProperty( actualClassName + ".limit", AvidLogManager.getIntProperty( strClassName + ".limit", DEFAULT_LIMIT ) );
        m_nCount = AvidLogManager.getIntProperty( actualClassName + ".count", AvidLogManager.getIntProperty( strClassName + ".count", DEFAULT_COUNT ) );
        m_maxDays = AvidLogManager.getIntProperty( actualClassName + ".maxdays", AvidLogManager.getIntProperty( strClassName + ".maxdays", DEFAULT_MAX_DAYS ) );
        m_maxTotalBytes = AvidLogManager.getLongProperty( actualClassName + ".maxtotalbytes", AvidLogManager.getLongProperty( strClassName + ".maxtotalbytes", DEFAULT_MAX_TOTAL_BYTES ) );
        setLevel( AvidLogManager.getLevelProperty( actualClassName + ".level", AvidLogManager.getLevelProperty( strClassName + ".level", Level.ALL ) ) );
        setFilter( AvidLogManager.getFilterProperty( actualClassName + ".filter", AvidLogManager.getFilterProperty( strClassName + ".filter", null ) ) );

        try
        {
            // If the configured encoding is rejected, the platform default (null) is used instead
            // of failing construction.
            setEncoding( AvidLogManager.getStringProperty( actualClassName + ".encoding", AvidLogManager.getStringProperty( strClassName + ".encoding", DEFAULT_ENCODING ) ) );
        }
        catch ( Exception exception )
        {
            try
            {
                setEncoding( null );
            }
            catch ( Exception ex )
            {
                // doing a setEncoding with null should always work.
            }
        }
    }

    /**
     * Load the {@link ILogPurgeStrategy} based on the logging configuration
     */
    protected void loadPurgeStrategies()
    {
        for ( ILogPurgeStrategy strategy : getDefaultPurgeStrategies() )
        {
            addPurgeStrategy( strategy );
        }
    }

    /**
     * Add a {@link ILogPurgeStrategy} to slow down the log growth on
     * the filesystem
     * @param strategy {@link ILogPurgeStrategy}
     */
    protected void addPurgeStrategy( ILogPurgeStrategy strategy )
    {
        m_purgeStrategies.add( strategy );
    }

    /**
     * Clear all the {@link ILogPurgeStrategy}
     */
    protected void clearPurgeStrategies()
    {
        m_purgeStrategies.clear();
    }

    /**
     * Get all the {@link ILogPurgeStrategy}
     * @return a {@link List} of {@link ILogPurgeStrategy}
     */
    protected List<ILogPurgeStrategy> getPurgeStrategies()
    {
        return new ArrayList<ILogPurgeStrategy>( m_purgeStrategies );
    }

    /**
     * Gets the default purge strategies.
     *
     * @return the default purge strategies
     */
    protected final ILogPurgeStrategy[] getDefaultPurgeStrategies()
    {
        List<ILogPurgeStrategy> strategies = new ArrayList<ILogPurgeStrategy>();
        // A zero setting adds no strategy, so that limit is not enforced at all.
        if ( m_nCount != UNLIMITED_COUNT )
        {
            strategies.add( new MaxFileCountLogPurgeStrategy( m_nCount ) );
        }
        if ( m_maxDays != UNLIMITED_DAYS )
        {
            strategies.add( new MaxDaysLogPurgeStrategy( m_maxDays ) );
        }
        if ( m_maxTotalBytes != UNLIMITED_TOTAL_BYTES )
        {
            strategies.add( new MaxTotalBytesLogPurgeStrategy( m_maxTotalBytes ) );
        }

        // The strategies run in this order, each getting the list left by the one before: count
        // first, then age, then total bytes.
        return strategies.toArray( new ILogPurgeStrategy[ strategies.size() ] );
    }

    /**
     * Once set, close never releases the file, and the setting cannot be undone.
     */
    void ignoreClose()
    {
        m_fIgnoreClose = true;
    }

    protected void initLogFile() throws IOException
    {
        // point out any problem with our configuration
        if ( m_nCount < 0 )
        {
            throw new IllegalArgumentException( "count must be >= 0: " + m_nCount );
        }
        if ( m_nLimit < 0 )
        {
            throw new IllegalArgumentException( "limit must be >= 0: " + m_nLimit );
        }
        if ( m_maxDays < 0 )
        {
            throw new IllegalArgumentException( "maxdays must be >= 0:" + m_maxDays );
        }
        if ( m_maxTotalBytes < 0 )
        {
            throw new IllegalArgumentException( "maxtotalbytes must be >= 0:" + m_maxTotalBytes );
        }

        // replace the original Handler's error manager so that we
        // can catch the exception to throw it back
        InitializationErrorManager errorManager = new InitializationErrorManager();
        // Errors reported while opening are held by this manager and rethrown below, so the
        // constructor fails instead of only printing a message.
        setErrorManager( errorManager );

        if ( !m_fileLogDir.exists() )
        {
            if ( !m_fileLogDir.mkdirs() )
            {
                reportError( "The log directory could not be created: " + m_fileLogDir, null, ErrorManager.GENERIC_FAILURE );
            }
        }

        openFile();

        // if any problem was caught in the previous call, throw the exception back
        Exception ex = errorManager.getLastException();
        if ( ex != null )
        {
            // the error manager only recorded the exception, so rethrow it here
            if ( ex instanceof IOException )
            {
                throw (IOException) ex;
            }
            else if ( ex instanceof SecurityException )
            {
                throw (SecurityException) ex;
            }
            else
            {
                // Errors that are neither I/O nor security errors are wrapped so the constructor
                // only declares IOException.
                throw new IOException( "Exception: " + ex );
            }
        }
        else
        {
            // reset the final error manager
            setErrorManager( new ErrorManager() );
        }
    }

    protected void openFile()
    {
        lockNextFile();
        OutputStream osLogFile = null;
        if ( m_logLock != null )
        {
            try
            {
                osLogFile = new BufferedOutputStream( new FileOutputStream( m_logLock.getFile() ) );
            }
            catch ( FileNotFoundException e )
            {
                // Use the ErrorManager to report the problem back to the source.
                reportError( "Error creating " + m_logLock.getFile(), e, ErrorManager.OPEN_FAILURE );
            }
        }
        // When no file could be opened, a stream that drops all output is used, so publish still
        // works and logs go nowhere.
        if ( osLogFile == null )
        {
            // We were unable to get a hold of an output stream, so attach the handler to
            // a dummy output stream and let the error manager deal with the problem.
            osLogFile = new OutputStream()
            {
                public void write( int nByte )
                {
                }
            };
        }

        m_msLogFile = new MeteredStream( osLogFile );
        setOutputStream( m_msLogFile );
    }

    protected void openNextFile()
    {
        // turn off handling
        Level oldLevel = getLevel();
        // Level OFF keeps records from being written while the stream is swapped.
        setLevel( Level.OFF );

        // close the current file before opening the next one
        super.close();
        if ( m_logLock != null )
        {
            m_logLock.release();
        }
        openFile();

        // turn handling back on
        setLevel( oldLevel );
    }

    public synchronized void publish( final LogRecord record )
    {
        // Runs privileged so file writes and rollover work whatever permissions the logging caller
        // has.
        AccessController.doPrivileged( new PrivilegedAction()
        {
            public Object run()
            {
                if ( !isLoggable( record ) )
                {
                    return null;
                }

                AvidFileHandler.super.publish( record );
                flush();
                // Rollover happens after the record is written, so a single large record can push
                // a file past the limit. A limit of 0 never rolls over.
                if ( m_nLimit > 0 && m_msLogFile.getWrittenCount() >= m_nLimit )
                {
                    openNextFile();
                }

                return null;
            }
        } );
    }

    public synchronized void close() throws SecurityException
    {
        if ( m_fIgnoreClose )
        {
            // The handler has been marked to ignore close requests.
            return;
        }
        super.close();
        if ( m_logLock != null )
        {
            m_logLock.release();
        }
    }

    /**
     * Set a <tt>Formatter</tt>.  This Handler must have an
     * <tt>AvidXMLFormatter</tt>.  Once one is set, an attempt to change
     * it trips an assertion and the formatter is left unchanged.
     *
     * @param newFormatter Formatter to use to format the record
     *
     * @exception SecurityException if a security manager exists and if
     *            the caller does not have LoggingPermission("control").
     */
    public void setFormatter( Formatter newFormatter ) throws SecurityException
    {
        Formatter curFormatter = getFormatter();
        // Only the first AvidXMLFormatter can be set. After that, a change trips the assertion, or
        // is silently ignored when assertions are off.
        if ( curFormatter != null && curFormatter instanceof AvidXMLFormatter )
        {
            // We have a valid AvidXMLFormatter, now you can't set another formatter.
            assert ( false ) : "Formatter cannot be changed for " + getClass().getName();
        }
        else
        {
            super.setFormatter( newFormatter );
        }
    }

    /**
     * Create a new file to write messages into, using File.createNewFile()
     * until an unused file name is found, then obtain a shared lock on it
     * and purge old log files if needed.
     */
    protected void lockNextFile()
    {
        File fileLog = null;
        try
        {
            int nSequenceNumber = 0;
            long nPreviousTimeSeconds = 0;
            do
            {
                // The following code ensures that we do not have log files with same name due to processing speed
                long nCurrentTimeSeconds = System.currentTimeMillis() / 1000;
                Date dateFilename;
                if ( nCurrentTimeSeconds != nPreviousTimeSeconds )
                {
                    dateFilename = new Date( nCurrentTimeSeconds * 1000 );
                    nSequenceNumber = 0;
                    nPreviousTimeSeconds = nCurrentTimeSeconds;
                }
                else
                {
                    dateFilename = new Date( nPreviousTimeSeconds * 1000 );
                    nSequenceNumber++;
                }

                fileLog = new File( m_fileLogDir, AvidLogFile.createFilename( dateFilename, nSequenceNumber ) );
            }
            while ( !fileLog.createNewFile() );
            // A shared lock marks the file as in use; if it fails, the error is reported and
            // openFile gets no file to write to.
            m_logLock = AvidLogFile.getSharedLock( fileLog );
            if ( m_logLock == null )
            {
                reportError( "Could not obtain lock for log file " + fileLog, null, ErrorManager.GENERIC_FAILURE );
            }
        }
        catch ( IOException ioe )
        {
            reportError( "Error creating " + fileLog, ioe, ErrorManager.OPEN_FAILURE );
        }

        // Purging happens even if creating the file failed, so old files are still trimmed.
        purgeOldLogFilesIfNeeded();
    }

    /**
     * Purge old log files if needed, while holding a lock on the .lock
     * file of the log directory.
     */
    protected void purgeOldLogFilesIfNeeded()
    {
        /*
         * Only one purge at a time: threads in this VM are serialized on LOGDIR_LOCK,
         * and other processes are kept out by a file lock on the .lock file. If the
         * lock cannot be obtained, the purge is skipped.
         */
        if ( m_purgeStrategies.size() > 0 )
        {
            // Lock out other threads in this VM
            synchronized ( LOGDIR_LOCK )
            {
                // Now lock down the directory through the .lock file so that
                // only one process purges old files at a time.
                File fileDirectoryLock = new File( m_fileLogDir, LOGDIR_LOCK_FILENAME );
                FileOutputStream fosDirectoryLock = null;
                try
                {
                    fosDirectoryLock = new FileOutputStream( fileDirectoryLock );
                    FileChannel fcDirectoryLock = fosDirectoryLock.getChannel();
                    if ( fcDirectoryLock != null )
                    {
                        // tryLock does not wait: if another process holds the directory lock, this
                        // purge is skipped.
                        FileLock flDirectory = fcDirectoryLock.tryLock();
                        // Check if we can get a lock on this file or not...
                        if ( flDirectory != null )
                        {
                            try
                            {
                                List<String> existingLogs = getSortedLogFilename();
                                for ( ILogPurgeStrategy strategy : m_purgeStrategies )
                                {
                                    // Each strategy returns the files still remaining, and the
                                    // next strategy works on that list.
                                    existingLogs = strategy.purge( m_fileLogDir, existingLogs );
                                }
                            }
                            catch ( Throwable t )
                            {
                                // purge error are not critical
                            }
                            finally
                            {
                                flDirectory.release();
                            }
                        }
                    }
                }
                catch ( FileNotFoundException fnfe )
                {
                    reportError( "Could not open " + LOGDIR_LOCK_FILENAME, fnfe, ErrorManager.GENERIC_FAILURE );
                }
                catch ( IOException ioe )
                {
                    reportError( "Error reading/writing " + LOGDIR_LOCK_FILENAME, ioe, ErrorManager.GENERIC_FAILURE );
                }
                finally
                {
                    if ( fosDirectoryLock != null )
                    {
                        try
                        {
                            fosDirectoryLock.close();
                        }
                        catch ( IOException ioe )
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the list of log file names in the log directory, sorted with
     * AvidLogFile.FILENAME_COMPARATOR so that the older files can be purged.
     * 
     * @return list of files
     */
    private List<String> getSortedLogFilename()
    {
        // Get the log files sorted
        String[] astrLogFilenames = AvidLogFile.list( m_fileLogDir );
        // Sorting by FILENAME_COMPARATOR gives strategies the list in the order they expect, so
        // the oldest files are removed first.
        Arrays.sort( astrLogFilenames, AvidLogFile.FILENAME_COMPARATOR );
        return new ArrayList<String>( Arrays.asList( astrLogFilenames ) );
    }

    /**
     * Flush logs by rolling over to a new log file.
     */
    public synchronized void flushLogs()
    {
        openNextFile();
    }
}
