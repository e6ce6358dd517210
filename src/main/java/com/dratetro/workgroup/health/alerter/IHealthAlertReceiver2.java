package com.dratetro.workgroup.health.alerter;

import com.dratetro.workgroup.health.common.IStatusItem;

/**
 * This is an enhanced interface that can be provided to listeners for receiving the alerts,
 * which will include the "normal" alert.
 */
public interface IHealthAlertReceiver2 extends IHealthAlertReceiver
{
        /**
         * Sent when an item that had been reported as warning or critical goes back to ok.
         */
        public void normalAlert(HealthSourceInfo sourceInfo,
								   					   IStatusItem statusItem );
}
