package com.dratetro.workgroup.license.service.common;

import java.io.Serializable;

import net.jini.id.Uuid;

/**
 * Read-only view of a license: its unique id, owning service and site, parameters, grant status,
 * and day- and count-based limits.
 */
public interface ILicenseToken extends Serializable {
    Uuid getId();
    String getAvidServiceID();
    String getSiteName();
    ILicenseParams getLicenseParams();
    
    boolean isGranted();
    LicenseStatus getStatus();

    boolean isExpirable();
    int getAvailableDays();
    int getReminderDays();
    boolean needsReminder();

    boolean isCountable();
    int getCount();
    int getAvailableCount();
}
