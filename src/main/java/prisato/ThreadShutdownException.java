package prisato;

import flux.EngineException;

/**
 * This is a subclass of EngineException.
 */
public class ThreadShutdownException extends EngineException {

	/**
	 * Constructs a ThreadShutdownException with a detail message.
	 *
	 * @param message The detail message of this exception.
	 */
	public ThreadShutdownException(String message) {
		super(message);
	}


	/**
	 * Constructs a new ThreadShutdownException with the Throwable cause.
	 *
	 * @param exception The <code>Throwable</code> cause (which is saved for later retrieval
	 * by the <code>getCause()</code> method).
	 */
	public ThreadShutdownException (Throwable exception) {
		super(exception);
	}


	/**
	 * Constructs a new ThreadShutdownException with a detail message and
	 * the Throwable cause.
	 *
	 * @param message   The detail message of this exception.
	 * @param exception The <code>Throwable</code> cause (which is saved for later retrieval
	 * by the <code>getCause()</code> method).
	 */
	public ThreadShutdownException (String message, Throwable exception) {
		super(message, exception);
	}
}
