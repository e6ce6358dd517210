package com.dratetro.workgroup.remoting;

import java.rmi.Remote;

import net.jini.lookup.JoinManager;

/**
 * A service that registers itself with the Jini lookup services of its groups.
 * 
 * @see AbstractServiceImpl
 * @see ServiceRegistrantImpl
 */
public interface IServiceRegistrant
{
	/**
	 * Thrown when a service cannot be registered.
	 */
	public static class RegistrationException extends Exception
	{
		/**
		 * Fixed so that serialized exceptions stay compatible.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * @param message the reason.
		 */
		public RegistrationException(String message)
			{
			// Carries a message only. Use the two-argument form when a lower failure should travel
			// with it.
			super(message);
			}

		/**
		 * @param message the reason.
		 * @param cause the underlying failure.
		 */
		public RegistrationException(String message, Throwable cause)
			{
			// Keeps the lower failure as the cause, so a caller of register can see why
			// registration failed.
			super(message, cause);
			}
	}

	/**
	 * Returns the Jini configuration instance.
	 * 
	 * @return the Jini service configuration used by this instance.
	 */
	public ServiceConfiguration getServiceConfiguration();

	/**
	 * Returns the Remote proxy object used to represent the service.
	 *
	 * @return the Remote proxy, or <code>null</code> if the service is not registered.
	 */
	public Remote getRemoteProxy();

	/**
	 * Returns the outer-proxy object used to represent the service (if one is installed).
	 *
	 * @return the outer-proxy, or <code>null</code> if the service is not registered.
	 */
	public Object getOuterProxy();

	/**
	 * Returns the Jini join manager.
	 *
	 * @return the Jini join manager, or <code>null</code> if the service is not registered.
	 */
	public JoinManager getJoinManager();

	/**
	 * Registers the service.
	 *
	 * @throws RegistrationException if an error occurs.
	 */
	public void register() throws RegistrationException;

	/**
	 * Unregisters the service.
	 */
	public void unregister();
}
