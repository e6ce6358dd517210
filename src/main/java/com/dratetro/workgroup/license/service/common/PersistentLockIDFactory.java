/*
 * Derives a lock ID from a UUID kept in a file and mixes in the node ID's hash code. createLock
 * picks a directory pair: shared locations when fShareID is true, per-instance directories
 * otherwise. It reads the UUID from the legacy file if that file exists, or else from the newer
 * file. If no UUID was read, it generates one and writes it to the newer location. Repeated calls
 * with the same name therefore reuse one stored UUID while its file exists, and node IDs with
 * different hash codes turn it into different LockID strings.
 */
package com.dratetro.workgroup.license.service.common;

import com.dratetro.workgroup.remoting.JiniConfigUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.id.Uuid;
import net.jini.id.UuidFactory;

public class PersistentLockIDFactory
{
	private static final Logger s_logger =
		            Logger.getLogger(PersistentLockIDFactory.class.getPackage().getName());
	
	public static final String LOCK_DIR = "license";
	public static final String FILE_EXTENSION = ".lockID";
	
	private PersistentLockIDFactory() {}
	
	public static final LockID createLock( INodeID nodeID, String strName, 
														boolean fShareID )
										throws IOException
	{
		File legacyLockDir = null;
		File lockDir = null;
		
		if ( fShareID )
		{
			legacyLockDir = JiniConfigUtility.getStateFile( LOCK_DIR );
			lockDir = JiniConfigUtility.getAppDataFile( LOCK_DIR );
		}
		else
		{
			legacyLockDir = new File( JiniConfigUtility.getInstanceStateDir(), LOCK_DIR );
			lockDir = new File( JiniConfigUtility.getInstanceAppDataDir(), LOCK_DIR );
		}
		
		// if this file exists, it will take precedence over the new location
		File legacyFileLock = new File( legacyLockDir, strName + FILE_EXTENSION );
		
		File fileLock = new File( lockDir, strName + FILE_EXTENSION );
		Uuid uuidValue = null;
		try
		{
			// The legacy file wins even when both files exist. A read failure in either branch
			// lands in the catch below, which writes a fresh UUID to the newer location only and
			// leaves the legacy file untouched.
			if ( legacyFileLock.exists() )
			{
				s_logger.log( Level.FINER, 
						    "Reading lock ID from legacy location {0}", legacyFileLock );
				
				uuidValue = readLockFile( legacyFileLock );
			}
			else if ( fileLock.exists() )
			{
				s_logger.log( Level.FINER, "Reading lock ID from {0}", fileLock );
				
				uuidValue = readLockFile( fileLock );
			}
		}
		catch ( IOException e )
		{
			s_logger.log( Level.WARNING, 
				 			  "Unexpected failure reading lock file, trying to write to " + fileLock, 
				 			  e );
			
			uuidValue = generateLockFile( fileLock );
		}
		
		// Reached when neither file exists, so the first call for a name creates its file in the
		// newer location.
		if ( null == uuidValue )
		{
			s_logger.log( Level.FINER, "Saving lock ID to {0}", fileLock );
			
			uuidValue = generateLockFile( fileLock );
		}
		
		// The int hash code is widened to long and moved between the two halves, with wrap-around
		// on overflow. For example, a hash code of 5 subtracts 5 from the most significant bits
		// and adds 5 to the least significant bits of the stored UUID.
		int nMutator = nodeID.hashCode();
		
		return( new LockID(
				UuidFactory.create( 
						uuidValue.getMostSignificantBits() - nMutator, 
						uuidValue.getLeastSignificantBits() + nMutator ).toString() ) );
	}
	
	/**
	 * Creates missing parent directories without checking the result of mkdirs, then overwrites
	 * any existing file with a newly generated UUID. Write failures propagate to the caller.
	 * Failures while closing either stream are ignored.
	 */
	private static Uuid generateLockFile( File lockFile )
	           throws FileNotFoundException, IOException
	{
		File lockDir = lockFile.getParentFile();
		if ( !lockDir.exists() )
			lockDir.mkdirs();
	
		Uuid uuidValue = UuidFactory.generate();
		
		FileOutputStream fos = new FileOutputStream( lockFile );
		try
		{
			OutputStream os = new BufferedOutputStream( fos );
			try
			{
					uuidValue.write( os );
					os.flush();
			}
			finally
			{
				try {os.close();} catch(IOException e) {}
			}		 	 
		}
		finally
		{
			try {fos.close();} catch(IOException e) {}
		}		
		
		return( uuidValue );
	 }
	 
	 /**
	  * Reads a single UUID from the start of the file with UuidFactory.read. Open and read
	  * failures propagate as IOException, and createLock then regenerates the UUID.
	  */
	 private static Uuid readLockFile( File lockFile ) 
						throws FileNotFoundException, IOException
	 {
		 Uuid uuidValue = null;
		 		 
		 FileInputStream fis = new FileInputStream( lockFile );
		 try
		 {
			 	InputStream is = new BufferedInputStream( fis );
			 	try
			 	{
			 			uuidValue = UuidFactory.read( is );	
			 	 }
			 	 finally
			 	 {
					 try {is.close();} catch(IOException e) {}
			 	 }
		 }
		 finally
		 {
			 try {fis.close();} catch(IOException e) {}
		 }

		 return( uuidValue );
   }			
	
}
