/*
 * Keeps granted licenses alive by re-requesting them in the background, and sends them for
 * deletion when the JVM shuts down. renew converts a token's expiration into an absolute due time
 * and queues the token in a list ordered by that time. A single daemon thread checks the list once
 * a minute, removes all due tokens from the front and sends them together through
 * LicenseAsyncCaller. The results return through CallbackListener, which queues them again. The
 * threads, hook and queue are static, so all instances share them. Renewal results reach the
 * listener of whichever instance started the thread.
 */
package com.dratetro.workgroup.license.service.consumer;

import com.dratetro.workgroup.license.service.common.ILicenseParams;
import com.dratetro.workgroup.license.service.common.ILicenseToken;
import com.dratetro.workgroup.license.service.common.LicenseToken;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseRenewalManager 
{
	private static Thread s_shutdownThread;
	private static Thread s_renewalThread;
	private static RenewalThreadClass s_renewalThreadObject;
	
	private static final Logger s_logger = 
		Logger.getLogger( LicenseRequestManager.class.getPackage().getName() );
	/**
	 * Only the listener of the instance whose startUpThreads created the renewal thread receives
	 * renewal results, because CallbackListener is bound to that instance.
	 */
	private ILicenseRequestListener m_callbackListener = null;

	public LicenseRenewalManager()
	{
		m_callbackListener = null;
	}
	
	public LicenseRenewalManager( ILicenseRequestListener listener )
	{
		m_callbackListener = listener;
	}
	
	/**
	 * On entry the token's expiration is a duration. For example, 600000 at time T becomes
	 * T+600000, making the token due about ten minutes later, checked at one-minute granularity.
	 * startUpThreads runs first so that s_renewalThreadObject exists. The token must be a
	 * LicenseToken.
	 */
	public void renew( ILicenseToken iToken )
	{
		s_logger.info("License renewal manager token renewal.");
		startUpThreads();
		
    	LicenseToken token = (LicenseToken)iToken;
    	token.setExpiration( System.currentTimeMillis() + token.getExpiration() );
    	token.setGuaranteed( true );
    	s_renewalThreadObject.renew( s_renewalThread, token );
	}

	/**
	 * The null checks create the shutdown hook and the renewal thread once, and later calls reuse
	 * them. The thread is a daemon, so it does not keep the JVM running, and it runs at minimum
	 * priority.
	 */
	private synchronized void startUpThreads()
	{
		if (s_shutdownThread == null)
		{
			s_shutdownThread = new ShutdownThread();
			Runtime.getRuntime().addShutdownHook( s_shutdownThread );
		}

		if (s_renewalThread == null)
		{
			s_renewalThreadObject = new RenewalThreadClass();
			s_renewalThread = new Thread( s_renewalThreadObject );
			s_renewalThread.setDaemon( true );
			s_renewalThread.setName( "Token Renewal" );
			s_renewalThread.setPriority( Thread.MIN_PRIORITY );
			s_renewalThread.start();
		}
	}
	
	/**
	 * Does nothing when the renewal thread was never started. Otherwise it removes the queued
	 * token with equal license params.
	 */
	public void release( ILicenseToken token )
	{
		s_logger.info("License renewal manager token release.");
		
		if ( null != s_renewalThreadObject )
			s_renewalThreadObject.release( (LicenseToken) token );
	}
	
	/**
	 * Registered as a JVM shutdown hook. It sends every still-queued token as a delete request,
	 * and any failure is only logged.
	 */
	static class ShutdownThread extends Thread
  {
  	@Override
  	public void run()
  	{
  		s_logger.info("License renewal manager shutdown hook.");
  		
  		try
  		{
	  		if ( null != s_renewalThreadObject )
	  			s_renewalThreadObject.releaseAll();
	  		}
	  		catch ( Throwable th )
	  		{
	  			s_logger.info("License renewal manager may not have released all licenses during shutdown.");
  		}
  	}
  }
	
 /**
  * Requeues every token returned by a renewal request, whether granted or not, then forwards it to
  * the application listener and swallows any error it throws.
  */
 private class CallbackListener implements ILicenseRequestListener
 {
 	public void callback( ILicenseToken licenseToken )
 	{   
 		s_renewalThreadObject.renew( s_renewalThread, (LicenseToken)licenseToken );
 		if ( null != m_callbackListener )
 		{
 			try 
 			{
 				m_callbackListener.callback( licenseToken );
 			} catch ( Throwable th ) { }
 		}
 	}
 }
	
	private class RenewalThreadClass implements Runnable
	{		
		private static final int SECOND = 1000;
		private static final int MINUTE = 1 * 60 * SECOND;

		/**
		 * Queue sorted by absolute expiration, earliest first, holding at most one token per
		 * license params. Every access synchronizes on this list.
		 */
		private final LinkedList<LicenseToken> m_tokenList;
		
		public RenewalThreadClass()
		{
			m_tokenList = new LinkedList<LicenseToken>();
		}
		
		public void run()
		{
			//
			// The listener should:
			//   o register the token and interval
			//   o renew the token
			//
			ILicenseRequestListener listener = new CallbackListener();
    
			while ( true )
			{
				try
				{
					boolean renew = false;
				
					long currentTime = System.currentTimeMillis();
					long suggestedRenewalTime = currentTime;
					
					//
					// Get the list of tokens which are ready for renewal
					//
					List<LicenseToken> tokenRenewalList = null;
					synchronized ( m_tokenList )
					{
						tokenRenewalList = new ArrayList<LicenseToken>();
						
						// Because the list is sorted, the scan stops at the first token not yet
						// due. For example, with due times 100, 200 and 500 at current time 300,
						// the first two are taken. Due tokens are removed before the request is
						// sent, so the failure path must put them back.
						while ( m_tokenList.size() > 0 )
						{
							LicenseToken nextToken = m_tokenList.getFirst();
							suggestedRenewalTime = nextToken.getExpiration();
							if ( currentTime < suggestedRenewalTime )
								break; // Out of this while loop, into code below.
							
							// This token is scheduled for renewal
							renew = true;
							m_tokenList.removeFirst();
							tokenRenewalList.add( nextToken );
						}
					}
					
					//
					// Renew the one or more tokens that are ready
					//
					if ( renew )
					{
						try
						{
							// All due tokens go out in one request with CallbackListener and no
							// renewal manager. CallbackThread therefore passes the results
							// straight to CallbackListener, which queues them itself.
							LicenseAsyncCaller.getInstance().initiateAsyncCall( tokenRenewalList, listener ); 
						}
						catch (LicenseRequestException e)
						{
							s_logger.log( Level.WARNING, "License renewal failed", e );
				            // Put the token back in the list so we'll try to renew again later
							synchronized ( m_tokenList )
							{
								// Tokens go back in with their old, already past due times, so
								// they sit at the front and are retried on the next pass.
								for ( LicenseToken token : tokenRenewalList )
								{
									addToList( token );
								}
							}
						}
					}
					
					//
					// Wait before looking for the next tokens to be renewed
					//
					Thread.sleep( MINUTE );
				}
				catch ( InterruptedException e )
				{
					// The interruption may occur while a renewal is being processed, but is probably ok
					// to break out here
					s_logger.log( Level.INFO, "Halting renewal thread on interruption", e );
					// Interruption ends the thread for good. Any other Throwable is logged and the
					// loop continues.
					break;
				}
  		    catch (Throwable t) 
  		    {
  		    	  s_logger.log( Level.WARNING, "Unexpected error during renewal", t );
  		    }
  	   }
  	}
   
   /**
    * addToList requires the list lock, so the token is queued while holding it.
    */
   void renew( final Thread thread, final LicenseToken token )
   {
		synchronized ( m_tokenList )
		{
			addToList( token );
		}   	   
   }
   
   /**
    * Matches on license params equality only, so a newly built token with the same params works.
    * At most one entry can match, since addToList rejects duplicates.
    */
   void release( final LicenseToken token )
   {
  		synchronized ( m_tokenList )
  		{
  			LicenseToken matchingToken = null;
  			
  			for ( LicenseToken listToken : m_tokenList )
  			{
  				if ( token.getLicenseParams().equals( listToken.getLicenseParams() ) )
  				{
  					matchingToken = listToken;
  					break;
  				}
  			}
  			
  			if ( null != matchingToken )
  				m_tokenList.remove( matchingToken );
  		}
   }
   
   /**
    * Marks every queued token for deletion and sends them all in one call with no listener. The
    * list lock is held throughout, so renew and release wait until the call is started. The tokens
    * stay in the list.
    */
   void releaseAll()
   {
  		synchronized ( m_tokenList )
  		{
  		   for ( LicenseToken token : m_tokenList )
  		   {
  			   token.setDelete( true );
  		   }
  		   try
  		   {
  			   LicenseAsyncCaller.getInstance().initiateAsyncCall( m_tokenList, null ); 
  		   }
  		   catch ( LicenseRequestException e )
  		   {
  			   s_logger.log( Level.SEVERE, "License release all failed", e );
  			   Thread.yield();
  		   }
  		}         
   }
   
   /**
    * Inserts before the first token with a later expiration, or appends when none is later, so
    * equal expirations go after existing entries. For example, due times 100 and 300 plus a new
    * 200 give addIndex 1, producing 100, 200, 300. A token whose params equal a queued one is
    * dropped, and the existing entry keeps its due time.
    */
   private void addToList( LicenseToken newToken )
   {
  	   // IF you call this method, you hold a lock on m_tokenList.
  	   assert Thread.holdsLock( m_tokenList );
  	   
  	   if ( 0 == m_tokenList.size() )
  	   {
  		   m_tokenList.add( newToken );
  		   return;
  	   }
  	   
  	   boolean matches = false;
  	   int addIndex = m_tokenList.size();
  	   ILicenseParams newParams = newToken.getLicenseParams();
  	   int index = 0;
  	   for ( LicenseToken oldToken : m_tokenList )
  	   {
  		   if ( newParams.equals( oldToken.getLicenseParams() ) )
  		   {
  			   //
  			   // No need to add this token, it's already in the list
  			   //
  			   matches = true;
  			   break;
  		   }
  		   
  		   //
  		   // Find an index into the list so as to maintain the prospective nature of the list
  		   //
  		   if ( ( newToken.getExpiration() < oldToken.getExpiration() ) && ( index < addIndex ) )
  			   addIndex = index;
  		   index++;
  	   }
  		
  	   if ( !matches )
  		   m_tokenList.add( addIndex, newToken );
   }
	}
}
