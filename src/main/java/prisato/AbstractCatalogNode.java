/*
 * Base catalog node whose identity is its path name. Ordering, equality and hash code all use only
 * the name, so they agree in sorted and hashed sets.
 */
package prisato;

import flux.Action;
import flux.CatalogNode;
import flux.FlowChart;

import java.beans.BeanInfo;
import java.util.SortedSet;

abstract class AbstractCatalogNode implements CatalogNode, Comparable {
	private final String name;
	/**
	 *                                                                    <p>
			Compared by the string path name of the category.
			</p>
	 */
	public int compareTo(Object o) {
		// Throws ClassCastException when compared with anything that is not a catalog node of this
		// kind.
		AbstractCatalogNode n = (AbstractCatalogNode) o;
		return this.getName().compareTo(n.getName());
	}
	public boolean equals(Object o) {
		if (o instanceof AbstractCatalogNode) {
			AbstractCatalogNode cc = (AbstractCatalogNode) o;
			return getName().equals(cc.getName());
		} else
			return false;
	}
	public String getName() {
		return name;
	}
	public int hashCode() {
		return this.getName().hashCode();
	}
	public abstract BeanInfo getBeanInfo();
	public abstract SortedSet getChildren();
	public abstract Action makeAction(FlowChart fc);
	public abstract Action makeAction(FlowChart fc, String name);
	/**
	 * The name is fixed at construction.
	 */
	protected AbstractCatalogNode(String name) {
		this.name = name;
	}
}
