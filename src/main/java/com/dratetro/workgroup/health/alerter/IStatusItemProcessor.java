/*
 * Callback that hands on one status item with its service ID and source.
 */
package com.dratetro.workgroup.health.alerter;

import com.dratetro.workgroup.health.common.IStatusItem;

public interface IStatusItemProcessor
{
        public void processStatusItem(String svcID, HealthSourceInfo healthSourceInfo, IStatusItem statusItem);
}
