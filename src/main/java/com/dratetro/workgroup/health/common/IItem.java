package com.dratetro.workgroup.health.common;

import java.io.Serializable;
import java.text.Format;

/**
 * Interface for health items.
 * This interface allows health items to differ, but still have some commonality.
 *
 */
public interface IItem extends Serializable, Cloneable
{
	/**
	 * List only modified items when calling {@link #cloneAndSetUnmodified(int)}.
	 */
	static final int MODIFIED = 0;
	/**
	 * List all items when calling {@link #cloneAndSetUnmodified(int)}.
	 */
	static final int ALL = 1;

	/**
	 * Gets current name.
	 * @return current name
	 */
	String getName();

	/**
	 * Generate string representation of the current value of this item.  This could be just a toString() string representation of value.
	 *
	 * @return a string representation for the current value of this item.
	 */
	String getValueString();

	/**
	 * Gets current description.
	 * @return current description
	 */
	String getDescription();

	/**
	 * Gets current units.
	 * @return current units
	 */
	String getUnits();

	/**
	 * Get current index.
	 * @return current index
	 */
	int getIndex();

	/**
	 * Get unique key for this item.
	 * TODO: refactor to an IKeyedItem as this should only be relevant to items that are used in keyed structures.
	 *
	 * @return current key for item
	 */
	String getKey();

	/**
	 * Get the current {@link Format} instance used while generating a String representation of the value of this item.
	 * NOTE: {@link Format} is not thread safe so make sure that users of this can "handle that".
	 *
	 * @return a current {@link Format} instance for this item
	 */
	public Format getFormat();

	/**
	 * Set name.
	 * @param name the new name
	 * @return this item
	 */
	IItem setName(String name);

	/**
	 * Set key on this item.
	 * @param key the new key
	 * @return this item
	 */
	IItem setKey(String key);

	/**
	 * Set description of this item.
	 * @param description the new description
	 * @return this item
	 */
	IItem setDescription(String description);

	/**
	 * Set units on this item.
	 * @param units the new units
	 * @return this item
	 */
	IItem setUnits(String units);

	/**
	 * Set index on this item.
	 * @param index the index
	 * @return this item
	 */
	IItem setIndex(int index);

	/**
	 * Set string value on this health item.
	 * @param value the new value
	 * @return this item
	 */
	public IItem setValue(String value);

	/**
	 * Set format to be used while generating a string representation of the value on this item.
	 * Refer to {@link #getFormat()} for more information.
	 *
	 * @param format a new {@link Format} or null if a previously set format should be wiped out
	 * @return this item
	 */
	IItem setFormat(Format format);

	/**
	 * Ask if this item is valid.
	 *
	 * @return true if item is valid
	 */
	public boolean isValid();

	/**
	 * Set valid state of this item.
	 *
	 * @param valid valid state for this item
	 */
	public void setValid(boolean valid);

	/**
	 * Ask if this item is modified.
	 *
	 * @return true if item is modified
	 */
	public boolean isModified();

    /**
     * Mark this health item as not modified.
     */
	public void setUnmodified();

	/**
	 * Clone method that supports getting back all or modified items and clear the modified state on the original.
	 *
	 * @param listMode {@link IItem#MODIFIED} or {@link IItem#ALL}
	 * @return a clone of this instance in the state asked for (all or modified only) with the modified state on this item "flipped"
	 */
	public Object cloneAndSetUnmodified(int listMode) throws CloneNotSupportedException;
}
