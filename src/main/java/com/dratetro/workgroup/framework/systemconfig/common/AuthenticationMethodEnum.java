package com.dratetro.workgroup.framework.systemconfig.common;

/**
 * The ways a workgroup authenticates its administrators, as set by the AuthenticationMethod
 * property of the administrator settings.
 */
public enum AuthenticationMethodEnum
{
	/** checked against the password kept by the system configuration service */
	INTERNAL,
	/** checked by the Interplay Engine */
	INTERPLAYENGINE
}
