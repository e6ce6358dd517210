package com.dratetro.workgroup.remoting.entry;

import java.io.Serializable;
import java.util.Locale;

/**
 * Workgroup-specific implementation of a product type attribute. 
 */
public class SimpleProductType extends ProductType implements Serializable {

	/**
	 * Required by the Serializable interface.
	 */
	private static final long serialVersionUID = 0L;

	/** locale to use for the display name and description */
	public Locale m_locale;

	/**
	 * the display name
	 */
	public String m_displayName = null;

	/** the short description */
	public String m_shortDescription = null;

	/**
	 * The default constructor (needed by the Entry spec).
	 */
	public SimpleProductType() {
		// All three fields start null, so as a template this matches any product type.
		super();
	}
	
	/**
	 * The preferred constructor; sets all variables.
	 * 
	 * @param	locale		the locale of the display name and description
	 * @param	displayName	the name to display
	 * @param	shortDescription	the short description
	 */
	public SimpleProductType(Locale locale, String displayName, String shortDescription) {
		// A null locale or name is stored as given, although the base class documents these values
		// as valid.
		super();
		
		m_locale	= locale;
		m_displayName	= displayName;
		m_shortDescription	= shortDescription;
	}
	
	/**
	 * Get the locale value of the attribute
	 */
	@Override
	public Locale getLocale() {
		// This can return null when the field is unset, for example in a template.
		return m_locale;
	}

	/**
	 * Get the clear name of the product type
	 */
	@Override
	public String getDisplayName() {
		return m_displayName;
	}

	/**
	 * Get the short description of the product
	 */
	@Override
	public String getShortDescription() {
		return m_shortDescription;
	}
}
