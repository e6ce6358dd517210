/*
 * Starts license requests asynchronously against the license service and reports result tokens to
 * a listener. All four overloads end in the list-based form. That form first checks the client and
 * whether begin returned a call; if either fails, it marks the tokens with a status, calls the
 * listener back and then throws. Otherwise it attaches an AsyncListener to the call. When the call
 * returns, each token in the result list goes to the listener on its own new thread. There,
 * CallbackThread hands granted countable tokens to the renewal manager before notifying the
 * listener. One shared instance is exposed through getInstance.
 */
package com.dratetro.workgroup.license.service.consumer;

import com.dratetro.workgroup.framework.concurrent.AsyncException;
import com.dratetro.workgroup.framework.concurrent.IAsyncCall;
import com.dratetro.workgroup.framework.concurrent.IAsyncListener;
import com.dratetro.workgroup.license.service.common.ILicenseToken;
import com.dratetro.workgroup.license.service.common.LicenseStatus;
import com.dratetro.workgroup.license.service.common.LicenseToken;
import com.dratetro.workgroup.license.service.consumer.remoting.client.LicenseServiceClient;
import com.dratetro.workgroup.license.service.consumer.remoting.command.LicenseRequestCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseAsyncCaller
{

	private static final LicenseAsyncCaller s_instance = new LicenseAsyncCaller();
	/**
	 * The logger takes its name from LicenseRequestManager's package, which is this same consumer
	 * package.
	 */
	private static final Logger s_logger = 
				Logger.getLogger( LicenseRequestManager.class.getPackage().getName() );

	public static LicenseAsyncCaller getInstance()
	{
		return s_instance;
	}
	
	/**
	 * Ask for a license and be notified asynchronously when it's available
	 * @param token
	 *          License specification
	 * @param listener
	 *          Object to be called back with the result
	 */
	public void initiateAsyncCall( LicenseToken token, ILicenseRequestListener listener )
								throws LicenseRequestException
	{
		initiateAsyncCall( token, listener, null );
	}

	/**
	 * Ask for a license and be notified asynchronously when it's available
	 * @param tokenList
	 *          List of license specifications
	 * @param listener
	 *          Object to be called back with the result
	 */
	public void initiateAsyncCall( List<LicenseToken> tokenList, ILicenseRequestListener listener )
								throws LicenseRequestException
	{
		initiateAsyncCall( tokenList, listener, null );
	}

	/**
	 * Ask for a license and be notified asynchronously when it's available. If app listener is provided,
	 * and renewal manager set, renewal process is delegated to renewal thread.
	 * @param token
	 *          License specification
	 * @param listener
	 *          Object to be called back with the result
	 */
	public void initiateAsyncCall( LicenseToken token, ILicenseRequestListener listener,
			LicenseRenewalManager renewalManager )
								throws LicenseRequestException
	{
		List<LicenseToken> tokenList = new ArrayList<LicenseToken>();
		tokenList.add( token );
		initiateAsyncCall( tokenList, listener, renewalManager );
	}

	/**
	 * Ask for a license and be notified asynchronously when it's available
	 * @param tokenList
	 *          List of license specifications
	 * @param listener
	 *          Object to be called back with the result
	 */
	public void initiateAsyncCall( List<LicenseToken> tokenList, ILicenseRequestListener listener,
			LicenseRenewalManager renewalManager )
								throws LicenseRequestException
	{
		// When the client reports it is unavailable and a listener is given, each token is marked
		// NOT_REACHABLE and passed to the listener. The exception is then thrown anyway, so the
		// caller gets both callbacks and an exception. An error in one callback is logged and does
		// not stop the remaining tokens.
		if ( false == LicenseServiceClient.getInstance().isAvailable() )
		{
			if ( null != listener )
			{
				for ( LicenseToken licenseToken : tokenList )
				{
					try
					{
						licenseToken.setStatus( LicenseStatus.NOT_REACHABLE );
						listener.callback( licenseToken );
					}
					catch ( Throwable th )
					{
					   s_logger.log( Level.INFO, "Error in LicenseRequestListener callback.  Details: " + th, th );
					}
				}
			}
			throw new LicenseRequestException( "LicenseService not available" );
		}
		else
		{
			LicenseRequestCommand command = new LicenseRequestCommand( tokenList );
			IAsyncCall asyncCall =
					LicenseServiceClient.getInstance().begin( command );
			// A null call from begin is treated as the service having gone away after the
			// availability check, so the tokens are marked NOT_AVAILABLE.
			if ( null == asyncCall )
			{
				for ( LicenseToken licenseToken : tokenList )
				{
					try
					{
						licenseToken.setStatus( LicenseStatus.NOT_AVAILABLE );
						listener.callback( licenseToken );
					}
					catch ( Throwable th )
					{
					   s_logger.log( Level.INFO, "Error in LicenseRequestListener callback.  Details: " + th, th );
					}
				}

				throw new LicenseRequestException( "LicenseService became unavailable" );
			}
			try
			{
				// tokenList must not be empty, because its first token is kept for the failure
				// path. On success, the tokens in the returned list are reported instead of the
				// ones sent.
				asyncCall.setListener( new AsyncListener( tokenList.get( 0 ), listener, renewalManager ) );
			}
			catch ( AsyncException e )
			{
				s_logger.log( Level.SEVERE,
					 "License asynchronous call setListener failed.",
					 e );
				throw new LicenseRequestException( "IAsyncCall.setListener() failed." );
			}
		}
	}

	/**
	 * Bridges completion of the IAsyncCall to the request listener. It keeps only the first
	 * requested token, for use when the call throws.
	 */
	private static class AsyncListener implements IAsyncListener
	{
		private LicenseToken m_token;
		private ILicenseRequestListener m_listener;
		private LicenseRenewalManager m_renewalManager;
		
		AsyncListener( LicenseToken token, ILicenseRequestListener listener, LicenseRenewalManager renewalManager )
		{
			m_token = token;
			m_listener = listener;
			m_renewalManager = renewalManager;
		}

		public void returned( IAsyncCall call )
		{
			try
			{
				Object returnObject = call.getResult();
				// A result that is not a List, and list entries that are not ILicenseToken, are
				// skipped silently. If getResult fails, the failure is only logged and the
				// listener receives no callback.
				if ( returnObject instanceof List )
				{
					List list = (List)returnObject;
					Iterator i = list.iterator();
					while( i.hasNext() )
					{
						Object listObject = i.next();
						if ( listObject instanceof ILicenseToken )
						{
							ILicenseToken token = (ILicenseToken)listObject;

							// Each token gets its own thread, so listener code runs off the
							// completion thread and one token's callback cannot hold up the
							// others.
							CallbackThread callbackThread = new CallbackThread( token, m_listener, m_renewalManager );
							new Thread( callbackThread ).start();
						}
					}
				}
			}
			catch ( AsyncException e )
			{
				s_logger.log( Level.SEVERE,
					 			  "License asynchronous call getResult failed.", 
					 			  e );
			}
		}

		public void threw( IAsyncCall call )
		{
			try
			{
				s_logger.log( Level.SEVERE,
									"License asynchronous call exception.", 
									call.getException() );
			}
			catch ( AsyncException e )
			{
				s_logger.log( Level.SEVERE,
					 			  "License asynchronous call exception, could not get exception.", 
					 			  e );
			}
			
			// Only the first requested token is reported, marked not granted with EXCEPTION
			// status, even when several tokens were sent.
			m_token.setGranted( false );
			m_token.setStatus( LicenseStatus.EXCEPTION );
			CallbackThread callbackThread = new CallbackThread( m_token, m_listener, m_renewalManager );
			new Thread( callbackThread ).start();
		}
	}

	private static class CallbackThread implements Runnable
	{
		private ILicenseRequestListener m_listener;
		private ILicenseToken m_token;
		private LicenseRenewalManager m_renewalManager;
		
		CallbackThread( ILicenseToken token, ILicenseRequestListener listener, LicenseRenewalManager renewalManager )
		{
			m_token = token;
			m_listener = listener;
			m_renewalManager = renewalManager;
		}

		public void run()
		{
			if ( null != m_listener )
			{
				// A copy is taken before renew, because renew rewrites the original token's
				// expiration to an absolute time and marks it guaranteed; the listener sees the
				// token as the service returned it. Only countable tokens are queued for renewal.
				// The cast assumes granted tokens are LicenseToken instances.
				if ( null != m_renewalManager && m_token.isGranted() )
				{
					LicenseToken token = new LicenseToken( (LicenseToken) m_token );
					if ( m_token.isCountable() )
						m_renewalManager.renew( m_token );
					m_listener.callback( token );
				}
				else
				{
					m_listener.callback( m_token );
				}
			}
		}
	}
}
