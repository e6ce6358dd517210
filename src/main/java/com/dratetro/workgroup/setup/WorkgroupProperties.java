/*
 * Static helpers read a system property, optionally with a default, and return the value after
 * PropertyMacro.evaluateMacros processes it.
 */
package com.dratetro.workgroup.setup;

import com.dratetro.workgroup.util.PropertyMacro;

public class WorkgroupProperties
{
	private WorkgroupProperties() {}
	
	public static String getProperty( String strKey )
	{
		return PropertyMacro.evaluateMacros( System.getProperty( strKey ) );
	}
	
	public static String getProperty( String strKey, String strDefault )
	{
		// The default applies only when the key is unset, and it goes through evaluateMacros just
		// like a set value.
		return PropertyMacro.evaluateMacros( System.getProperty( strKey, strDefault ) );
	}
	
	public static final String INSTANCE_ID_KEY = "com.dratetro.workgroup.setup.instanceid";
}
