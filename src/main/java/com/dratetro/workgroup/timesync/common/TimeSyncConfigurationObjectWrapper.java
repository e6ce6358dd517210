package com.dratetro.workgroup.timesync.common;

import com.dratetro.workgroup.configuration.ConfigurationObject;

import java.util.logging.Logger;

/**
 * A wrapper for the ConfigurationObject to be used with the Time Sync Service.
 *
 * This object is used to present a strong typed API when reading/writing Time Sync
 * settings, and is designed to hide the details of how the settings are stored
 * in the configuration object.  NOTE: settings are written to the ConfigurationObject
 * when update() is called, or on every change if auto update is set.
 */
public class TimeSyncConfigurationObjectWrapper {

	private static final Logger s_logger = Logger.getLogger(TimeSyncConfigurationObjectWrapper.class.getName());

	private ConfigurationObject m_configurationObj = null;

	public boolean isAutoUpdate() {
		return m_autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		m_autoUpdate = autoUpdate;
	}

	private boolean m_autoUpdate = false;
	
	/**
	 * Constructor.
	 */
	public TimeSyncConfigurationObjectWrapper(ConfigurationObject configObj) {
		m_configurationObj = configObj;
		// Fields keep the defaults below for any property that is missing or unreadable.
		initFromConfigurationObject();
	}
	
	/**
	 * Defaults used when the configuration lacks a value: interval 10, Slave mode, LocalClock
	 * master, empty NTP address, clock not set, stop on external change.
	 */
	int m_timeStampInterval = 10;                                                            
	TimeSyncOperationMode m_operationMode = TimeSyncOperationMode.Slave;                                                  
	TimeSyncMasterType m_masterType = TimeSyncMasterType.LocalClock;                                                     
	String m_ntpServerAddress = "";                                                 
	boolean m_setClock = false;                                                  
	boolean m_stopSettingClockOnExternalChange = true; 	
	
	/**
	 * Returns the ConfigurationObject backing this wrapper.
	 * @return the ConfigurationObject backing this wrapper.
	 */
	public ConfigurationObject getConfigurationObj() {
		return m_configurationObj;
	}

	/** Manually set the ConfigurationObject, note it reloads all fields from the new object. */
	public void setConfigurationObj(ConfigurationObject configurationObj) {
		m_configurationObj = configurationObj;
	
		// Values from the previous object that the new one lacks are kept, since loading only
		// overwrites fields it can read.
		initFromConfigurationObject();
	}

	/**
	 * Copies all the fields from the stored ConfigurationObject to this one
	 */
	private void initFromConfigurationObject()
	{
		//Handle each property read by itself so that one property returning null
		//doesn't cause the others not to load
		
		// Mode
		try {
			final String operationMode = m_configurationObj.getProperty(
					ConfigurationConstants.TIMESYNC_PATH,
					ConfigurationConstants.TIMESYNC_OPERATIONMODE).getValue().toString();

				// fromString throws IllegalArgumentException for unknown text, which the generic
				// catch logs, leaving the default mode.
				this.m_operationMode = TimeSyncOperationMode.fromString(operationMode);
			
		} catch (NullPointerException e) {
			//The property wasn't there, not a problem
			
		} catch (ClassCastException cce){
			s_logger.warning("Could not retrieve OperationMode from Configuration object.  Details: "+cce);
			
		} catch (Exception e) {
			s_logger.warning("Could not retrieve OperationMode from Configuration object.  Details: "+e);
		}

		// Master Type
		try {
			final String masterType = m_configurationObj.getProperty(
					ConfigurationConstants.TIMESYNC_PATH,
					ConfigurationConstants.TIMESYNC_MASTERTYPE).getValue().toString();
			this.m_masterType = TimeSyncMasterType.fromString(masterType);
				
		} catch (NullPointerException e) {
			//The property wasn't there, not a problem
			
		} catch (ClassCastException cce){
			s_logger.warning("Could not retrieve MasterType from Configuration object.  Details: "+cce);
			
		} catch (Exception e) {
			s_logger.warning("Could not retrieve MasterType from Configuration object.  Details: "+e);
		}
	
		// Time Stamp Interval
		try {
			// Non-numeric text throws NumberFormatException, logged by the generic catch; no range
			// check is applied, so zero or negative values are accepted.
			this.m_timeStampInterval = Integer.valueOf(		
				m_configurationObj.getProperty(
					ConfigurationConstants.TIMESYNC_PATH, 
					ConfigurationConstants.TIMESTAMP_INTERVAL).getValue().toString());
			
		} catch (NullPointerException e) {
			//The property wasn't there, not a problem
			
		} catch (ClassCastException cce){
			s_logger.warning("Could not retrieve TimeStamp interval from Configuration object.  Details: "+cce);
			
		} catch (Exception e) {
			s_logger.warning("Could not retrieve TimeStamp interval from Configuration object.  Details: "+e);
		}
		

		// NTP Server Address
		try {
			this.m_ntpServerAddress = m_configurationObj.getProperty(
						ConfigurationConstants.TIMESYNC_PATH, 
						ConfigurationConstants.TIMESYNC_NTPSERVER_ADDRESS).getValue().toString();
				
		} catch (NullPointerException e) {
			//The property wasn't there, not a problem
			
		} catch (ClassCastException cce){
			s_logger.warning("Could not retrieve NTP Server Address from Configuration object.  Details: "+cce);
			
		} catch (Exception e) {
			s_logger.warning("Could not retrieve NTP Server Address from Configuration object.  Details: "+e);
		}

		
		// Set Clock when in slave mode
		try { 
			// Boolean.valueOf turns any text other than "true" (any case) into false without an
			// error.
			this.m_setClock = Boolean.valueOf(
					m_configurationObj.getProperty(
							ConfigurationConstants.TIMESYNC_PATH,
							ConfigurationConstants.TIMESYNC_SLAVE_SETCLOCK).getValue().toString());
			
		}catch (NullPointerException e) {
			//The property wasn't there, not a problem
			
		} catch (ClassCastException cce){
			s_logger.warning("Could not retrieve SetClock from Configuration object.  Details: "+cce);
			
		} catch (Exception e) {
			s_logger.warning("Could not retrieve SetClock from Configuration object.  Details: "+e);
		}
		
		// Stop setting clock when external source
		try { 
			this.m_stopSettingClockOnExternalChange = Boolean.valueOf(
					m_configurationObj.getProperty(
							ConfigurationConstants.TIMESYNC_PATH, 
							ConfigurationConstants.TIMESYNC_SLAVE_STOPSETTINGCLOCKONEXTERNALCHANGE).getValue().toString());
			
		} catch (NullPointerException e) {
			//The property wasn't there, not a problem
			
		} catch (ClassCastException cce){
			s_logger.warning("Could not retrieve StopSettingClock from Configuration object.  Details: "+cce);
			
		} catch (Exception e) {
			s_logger.warning("Could not retrieve StopSettingClock from Configuration object.  Details: "+e);
		}

	}
	
	/**
	 * Causes all settings to be saved to the underlying configuration object.
	 */
	public void update()
	{
		// Writes every field, not just changed ones.
		updateConfigurationObject();
		
	}

	/**
	 * Writes all fields from this object to the master one.
	 */
	private void updateConfigurationObject()	
	{
		// Mode
		try {
			// Each property is written in its own try so one failure does not stop the rest;
			// failures are logged only and not reported to the caller.
			m_configurationObj.addProperty(
				ConfigurationConstants.TIMESYNC_PATH,
				ConfigurationConstants.TIMESYNC_OPERATIONMODE,
				m_operationMode.toString());
		} catch (Exception e) {
			s_logger.severe("Could not update OperationMode in configuration object.  Details: "+e);
		}


		// Master Type
		try {
			m_configurationObj.addProperty(
				ConfigurationConstants.TIMESYNC_PATH,
				ConfigurationConstants.TIMESYNC_MASTERTYPE,
				m_masterType.toString());
		} catch (Exception e) {
			s_logger.severe("Could not update MasterType in configuration object.  Details: "+e);
		}
	
		// Time Stamp Interval
		try {
			m_configurationObj.addProperty(
					ConfigurationConstants.TIMESYNC_PATH,
					ConfigurationConstants.TIMESTAMP_INTERVAL,
					Integer.toString(m_timeStampInterval));
		} catch (Exception e) {
			s_logger.severe("Could not update TimeStamp interval in configuration object.  Details: "+e);
		}
				
				
		// NTP Server Address
		try {
			m_configurationObj.addProperty(
					ConfigurationConstants.TIMESYNC_PATH,
					ConfigurationConstants.TIMESYNC_NTPSERVER_ADDRESS,
					m_ntpServerAddress.toString());
		} catch (Exception e) {
			s_logger.severe("Could not update NTP Server Address in configuration object.  Details: "+e);
		}

		// Set Clock when in slave mode
		try {
			m_configurationObj.addProperty(
					ConfigurationConstants.TIMESYNC_PATH,
					ConfigurationConstants.TIMESYNC_SLAVE_SETCLOCK,
					Boolean.toString(m_setClock));
		}catch (Exception e) {
			s_logger.severe("Could not update SetClock in configuration object.  Details: "+e);
		}

		// Stop setting clock when external source
		try {
			m_configurationObj.addProperty(
					ConfigurationConstants.TIMESYNC_PATH,
					ConfigurationConstants.TIMESYNC_SLAVE_STOPSETTINGCLOCKONEXTERNALCHANGE,
					Boolean.toString(m_stopSettingClockOnExternalChange));
		} catch (Exception e) {
			s_logger.severe("Could not update StopSettingClock in configuration object.  Details: "+e);
		}
	}

	public TimeSyncMasterType getMasterType() {
		return m_masterType;
	}

	/**
	 * With auto update on, every setter rewrites all six properties, not just the changed one.
	 */
	public void setMasterType(TimeSyncMasterType masterType) {
		m_masterType = masterType;
		if (m_autoUpdate)
		{
			updateConfigurationObject();
		}
	}

	public String getNtpServerAddress() {
		return m_ntpServerAddress;
	}

	public void setNtpServerAddress(String ntpServerAddress) {
		m_ntpServerAddress = ntpServerAddress;
		if (m_autoUpdate)
		{
			updateConfigurationObject();
		}
	}

	public TimeSyncOperationMode getOperationMode() {
		return m_operationMode;
	}

	public void setOperationMode(TimeSyncOperationMode operationMode) {
		m_operationMode = operationMode;
		if (m_autoUpdate)
		{
			updateConfigurationObject();
		}
	}

	public boolean isStopSettingClockOnExternalChange() {
		return m_stopSettingClockOnExternalChange;
	}

	public void setStopSettingClockOnExternalChange(boolean stopSetting) {
		m_stopSettingClockOnExternalChange = stopSetting;
		if (m_autoUpdate)
		{
			updateConfigurationObject();
		}
	}

	public boolean isSetClock() {
		return m_setClock;
	}

	public void setSetClock(boolean setClock) {
		m_setClock = setClock;
		if (m_autoUpdate)
		{
			updateConfigurationObject();
		}
	}

	public int getTimeStampInterval() {
		return m_timeStampInterval;
	}

	public void setTimeStampInterval(int timeStampInterval) {
		m_timeStampInterval = timeStampInterval;
		if (m_autoUpdate)
		{
			updateConfigurationObject();
		}
	}

}
