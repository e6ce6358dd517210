package flux.runtimeconfiguration;

/** Represents a constraint on concurrency for a specified namespace. */
public interface ConcurrencyConstraint extends Comparable, Cloneable
{
	/** @return the namespace to which the concurrency is constrained */
	public String getNamespace( );

	/** @param namespace the namespace to which the concurrency is constrained */
	public void setNamespace( String namespace );

	/** @return the comparison operator for limiting the concurrency */
	public ConcurrencyConstraintOperator getOperator( );

	/**
	 * @param operator the comparison operator for limiting the conccurency; values include
	 *                 "&lt;" and "&lt;="
	 */
	public void setOperator( ConcurrencyConstraintOperator operator );

	/** @return the operand for limiting the concurrency */
	public int getLimit( );

	/** @param limit the operand for limiting the concurrency */
	public void setLimit( int limit );

	/** @return a copy of this constraint */
	public Object clone( );

	/** @return the String representation of this constraint */
	public String toString( );
}
