/*
 * Wraps an ActivatableStatusType for a Windows service, passing it unchanged to the
 * AbstractActivatableStatus base class.
 */
package com.dratetro.workgroup.activation.windows;

import com.dratetro.workgroup.activation.AbstractActivatableStatus;
import com.dratetro.workgroup.activation.ActivatableStatusType;

public class WindowsServiceStatus extends AbstractActivatableStatus{
    public WindowsServiceStatus(ActivatableStatusType statusType){
        super(statusType);
    }
}
