/*
 * An action that does nothing when initiated and reports complete on every status check, so
 * whoever runs it sees it finish at once.
 */
package com.dratetro.workgroup.activation.action;

import com.dratetro.workgroup.activation.ActivationException;
import com.dratetro.workgroup.activation.IActivatable;

public class NullAction implements IActivatableAction
{
	public void initiate(IActivatable activatable) throws ActivationException
	{
	}

	public ActionStatus getStatus(IActivatable activatable) throws ActivationException
	{
		return ActionStatus.complete;
	}
}
