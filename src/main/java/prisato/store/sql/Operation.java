package prisato.store.sql;

/**
 * Enumerator for the changes made to the system.
 */
public class Operation implements Comparable {
    /**
     * The int values fix the ordering used by compareTo: DELETE (1) before UPDATE (2) before
     * INSERT (3).
     */
    public static final Operation DELETE = new Operation(1);
    public static final Operation UPDATE = new Operation(2);
    public static final Operation INSERT = new Operation(3);

    private final int value;

    /**
     * Compare one operation to another. DELETE is less than UPDATE,
     * which is less than INSERT.
     *
     * @param o Object to compare to <b>this</b>
     *
     * @return -1 if <b>this</b> is less than o, 0 if <b>this</b> equals o and 1 if <b>this</b>
     * is greater than o.
     */
    public int compareTo(Object o) {
        // A non-Operation argument throws ClassCastException and null throws NullPointerException,
        // as Comparable allows.
        Operation other = (Operation) o;

        if (this.value < other.value)
            return -1;
        else if (this.value == other.value)
            return 0;
        else
            return 1;
    }

    /**
     * Find an operation defined by a string, ignoring case.
     * @param operation String defining an operation
     * @return the matching Operation object
     * @throws IllegalArgumentException if the string names no operation
     */
    public static Operation findOperation(String operation) {
        Operation retVal = null;

        // A null string throws NullPointerException here before any match is tried.
        if (operation.equalsIgnoreCase("DELETE")) {
            retVal = DELETE;
        } else if (operation.equalsIgnoreCase("UPDATE")) {
            retVal = UPDATE;
        } else if (operation.equalsIgnoreCase("INSERT")) {
            retVal = INSERT;
        } else {
            // The else branch always throws, so this method never returns null.
            throw new IllegalArgumentException(operation + " is not valid.");
        }
        return retVal;
    }

    /**
     * Private, so the three constants above are the only instances and identity comparison with ==
     * is reliable.
     */
    private Operation(int value) {
        this.value = value;
    }
}
