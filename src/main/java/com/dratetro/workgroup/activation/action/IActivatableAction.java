/*
 * An operation applied to an activatable: initiate begins it, and getStatus reports whether it is
 * still running, complete or failed.
 */
package com.dratetro.workgroup.activation.action;

import com.dratetro.workgroup.activation.ActivationException;
import com.dratetro.workgroup.activation.IActivatable;

public interface IActivatableAction
{
	void initiate(IActivatable activatable) throws ActivationException;
	ActionStatus getStatus(IActivatable activatable) throws ActivationException;
}
