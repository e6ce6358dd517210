/*
 * Asks an activatable to stop, then maps its current status type to an action outcome. Stopping
 * means the action is still running, inactive means it is complete, and any other status counts as
 * failed.
 */
package com.dratetro.workgroup.activation.action;

import com.dratetro.workgroup.activation.ActivatableStatusType;
import com.dratetro.workgroup.activation.ActivationException;
import com.dratetro.workgroup.activation.IActivatable;
import com.dratetro.workgroup.activation.IActivatableStatus;

public class StopAction implements IActivatableAction
{
	public void initiate(IActivatable activatable) throws ActivationException
	{
		activatable.stop();
	}

	public ActionStatus getStatus(IActivatable activatable) throws ActivationException
	{
		IActivatableStatus status = activatable.getStatus();
		
		// Every switch branch overwrites this value. The default branch makes states such as
		// starting or active, which mean the stop did not take, report as failed.
		ActionStatus rv = ActionStatus.failed;
		
		// 2 = stopping, 3 = inactive
		switch(status.getStatusType().getValue())
		{
			case ActivatableStatusType.STOPPING:
				rv = ActionStatus.running;
				break;
			case ActivatableStatusType.INACTIVE:
				rv = ActionStatus.complete;
				break;
			default:
				rv = ActionStatus.failed;
				break;
		}
		
		return rv;
	}
}
