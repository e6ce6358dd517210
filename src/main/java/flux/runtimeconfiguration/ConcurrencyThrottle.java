package flux.runtimeconfiguration;

import java.util.Iterator;

/** Applies thread contraints to Process execution and naming scopes. */
public interface ConcurrencyThrottle extends Cloneable
{
	/** Constrains concurrency over the specified namespace.
	 *
	 * @param namespace the namespace to which the limit applies
	 */
	public ConcurrencyConstraint add( String namespace );

	/** Constrains concurrency to a limit.
	 *
	 * @param limit the limit of concurrent threads within the namespace
	 */
	public ConcurrencyConstraint add( int limit );

	/** Adds a concurrency constraint. */
	public void add( ConcurrencyConstraint constraint );

	/** @return whether this throttle contains a specified constraint */
	public boolean contains( ConcurrencyConstraint constraint );

	/** @return whether this throttle removed a specified constraint */
	public boolean remove( ConcurrencyConstraint constraint );

	/** @return an Iterater over the contained ConcurrencyConstraint component elements */
	public Iterator iterator( );

	/** @return the number of contained ConcurrencyConstraint component elements */
	public int size( );

	/** Removes all contained ConcurrencyConstraint component elements */
	public void clear( );

	/** @return a copy of this throttle */
	public Object clone( );

	/** @return the String representation of this throttle */
	public String toString( );
}
