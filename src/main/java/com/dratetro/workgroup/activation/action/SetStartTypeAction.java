/*
 * Applies a fixed start type to the activatable in one synchronous call; nothing is left pending
 * afterwards, so every status check reports complete.
 */
package com.dratetro.workgroup.activation.action;

import com.dratetro.workgroup.activation.ActivatableStartType;
import com.dratetro.workgroup.activation.ActivationException;
import com.dratetro.workgroup.activation.IActivatable;

public class SetStartTypeAction implements IActivatableAction
{
	public SetStartTypeAction(ActivatableStartType startType)
	{
		m_startType = startType;
	}
	
	public void initiate(IActivatable activatable) throws ActivationException
	{
		activatable.setStartType(m_startType);
	}

	public ActionStatus getStatus(IActivatable activatable) throws ActivationException
	{
		return ActionStatus.complete;
	}
	
	/**
	 * The start type given at construction, applied unchanged to each activatable passed to
	 * initiate.
	 */
	ActivatableStartType m_startType;
}
