package com.dratetro.workgroup.remoting.entry;

import java.io.Serializable;

/**
 * Workgroup-specific version of a product information attribute. 
 * 
 * This class fills in the manufacturer name for the workgroup code.
 * Most features are directly inherited from {@link ProductInfo}.
 */
public class AvidProductInfo extends ProductInfo implements Serializable {
	
	/**
	 * Serial version ID.
	 */
	private static final long serialVersionUID = 0;
	
	/**
	 * Our manufacturer name.
	 */
	static final String MANUFACTURER = "avid technology incorporated";	

	/**
	 * The trivial, public convenience constructor.
	 * 
	 * See {@link #AvidProductInfo(String, String)} as well.
	 */
	public AvidProductInfo() {
	}

	/**
	 * Constructor from the product name and its version.
	 * 
	 * See {@link #AvidProductInfo()} as well.
	 * 
	 * @param	name		the product's name
	 * @param	version		the product's version
	 */
	public AvidProductInfo(String name, String version) {
		// The manufacturer is always the fixed MANUFACTURER string, so ProductInfo.read can tell
		// this class apart by that value alone.
		super(name, MANUFACTURER, version);
	}
	
}
