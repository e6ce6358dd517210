/*
 * Checked exception that pairs a message with the underlying cause of a failed connection attempt.
 */
package com.dratetro.workgroup.remoting.command.client;

public class ConnectionException extends Exception
{
	private static final long serialVersionUID = 256L;

    public ConnectionException(String string, Throwable t)
    {
        super(string, t);
    }
}
