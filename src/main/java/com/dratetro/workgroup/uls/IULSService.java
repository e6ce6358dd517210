package com.dratetro.workgroup.uls;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.security.auth.Subject;

/**
 * The interface that defines the ULS service.
 *
 */
public interface IULSService extends Remote {
	/**
	 * Gets the ULS host name
	 * @return String The ULS Host Name
	 * @throws RemoteException
	 */
	String getULSHostName() throws RemoteException;

	/**
	 * Attempts to log on a user, and returns the Subject if successful.  Otherwise, returns null.
	 * @param username String  The user name
	 * @param password String  The Password
	 * @return Subject Returns the subject object if the user could be logged in.  Otherwise, returns null.
	 * @throws RemoteException
	 */
	Subject logonUser(String username, String password) throws RemoteException;
}
