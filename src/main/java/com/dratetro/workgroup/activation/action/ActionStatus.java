/*
 * Three fixed instances form the whole set of action outcomes; the private constructor prevents
 * others, so they are compared by identity.
 */
package com.dratetro.workgroup.activation.action;

public final class ActionStatus
{
	private ActionStatus()
	{
	}
	
	public static final ActionStatus failed = new ActionStatus();
	public static final ActionStatus running = new ActionStatus();
	public static final ActionStatus complete = new ActionStatus();
}
