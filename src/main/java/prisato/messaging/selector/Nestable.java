/*
 * Lets a lookup step receive the next step in its chain.
 */
package prisato.messaging.selector;

public interface Nestable {
	void setChild(NestedVariable child);
}
