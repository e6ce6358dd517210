package com.dratetro.workgroup.diagnostics.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/*******************************************************************************
 * <p>
 * Utility class for working with the physical files used for logging.
 * <p>
 * Log filenames are kept in the following format:<br /> <tt><I>Host</I>-<I>Process</I>-<I>Date</I>.<I>SequenceNumber</I>.<I>alf</I></tt><br />
 * where:<br />
 * <ul>
 * <li> <I>Host</I> is the host name of the local machine.</li>
 * <li> <I>Process</I> is the name of the running process.</li>
 * <li> <I>Date</I> is the date the file was initially created.  The format of this date is
 * <tt>{@link java.text.SimpleDateFormat SimpleDateFormat}( yyyyMMdd.HHmmss )</tt>, in GMT.</li>
 * <li> <I>SequenceNumber</I> is a sequence number, padded with zeros to at least two digits.</li>
 * </ul>
 * </p><p>
 * Locks on log files are obtained using the {@link #getExclusiveLock( File ) getExclusiveLock} and
 * {@link #getSharedLock( File ) getSharedLock} methods, and released using the
 * {@link AvidLogFile.ILock#release() release} method of the ILock instance.
 * </p><p>
 * <B>NOTE:</B> Within the same JVM, multiple shared locks may be obtained for the same file via getSharedLock.
 * Requesting an exclusive lock on a file that is already locked, or a shared lock on a file that is exclusively
 * locked, returns null.
 * </P><P>
 * <B>NOTE:</B> The file lock itself covers a single byte at offset <tt>Integer.MAX_VALUE</tt>.
 * </p>
 */
public class AvidLogFile
{

    /**
     * AvidLogFile constants.
     */
    private static String FILENAME_BASE = null; // computed on first access
    public static final String EXTENSION = "alf";
    public static final String DOT_EXTENSION = "." + EXTENSION;
    /**
     * Length of one formatted "yyyyMMdd.HHmmss" date, 15 characters. The format has fixed-width
     * fields, so any date gives the same length. getDateFormat is called here during static
     * initialization, so it must never depend on FILENAME_BASE or other statics set later.
     */
    private static final int DATE_LENGTH = AvidLogFile.getDateFormat().format( new Date() ).length();
    private static final int SEQUENCE_DIGITS = 2;
    /**
     * Orders log filenames oldest first: the date text after the last '-' is compared first, then
     * the numeric sequence number. The fixed-width "yyyyMMdd.HHmmss" text in GMT sorts lexically
     * in time order, so no date parsing is needed.
     */
    static final Comparator FILENAME_COMPARATOR = new Comparator()
    { // Sorts by date, then by sequence number.
        public int compare( Object o1, Object o2 )
        {
            String strFilename1 = o1.toString(); // We know these will all be Strings.
            String strFilename2 = o2.toString();
            // Parse out the date characters and compare them first, then use the integers at the end as a tie breaker.
            int nSeparatorIdx1 = strFilename1.lastIndexOf( '-' );
            // The last '-' must leave room for date, '.', at least two sequence digits and ".alf"
            // after it. With a 15-character date and ".alf", for example, it must sit more than 22
            // characters before the end. A host or process name containing '-' is fine, because
            // lastIndexOf skips past it.
            assert ( nSeparatorIdx1 < ( strFilename1.length() - DOT_EXTENSION.length() - SEQUENCE_DIGITS -
                                        1 - DATE_LENGTH ) ) : strFilename1 + " does not appear to be a valid log filename";

            int nSeparatorIdx2 = strFilename2.lastIndexOf( '-' );
            assert ( nSeparatorIdx2 < ( strFilename2.length() - DOT_EXTENSION.length() - SEQUENCE_DIGITS -
                                        1 - DATE_LENGTH ) ) : strFilename2 + " does not appear to be a valid log filename";

            String strDate1 = strFilename1.substring( nSeparatorIdx1 + 1, nSeparatorIdx1 + 1 + DATE_LENGTH );
            String strDate2 = strFilename2.substring( nSeparatorIdx2 + 1, nSeparatorIdx2 + 1 + DATE_LENGTH );
            int nResult = strDate1.compareTo( strDate2 ); // Compare the dates first.
            if ( nResult == 0 )
            { // Same date.
                int nSequence1 = 0;
                try
                {
                    // The sequence number is parsed as an integer, not compared as text. "100"
                    // therefore sorts after "99" even though the zero padding only guarantees two
                    // digits. A non-numeric sequence counts as 0.
                    nSequence1 = Integer.parseInt( strFilename1.substring( nSeparatorIdx1 + 1 + DATE_LENGTH + 1,
                                                                           strFilename1.length() - DOT_EXTENSION.length() ) );
                } catch ( NumberFormatException e )
                {
                } // Default to zero.
                int nSequence2 = 0;
                try
                {
                    nSequence2 = Integer.parseInt( strFilename2.substring( nSeparatorIdx2 + 1 + DATE_LENGTH + 1,
                                                                           strFilename2.length() - DOT_EXTENSION.length() ) );
                } catch ( NumberFormatException e )
                {
                } // Default to zero.
                if ( nSequence1 < nSequence2 )
                {
                    nResult = -1;
                } else if ( nSequence1 == nSequence2 )
                {
                    // Equal date and sequence means the same name, which two files in one
                    // directory cannot share.
                    nResult = 0; // Should never be true...
                } else
                {
                    nResult = 1; // nSequence1 > nSequence2
                }
            }
            return nResult;
        }
    };
    /**
     * Accepts only names with this process's host and process prefix, the ".alf" suffix, and room
     * for a date, separator and two-digit sequence. Files from other processes in a shared
     * directory are therefore skipped.
     */
    private static final FilenameFilter FILENAME_FILTER = new FilenameFilter()
    {
        public boolean accept( File dir, String name )
        {
            return name.startsWith( getFilenameBase() ) && // Must match '<host>-<process>-'.
                   name.endsWith( DOT_EXTENSION ) && // Must end with '.alf'.
                   name.length() >= ( getFilenameBase().length() + // Length must be >= to lengths of base
                   DATE_LENGTH + // name, date, sequence no. length,
                   1 + // separator, and extension.
                   SEQUENCE_DIGITS + DOT_EXTENSION.length() );
        }
    };

    private static class LockImpl
    {
        private File m_fileLog;
        private FileLock m_flLogFile;
        private FileChannel m_fcLogFile;
        /**
         * Maps canonical File to the ExclusiveLock or SharedLock held in this JVM. It is consulted
         * first because a second FileChannel lock from the same JVM on an overlapping region
         * throws OverlappingFileLockException rather than returning null. Every access is
         * synchronized on the map itself.
         */
        private static final HashMap s_hmLocks = new HashMap();


        private LockImpl( File fileLog, FileLock flLogFile, FileChannel fcLogFile )
        {
            m_fileLog = fileLog;
            m_flLogFile = flLogFile;
            m_fcLogFile = fcLogFile;
        }

        /**
         * Returns null on any failure: unresolvable path, a conflicting lock in this JVM, an open
         * error, or a lock held by another process. A shared request on a file this JVM already
         * holds shared gets a new LockShare over the same channel and OS lock.
         */
        private static ILock getLock( File fileLog, boolean fShared )
        {
            //Find the canonical file
            File fileLogCanonical;
            try
            {
                // The canonical form is the map key. Different paths to one file then resolve to
                // the same entry, and release removes the same key it was stored under.
                fileLogCanonical = fileLog.getCanonicalFile();
            }
            catch ( IOException e )
            {
                return null;
            }


            // The check and the put occur under one monitor. Two threads therefore cannot both
            // pass the "not locked" test and open competing channels.
            synchronized ( s_hmLocks )
            {
                Object objLock = s_hmLocks.get( fileLogCanonical );
                if ( objLock != null )
                {

                    if ( fShared )
                    {
                        if ( objLock instanceof SharedLock )
                        {
                            return ( (SharedLock) objLock ).getLock();
                        }
                        else
                        {
                            return null; // We have an exclusive lock for it already.
                        }
                    }
                    else
                    { // A request for an exclusive lock on a file already locked....
                        return null;
                    }
                }

                FileChannel fcLock;
                try
                {
                    /*
                     * Open the file. If shared, then use the IN stream, which will open the file for READ ONLY. If not
                     * shared, use the OUT stream which will open the file for writing.
                     */
                    if ( fShared )
                    {
                        // A FileInputStream fails on a missing file, so the file is created empty
                        // first. The shared lock then still succeeds on a file deleted moments
                        // before.
                        if ( !fileLogCanonical.exists() )
                        {
                            // This is possible, if someone deletes a file right before attempting to acquire a lock.
                            fileLogCanonical.createNewFile();
                        }
                        FileInputStream fisLock = new FileInputStream( fileLogCanonical );
                        fcLock = fisLock.getChannel();
                    }
                    else
                    {
                        // FileOutputStream opens in append mode, so taking an exclusive lock
                        // leaves the existing contents intact, even when the lock then turns
                        // out to be held elsewhere.
                        FileOutputStream fosLock = new FileOutputStream( fileLogCanonical, true );
                        fcLock = fosLock.getChannel();
                    }

                } catch ( IOException ioe )
                {
                    return null;
                }
                FileLock flLogFile;
                try
                {
                    /*
                     * Lock a single byte at offset Integer.MAX_VALUE; the locked region does not need to exist in
                     * the file.
                     */
                    flLogFile = fcLock.tryLock( Integer.MAX_VALUE, 1, fShared );

                    if ( flLogFile == null )
                    {
                        // Another process has it locked already.
                        try
                        {
                            // The channel is closed when the lock is refused, so a failed attempt
                            // leaves no open descriptor.
                            fcLock.close();
                        } catch ( IOException helpful )
                        {
                        }
                        return null;
                    }

                } catch ( IOException ioe )
                {
                    return null;
                }

                //At this point: (flLogFile != null)
                ILock lock;
                if ( fShared )
                {
                    // For a shared lock, the map stores the SharedLock holder while the caller
                    // gets a LockShare. Later shared requests find the holder and add shares to
                    // it.
                    SharedLock sharedLock = new SharedLock( fileLogCanonical, flLogFile, fcLock );
                    lock = sharedLock.getLock();
                    s_hmLocks.put( fileLogCanonical, sharedLock );
                }
                else
                {
                    lock = new ExclusiveLock( fileLogCanonical, flLogFile, fcLock );

                    s_hmLocks.put( fileLogCanonical, lock );
                }
                return lock;
            }
        }


        public File getFile()
        {
            return m_fileLog;
        }

        /**
         * Idempotent: the null channel marks an already released lock, so a second call does
         * nothing. It releases the OS lock before closing the channel, then frees the map entry so
         * the file can be locked again.
         */
        public synchronized void release()
        {

            if ( m_fcLogFile != null )
            {
                /*
                 * Exceptions while releasing the lock or closing the channel are ignored, so that a dead or invalid
                 * lock state does not hold up anything else.
                 */
                try
                {
                    if ( m_flLogFile.isValid() )
                    {
                        m_flLogFile.release();
                    }
                } catch ( IOException e )
                {
                } // Ignore IOExceptions on auto-cleanup.
                try
                {
                    m_fcLogFile.close();
                } catch ( IOException e )
                {
                } // Ignore IOExceptions on auto-cleanup.

                synchronized ( s_hmLocks )
                {
                    s_hmLocks.remove( m_fileLog );
                }

                m_fcLogFile = null;
                m_flLogFile = null;
            }
        }
    }


    /**
     * Allows a lock on a Log File.  The release() method of this same class can be used to unlock it.
     */
    interface ILock
    {
        File getFile();

        void release();
    }

    /**
     * The ExclusiveLock class allows for a file to be locked such that only one holder of this lock exists at a time.
     * Any attempt to get a lock on an already locked file will receive null.
     */
    private static class ExclusiveLock extends LockImpl implements ILock
    {
        private ExclusiveLock( File fileLog, FileLock flLogFile, FileChannel fcLock )
        {
            super( fileLog, flLogFile, fcLock );
        }
    }

    /**
     * The SharedLock class holds a shared file lock within this JVM, handing out LockShare instances; only when the
     * last of them is released is the file's lock released.
     */
    private static class SharedLock extends LockImpl
    {

        /**
         * The live LockShare instances. When the set empties, the shared OS lock is released.
         */
        private Set m_setLockShares = new HashSet();


        private SharedLock( File fileLog, FileLock flLogFile, FileChannel fcLock )
        {
            super( fileLog, flLogFile, fcLock );
        }

        private ILock getLock()
        {
            return new LockShare( this );
        }

    }

    /**
     * A single share of a SharedLock.  Releasing the last share releases the underlying SharedLock.
     */
    private static class LockShare implements ILock
    {
        SharedLock m_sharedLock;

        /**
         * LockShare instances are used to allow multiple holders to share the same locked file handle.
         * @param sharedLock
         */
        private LockShare( SharedLock sharedLock )
        {
            m_sharedLock = sharedLock;
            synchronized ( m_sharedLock.m_setLockShares )
            {
                m_sharedLock.m_setLockShares.add( this );
            }

        }

        public File getFile()
        {
            return m_sharedLock.getFile();
        }


        /**
         * Removing a share twice is harmless. The map monitor is taken before this set, in the
         * same order as getLock, so new shares cannot be added while the last one is released.
         */
        public void release()
        {
            synchronized ( LockImpl.s_hmLocks )
            {
                synchronized ( m_sharedLock.m_setLockShares )
                {
                    m_sharedLock.m_setLockShares.remove( this );
                    if ( m_sharedLock.m_setLockShares.isEmpty() )
                    {
                        m_sharedLock.release();
                    }

                }
            }
        }
    }


    /**
     * AvidLogFile is not intended to be instantiated directly.
     */
    private AvidLogFile()
    {

        super();
    }


    /**
     * Creates the physical log filename in the required format.
     * @param date The <tt>java.util.Date</tt> used to generate the date portion of the filename.
     * @param nSequenceNumber
     *           The File sequence number to append to the file (used to handle multiple files during one day).
     * @return A String representing the full name of the log file.
     */
    static String createFilename( Date date, int nSequenceNumber )
    {
        // Builds "<host>-<process>-<yyyyMMdd.HHmmss>.<seq>.alf" with the date in GMT. For example,
        // sequence 3 gives ".03.alf" and sequence 123 gives ".123.alf". A negative number produces
        // a '-' in the sequence and breaks the lastIndexOf('-') parsing elsewhere.
        StringBuffer sbFilename = new StringBuffer( getFilenameBase() );
        sbFilename.append( getDateFormat().format( date ) ); // "yyyyMMdd.HHmmss"

        sbFilename.append( '.' );
        String strSequence = Integer.toString( nSequenceNumber );
        if ( strSequence.length() < SEQUENCE_DIGITS )
        {
            for ( int nPadCount = 0; nPadCount < ( SEQUENCE_DIGITS - strSequence.length() ); nPadCount++ )
            {
                sbFilename.append( '0' ); // Pad w/ zeros.
            }
        }
        sbFilename.append( strSequence ); // Push the sequence number onto the end.

        sbFilename.append( DOT_EXTENSION );
        return sbFilename.toString();
    }


    private static String getFilenameDateString( String strFilename )
    {
        int nSeparatorIdx = strFilename.lastIndexOf( '-' );
        assert ( nSeparatorIdx < ( strFilename.length() - DOT_EXTENSION.length() - SEQUENCE_DIGITS -
                                   1 - DATE_LENGTH ) ) : strFilename + " does not appear to be a valid log filename";
        return strFilename.substring( nSeparatorIdx + 1, nSeparatorIdx + 1 + DATE_LENGTH );
    }


    /**
     * Converts a log filename into its associated <tt>java.util.Date</tt> representation.
     * <p>
     * This method relies on a log file being named in {@link #createFilename( Date, int )
     * AvidLogFile's filename format}.
     * </p>
     * @param strFilename
     *           The String representation of the physical log filename.
     * @return The <tt>java.util.Date</tt> recorded in the filename, or <tt>null</tt> if it could not be parsed.
     */
    static Date getFilenameDate( String strFilename )
    {
        try
        {
            return getDateFormat().parse( getFilenameDateString( strFilename ) );
        } catch ( ParseException e )
        {
            return null;
        }
    }


    /**
     * A new SimpleDateFormat is made per call because that class is not thread-safe. The GMT zone
     * keeps names independent of the local zone and daylight saving.
     */
    private static DateFormat getDateFormat()
    { // Compute each time for multi-thread objects.
        DateFormat format = new SimpleDateFormat( "yyyyMMdd.HHmmss" ); // @NON-NLS@
        format.setTimeZone( TimeZone.getTimeZone( "GMT" ) ); // @NON-NLS@
        return format;
    }


    /**
     * List the names of all log files in a particular directory.
     * @param fileDir The directory in which to search for logging files (may not be <tt>null</tt>).
     * @return An array of log file names.
     * @exception IllegalArgumentException <tt>fileDir</tt> is <tt>null</tt> or <tt>! fileDir.isDirectory()</tt>
     */
    static String[] list( File fileDir )
    {
        if ( fileDir == null )
        {
            throw new IllegalArgumentException( "fileDir cannot be null" );
        }
        if ( !fileDir.isDirectory() )
        {
            throw new IllegalArgumentException( "fileDir must be a directory: " + fileDir );
        }
        // May return null if the directory cannot be read, as File.list does.
        return fileDir.list( FILENAME_FILTER );
    }

    /**
     * List all log files in a particular directory.
     * @param fileDir The directory in which to search for logging files (may not be <tt>null</tt>).
     * @return An array of log files.
     * @exception IllegalArgumentException <tt>fileDir</tt> is <tt>null</tt> or <tt>! fileDir.isDirectory()</tt>
     */
    static File[] listFiles( File fileDir )
    {
        if ( fileDir == null )
        {
            throw new IllegalArgumentException( "fileDir cannot be null" );
        }
        if ( !fileDir.isDirectory() )
        {
            throw new IllegalArgumentException( "fileDir must be a directory: " + fileDir );
        }
        return fileDir.listFiles( FILENAME_FILTER );
    }

    /**
     * Gets an exclusive lock on the given log file.
     * @param fileLog
     * @return ILock object to be used to unlock the file later, or <tt>null</tt> if the lock could not be obtained.
     */
    static ILock getExclusiveLock( File fileLog )
    {
        return LockImpl.getLock( fileLog, false );
    }

    /**
     * Gets a shared lock on the given log file.
     * @param fileLog
     * @return ILock object to be used to unlock the file later, or <tt>null</tt> if the lock could not be obtained.
     */
    static ILock getSharedLock( File fileLog )
    {
        return LockImpl.getLock( fileLog, true );
    }

    /**
     * Lazily cached without synchronization. Concurrent first calls may each compute the value,
     * but both produce the same string.
     */
    private static String getFilenameBase()
    {
        if ( FILENAME_BASE != null )
        {
            return FILENAME_BASE;
        }
        String hostName = ProcessUtil.getHostName();
        String processName = ProcessUtil.getProcessName();
        FILENAME_BASE = hostName + '-' + processName + '-'; // @NON-NLS@

        return FILENAME_BASE;
    }

}
