/*
 * String keys for the time sync settings: TIMESYNC_PATH names the section, and each other constant
 * names one property inside it, stored as text.
 */
package com.dratetro.workgroup.timesync.common;

public class ConfigurationConstants {

	/**
	 * TimeSyncConfigurationObjectWrapper passes this as the section for every property it reads or
	 * writes.
	 */
	public static final String TIMESYNC_PATH = "TimeSyncSettings";
	public static final String TIMESTAMP_INTERVAL="TimeStampInterval";
	public static final String TIMESYNC_OPERATIONMODE="OperationMode";
	public static final String TIMESYNC_MASTERTYPE="MasterType";
	public static final String TIMESYNC_NTPSERVER_ADDRESS="NTPServerAddress";
	public static final String TIMESYNC_SLAVE_SETCLOCK="SetClockFlag";
	public static final String TIMESYNC_SLAVE_STOPSETTINGCLOCKONEXTERNALCHANGE="StopSettingClockFlag";
	
}
