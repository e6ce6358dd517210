/*
 * Asks an activatable to start, then maps its current status type to an action outcome. Starting
 * means the action is still running, active means it is complete, and any other status counts as
 * failed.
 */
package com.dratetro.workgroup.activation.action;

import com.dratetro.workgroup.activation.ActivatableStatusType;
import com.dratetro.workgroup.activation.ActivationException;
import com.dratetro.workgroup.activation.IActivatable;
import com.dratetro.workgroup.activation.IActivatableStatus;

public class StartAction implements IActivatableAction
{
	public void initiate(IActivatable activatable) throws ActivationException
	{
		activatable.start();
	}
	
	public ActionStatus getStatus(IActivatable activatable) throws ActivationException
	{
		IActivatableStatus status = activatable.getStatus();
		
		// Every switch branch overwrites this value. The default branch makes unexpected states,
		// such as stopping or inactive, report as failed rather than running.
		ActionStatus rv = ActionStatus.failed;
		
		// 0 = starting, 1 = active
		switch(status.getStatusType().getValue())
		{
			case ActivatableStatusType.STARTING:
				rv = ActionStatus.running;
				break;
			case ActivatableStatusType.ACTIVE:
				rv = ActionStatus.complete;
				break;
			default:
				rv = ActionStatus.failed;
				break;
		}
		
		return rv;
	}
}
