/*
 * Checked exception for the time synchronization service, offering the four usual constructors:
 * none, message, cause, or message with cause.
 */
package com.dratetro.workgroup.timesync.common;

/**
 * A checked exception to be thrown by the {@link IAvidTimeSynchronizationService}
 *
 */
public class AvidTimeSynchronizationServiceException extends Exception {
	public AvidTimeSynchronizationServiceException() {
		super();
	}

	public AvidTimeSynchronizationServiceException(String message) {
		super(message);
	}

	/**
	 * Per Throwable, a cause-only exception takes the cause's toString as its message, or null if
	 * the cause is null.
	 */
	public AvidTimeSynchronizationServiceException(Throwable theCause) {
		super(theCause);
	}

	public AvidTimeSynchronizationServiceException(String message, Throwable theCause) {
		super(message, theCause);
	}
}
