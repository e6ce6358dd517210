package com.dratetro.workgroup.remoting.entry;

import java.io.Serializable;
import java.util.Locale;

import net.jini.entry.AbstractEntry;

/**
 * An entry to contain the admin UI type information attributes.
 */

public abstract class ProductType extends AbstractEntry implements Serializable {

	/**
	 * Required by the Serializable interface.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * The default constructor (needed by the Entry spec).
	 */
	public ProductType() {
	}
	
	/**
	 * Returns the locale that relates to the display name and short description.
	 * 
	 * @return	a valid {@link java.util.Locale Locale} object
	 * @see #getDisplayName()
	 * @see #getShortDescription()
	 */
	abstract public Locale getLocale();

	/**
	 * Convenience method to return the localized name value of the name entry.
	 * This is a user-friendly name for a type of product.
	 * 
	 * @return	a valid string value
	 * @see #getLocale()
	 * @see #getShortDescription()
	 */
	abstract public String getDisplayName();

	/**
	 * Convenience method to return the localized short description of the name entry.
	 * This is a longer, more user friendly description for a type of product.
	 * 
	 * @return	a valid string value
	 * @see #getLocale()
	 * @see #getDisplayName()
	 */
	abstract public String getShortDescription();

}
