/*
 * Mutable record of one license: a generated unique id, its parameters, grant state and status,
 * plus day- and count-based limits. A new token starts ungranted with status NOT_AVAILABLE and
 * every counter at zero. The copy constructor duplicates each field, keeping the same id and
 * sharing the same params object. Whether the license expires or is counted is derived from the
 * day and count totals rather than from stored flags.
 */
package com.dratetro.workgroup.license.service.common;

import net.jini.id.Uuid;
import net.jini.id.UuidFactory;

/**
 * 
 * This class keeps information about a license.
 *
 */
public class LicenseToken implements ILicenseToken {

	/**
	 * Empty string constant
	 */
    private static final String EMPTY_STRING = ""; 
    

    /**
     * Fixes the version of this class's serialized form.
     */
    private static final long serialVersionUID = 256;
    
    private final Uuid m_id;

    private String m_avidServiceID;
    private String m_siteName;
	private final ILicenseParams m_params;
	/**
	 * These three flags are only stored and returned here; ILicenseToken does not expose them.
	 */
	private boolean m_delete;
    private boolean m_persistent;
    private boolean m_guaranteed;
	private boolean m_granted;
	private LicenseStatus m_status;
    private long m_expiration;
    private int m_days;
    private int m_availableDays;
    private int m_reminderDays;
    private int m_count;
    private int m_availableCount;

//
//
// Constructors
// 
//	

    public LicenseToken(ILicenseParams params) {
        
        // Each new token gets a fresh id, so two tokens built from equal params still differ by
        // id.
        m_id = UuidFactory.generate();
        
        m_avidServiceID = EMPTY_STRING;
        m_siteName = EMPTY_STRING;
        
        // There is no setter for params, so they stay fixed for the token's life.
        m_params = params; // Immutable, set in ctor
        
        m_delete = false;
        m_persistent = false;
        m_guaranteed = false;
        
        m_granted = false;
        // A token is not granted and reports NOT_AVAILABLE until a caller sets otherwise.
        m_status = LicenseStatus.NOT_AVAILABLE;
        
        // m_expiration is not set here, so it starts at Java's default of 0.
        m_days = 0;
        m_availableDays = 0;
        m_reminderDays = 0;
        
        m_count = 0;
        m_availableCount = 0;
    }

    public LicenseToken(final LicenseToken token) {
        // The copy keeps the original's id, so both objects describe the same license, and params
        // are shared by reference.
        m_id = token.m_id;
        
        m_avidServiceID = token.m_avidServiceID;
        m_siteName = token.m_siteName;
        
		m_params = token.m_params;
        
        m_delete = token.m_delete;
        m_persistent = token.m_persistent;
        m_guaranteed = token.m_guaranteed;
        
        m_granted = token.m_granted;
        m_status = token.m_status;
        m_expiration = token.m_expiration;
        
        m_days = token.m_days;
        m_availableDays = token.m_availableDays;
        m_reminderDays = token.m_reminderDays;
        
        m_count = token.m_count;
        m_availableCount = token.m_availableCount;
	}    

//
//
// Public methods
//
//      
    public Uuid getId() {
        return m_id;
    }

    public String getAvidServiceID() {
        return m_avidServiceID;
    }

    public void setAvidServiceID(String avidServiceID) {
        m_avidServiceID = avidServiceID;
    }

    public String getSiteName() {
        return m_siteName;
    }

    public void setSiteName(String siteName) {
        m_siteName = siteName;
    }
    
    public ILicenseParams getLicenseParams() {
        return m_params;
    }

    public boolean isDelete() {
        return m_delete;
    }
    
    public void setDelete(boolean delete) {
        m_delete = delete;
    }
        
    public boolean isPersistent() {
        return m_persistent;
    }
    
    public void setPersistent(boolean persistent) {
        m_persistent = persistent;
    }
    
    public boolean isGuaranteed() {
        return m_guaranteed;
    }
    
    public void setGuaranteed(boolean guaranteed) {
        m_guaranteed = guaranteed;
    }

    public boolean isGranted() {
        return m_granted;
    }
    
    public void setGranted(boolean granted) {
        m_granted = granted;
    }


    public LicenseStatus getStatus() {
        return m_status;
    }
    
    public void setStatus(LicenseStatus status) {
        m_status = status;
    }
    
    public long getExpiration() {
        return m_expiration;
    }
    
    public void setExpiration(long expiration) {
        m_expiration = expiration;
    }

    public boolean isExpirable() {
        // A day total of zero or less means the license never expires.
        return (m_days > 0);
    }
   
    public int getDays() {
        return m_days;
    }
    
    public void setDays(int days) {
        m_days = days;
        return;
    }
    
    public int getAvailableDays() {
        return m_availableDays;
    }
    
    public void setAvailableDays(int availableDays) {
        m_availableDays = availableDays;
    }
    
    public int getReminderDays() {
        return m_reminderDays;
    }

    public void setReminderDays(int days) {
        m_reminderDays = days;
    }

    public boolean needsReminder() {
        // True only for expirable licenses whose remaining days have reached the reminder
        // threshold; with reminder 7, available 5 gives true and available 10 gives false.
        return (isExpirable() && (getReminderDays() >= getAvailableDays()));
    }

    public boolean isCountable() {
        // Likewise a count of zero or less means the license is not counted.
        return (m_count > 0);
    }

    public int getCount() {
        return m_count;
    }
    
    public void setCount(int count) {
        m_count = count;
        return;
    }
    
    public int getAvailableCount() {
        return m_availableCount;
    }

    public void setAvailableCount(int availableCount) {
        m_availableCount = availableCount;
    }
}
