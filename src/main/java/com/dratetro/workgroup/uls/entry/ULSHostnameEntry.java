package com.dratetro.workgroup.uls.entry;

import net.jini.entry.AbstractEntry;

/**
 * This class is the connect point for the ULS.
 * 
 */
public class ULSHostnameEntry extends AbstractEntry {
	private static final long serialVersionUID = 0x100l;
	
	/**
	 * Public field on purpose: Jini entry matching compares public object fields, and a null field
	 * acts as a wildcard when this entry is used as a template.
	 */
	public String ulsHostname;
	
	/**
	 * Create an empty ULS hostname entry.
	 */
	public ULSHostnameEntry()
	{
		// A null hostname makes this entry match any ULS hostname when used as a lookup template.
		ulsHostname = null;
	}
	
	/**
	 * Constructor with non-null ULS host name.
	 * @param ulsHost Host name.
	 */
	public ULSHostnameEntry(String ulsHost)
	{
		ulsHostname = ulsHost;
	}

	/**
	 * Get the host name we should contact to reach the ULS.
	 */
	public String getULSHostname()
	{
		return ulsHostname;
	}
}
