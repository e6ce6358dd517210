package com.dratetro.workgroup.remoting.command.client;

/**
 * Thrown when a client cannot set up what it needs to find or talk to its service, such as
 * the service discovery manager or a notification consumer.
 */
public class InitializationException extends Exception
{
	/**
	 * Fixed UID so that serialized forms stay compatible.
	 */
	private static final long serialVersionUID = 256L;

    /**
     * Keeps the underlying failure as the cause, so clients can report why setup failed.
     */
    public InitializationException(String string, Throwable t)
    {
        super(string, t);
    }
}
