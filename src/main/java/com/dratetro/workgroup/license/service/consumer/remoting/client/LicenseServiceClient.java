package com.dratetro.workgroup.license.service.consumer.remoting.client;

import com.dratetro.workgroup.license.service.consumer.IAsyncLicenseService;
import com.dratetro.workgroup.remoting.command.client.RemoteClient;

import java.util.logging.Level;
import java.util.logging.Logger;

import net.jini.core.lookup.ServiceTemplate;

/**
 * Process-wide client of the license service: finds an {@link IAsyncLicenseService} through the
 * lookup services of the process and sends license commands to it. It is available once a
 * license service has been discovered.
 */
public class LicenseServiceClient extends RemoteClient
{
	private static final Logger s_logger =
				Logger.getLogger( LicenseServiceClient.class.getPackage().getName() );

	private static LicenseServiceClient s_instance = null;

	/**
	 * Returns the client, created and connected on first use. A client that could not connect
	 * stays unavailable.
	 * 
	 * @return the license service client.
	 */
	public static synchronized LicenseServiceClient getInstance()
	{
		if ( null == s_instance )
		{
			// Created once under the class lock, so concurrent first calls share one instance.
			s_instance = new LicenseServiceClient();
			try
			{
				s_instance.connect();
			}
			catch ( Exception e )
			{
				// A failed connect is only logged; the same instance is kept and returned,
				// unconnected, on later calls.
				s_logger.log( Level.SEVERE, "License service client could not connect.  Details: " + e, e );
			}
		}
		return s_instance;
	}

	private LicenseServiceClient()
	{
		// Null service ID and null attributes match any service implementing IAsyncLicenseService.
		super( new ServiceTemplate( null, new Class[] { IAsyncLicenseService.class }, null ) );
	}
}
