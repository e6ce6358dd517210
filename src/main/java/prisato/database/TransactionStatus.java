package prisato.database;

/**
 * Type-safe constants compared by identity; the private constructor keeps the set fixed at these
 * seven values.
 */
public class TransactionStatus {

	/**
	 * No transaction is associated with the target object.
	 */
	public static final TransactionStatus NO_TRANSACTION = new TransactionStatus("NO_TRANSACTION");
	
	/**
	 * A transaction is associated with the target object and it is active.
	 */
	public static final TransactionStatus ACTIVE = new TransactionStatus("ACTIVE");
	
	/**
	 * A transaction is associated with the target object and it has been
	 * committed.
	 */
	public static final TransactionStatus COMMITED = new TransactionStatus("COMMITTED");
	
	/**
	 * A transaction is associated with the target object and it has been
	 * rolled back.
	 */
	public static final TransactionStatus ROLLEDBACK = new TransactionStatus("ROLLEDBACK");

	/**
	 * A transaction is associated with the target object and it is in the
	 * process of committing.
	 */
	public static final TransactionStatus COMMITTING = new TransactionStatus("COMMITTING");
	
	/**
	 * A transaction is associated with the target object and it is in the
	 * process of rolling back.
	 */
	public static final TransactionStatus ROLLING_BACK = new TransactionStatus("ROLLING_BACK");
	
	/**
	 * A transaction is associated with the target object and it has been
	 * marked for rollback, perhaps as a result of a setRollbackOnly method
	 * having been called.
	 */
	public static final TransactionStatus MARKED_ROLLBACK = new TransactionStatus("MARKED_ROLLBACK");

	private final String myName;

	/**
	 * The name is for display and logging; status checks compare references, not this string.
	 */
	public String toString() { return myName; }

	private TransactionStatus(String name) {
		myName = name;
	}
}
