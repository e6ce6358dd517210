/*
 * Reports the time synchronization state of one consumer as health items: the number of masters,
 * the latest workgroup and local times, and the average offset and standard deviation, each graded
 * normal, warning or critical against configured limits. The constructor loads the limits and
 * builds the item collection. updateCurrentValues copies fresh readings from the consumer into
 * fields, and getMutableHealthUpdates then writes those fields into the items and grades them.
 * getMutableHealthUpdates returns null instead of the changed items when the configuration flag is
 * set or when a status level changes. update swaps in a new configuration object and raises that
 * flag again.
 */
package com.dratetro.workgroup.timesync.consumer.health;

import com.dratetro.workgroup.configuration.ConfigurationObject;
import com.dratetro.workgroup.configuration.ConfigurationPropertyType;
import com.dratetro.workgroup.configuration.ConfigurationServiceException;
import com.dratetro.workgroup.configuration.ConfigurationStore;
import com.dratetro.workgroup.configuration.IConfigurationFactory;
import com.dratetro.workgroup.health.common.CategoryItem;
import com.dratetro.workgroup.health.common.IConfigurableHealthStatusProvider;
import com.dratetro.workgroup.health.common.IItemCollection;
import com.dratetro.workgroup.health.common.IMutableHealthStatusProvider;
import com.dratetro.workgroup.health.common.IntHealthItem;
import com.dratetro.workgroup.health.common.IntRangeHealthStatusItem;
import com.dratetro.workgroup.health.common.StrHealthItem;
import com.dratetro.workgroup.timesync.consumer.AvidTimeSynchronizationServiceConsumer;

import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Health provider reporting the workgroup time synchronization state of an
 * AvidTimeSynchronizationServiceConsumer: number of time sync masters, the
 * latest workgroup and local times, and the average offset and standard
 * deviation checked against configurable limits.
 */

public class AvidTimeSynchronizationConsumerHealthProvider implements IMutableHealthStatusProvider, IConfigurableHealthStatusProvider
{

    /**
     * Source of every reading taken by updateCurrentValues; the workgroup time itself comes from a
     * static method on the consumer class.
     */
    private AvidTimeSynchronizationServiceConsumer m_consumer;
    /**
     * Built once from the initial configuration object and the provider ID, and returned by
     * getConfigurationFactory.
     */
    private AvidTimeSynchronizationConsumerHealthProviderConfigFactory m_configFactory;
    private ConfigurationObject                 m_configurationObject;
    /**
     * Lock taken only when the configuration-changed flag is written.
     */
    private final Object                        m_synch = new Object();
    /**
     * Limits read from configuration by updateSetting; only the warning and critical limits decide
     * the status, while the low and high limits are passed to the item in the constructor.
     */
    private int m_avgCriticalLimit;
    private int m_avgWarningLimit;
    private int m_avgLowLimit;
    private int m_avgHighLimit;
    private int m_stdDeviationCriticalLimit;
    private int m_stdDeviationWarningLimit;
    private int m_stdDeviationLowLimit;
    private int m_stdDeviationHighLimit;

    /**
     * Logger named after the package, so it shares its level and handlers with the package's other
     * loggers.
     */
    private final static Logger s_logger = Logger.getLogger(AvidTimeSynchronizationConsumerHealthProvider.class.getPackage().getName());

    private static String s_statusProviderID = "AvidTimeSynchronizationConsumerHealthProvider";
    /**
     * Static, so all instances add the same category item to their collections.
     */
    private static CategoryItem s_categoryItem = new CategoryItem("Time Synchronization", s_statusProviderID);

    private IntHealthItem m_numTimeSyncMastersItem;
    private StrHealthItem m_workgroupTimeItem;
    private StrHealthItem m_localTimeItem;
    private IntRangeHealthStatusItem m_avgOffsetStatusItem;
    private IntRangeHealthStatusItem m_stdDeviationStatusItem;

    /**
     * Readings cached by updateCurrentValues and pushed into the items only when updateItems runs.
     */
    private int m_numTimeSyncMasters = 0;
    private Date m_workgroupTime;
    private Date m_localTime;
    private int m_avgOffset;
    private int m_stdDeviationOffset;

    /**
     * Holds the category item followed by the five health items, in the order the constructor adds
     * them.
     */
    private IItemCollection m_healthItems;
    // status levels: 0 = normal, 1 = warning, 2 = critical
    private int m_avgStatus = 0;
    /**
     * Last status applied to each range item; updateItems compares the new grade with it to detect
     * a level change.
     */
    private int m_stdDeviationStatus = 0;

    public AvidTimeSynchronizationConsumerHealthProvider(AvidTimeSynchronizationServiceConsumer consumer)
    {
        m_consumer = consumer;
        // Runs first so the limits are set before the range items below are built from them.
        populateConfigurationObject();

        m_healthItems = new IItemCollection();
        m_healthItems.add(s_categoryItem);

        m_numTimeSyncMastersItem = new IntHealthItem("Number Of Time Sync Masters", "The number of Time Synchronization Services providing time references", null);
        m_numTimeSyncMastersItem.setValue(m_numTimeSyncMasters);
        m_healthItems.add(m_numTimeSyncMastersItem);

        m_workgroupTimeItem = new StrHealthItem("Workgroup Time", "The most recently distributed Workgroup Time");
        m_workgroupTimeItem.setValue(m_workgroupTime == null ? "<none>" : m_workgroupTime.toString());
        m_healthItems.add(m_workgroupTimeItem);

        m_localTimeItem = new StrHealthItem("Local System Time", "The local Time when the most recent Workgroup Time was received");
        m_localTimeItem.setValue(m_localTime == null ? "<none>" : m_localTime.toString());
        m_healthItems.add(m_localTimeItem);

        m_avgOffsetStatusItem = new IntRangeHealthStatusItem("Average Offset", "The average number of milliseconds difference from the Master Time Reference(s) and the local clock", null);
        m_avgOffsetStatusItem.setValue(m_avgOffset)
                .setLoLimit(m_avgLowLimit)
                .setWarningLimit(m_avgWarningLimit)
                .setCriticalLimit( m_avgCriticalLimit )
                .setHiLimit(m_avgHighLimit)
                .setStatus(m_avgStatus);
        m_healthItems.add(m_avgOffsetStatusItem);

        m_stdDeviationStatusItem = new IntRangeHealthStatusItem("Standard Deviation", "The standard deviation (in milliseconds) of all the TimeStamp samples from all Master time references", null);
        m_stdDeviationStatusItem.setValue(m_stdDeviationOffset)
                .setLoLimit(m_stdDeviationLowLimit)
                .setWarningLimit(m_stdDeviationWarningLimit)
                .setCriticalLimit(m_stdDeviationCriticalLimit)
                .setHiLimit(m_stdDeviationHighLimit)
                .setStatus(m_stdDeviationStatus);
        m_healthItems.add(m_stdDeviationStatusItem);
    }

    /**
     * Only reads the consumer; the items stay unchanged until the next getMutableHealthUpdates
     * call.
     */
    public synchronized void updateCurrentValues()
    {
        m_numTimeSyncMasters = m_consumer.getNumTimeSyncMasters();
        m_workgroupTime = AvidTimeSynchronizationServiceConsumer.getWorkgroupTime();
        m_localTime = m_consumer.getLastWorkgroupTimeUpdate();
        // The cast to int narrows the consumer's reading before it is compared with the int
        // limits.
        m_avgOffset = (int) m_consumer.getWorkgroupTimeOffset();
        m_stdDeviationOffset = (int) m_consumer.getWorkgroupTimeDeviation();
    }

    @Override
    public Vector getHealthStatusItems()
    {
        // Returns the whole collection, category item included, not only what changed.
        return m_healthItems.getItemsVector();
    }

    @Override
    public Vector getMutableHealthUpdates()
    {
        // The flag starts true, so the first call, and the first call after any configuration
        // update, clears it and returns null without refreshing the items.
        if( getConfigSettingsChanged() )
        {
            setConfigSettingsChanged( false );
            return null;
        }
        // A change in either status level also makes this call return null in place of the changed
        // items.
        boolean statusChanged = updateItems();
        if (statusChanged)
        {
            return null;
        }

        return m_healthItems.getChanged();
    }

    @Override
    public Vector getHealthUpdates()
    {
        // Always null; updates are delivered through getMutableHealthUpdates.
        return null;
    }

    private boolean updateItems()
    {
        boolean structureChanged = false;

        // Called from getMutableHealthUpdates only after the flag was found false, so this is true
        // only if the flag was set again in between.
        if( getConfigSettingsChanged() )
        {
            structureChanged = true;
        }

        // The plain items are rewritten on every call; a value change alone does not set the
        // returned flag.
        m_numTimeSyncMastersItem.setValue(m_numTimeSyncMasters);
        m_workgroupTimeItem.setValue(m_workgroupTime == null ? "<none>" : m_workgroupTime.toString());
        m_localTimeItem.setValue(m_localTime == null ? "<none>" : m_localTime.toString());

        // Starts from normal on each update, so the status follows the current offset. Example:
        // with the default limits 1000 and 10000, an offset of 1500 gives 1, and a later offset
        // of 200 gives 0.
        int currentAvgStatus = 0;
        // Strict comparisons, so an offset equal to a limit stays at the lower level, and any
        // negative offset grades as normal.
        if( m_avgOffset > m_avgWarningLimit )
        {
            currentAvgStatus = 1;
        }
        if( m_avgOffset > m_avgCriticalLimit )
        {
            currentAvgStatus = 2;
        }
        // Reports a change only when the grade itself moves, for example from 1 to 2; a new offset
        // within the same grade does not count.
        if( currentAvgStatus != m_avgStatus )
        {
            structureChanged = true;
        }
        m_avgStatus = currentAvgStatus;
        m_avgOffsetStatusItem.setValue(m_avgOffset).setStatus(m_avgStatus);

        // Same rule as the average status above, checked against the standard
        // deviation limits.
        int currentStdDeviationStatus = 0;
        // With the default limits of 1000 and 10000, a deviation of exactly 10000 gives 1 and
        // 10001 gives 2.
        if( m_stdDeviationOffset > m_stdDeviationWarningLimit )
        {
            currentStdDeviationStatus = 1;
        }
        if( m_stdDeviationOffset > m_stdDeviationCriticalLimit )
        {
            currentStdDeviationStatus = 2;
        }
        if( currentStdDeviationStatus != m_stdDeviationStatus )
        {
            structureChanged = true;
        }
        m_stdDeviationStatus = currentStdDeviationStatus;
        m_stdDeviationStatusItem.setValue(m_stdDeviationOffset).setStatus(m_stdDeviationStatus);

        // True when the configuration flag was set or either grade changed.
        return structureChanged;
    }

    private void populateConfigurationObject()
    {
        // One configuration object under the provider's path, shared by both groups of limits and
        // later by the factory.
        m_configurationObject = new ConfigurationObject(AvidTimeSynchronizationConsumerHealthProviderConstants.s_path, ConfigurationStore.DEFAULT);

        // Defaults are assigned before loading, so these values stand if the load below throws.
        m_avgLowLimit = AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgLowLimit;
        m_avgWarningLimit = AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgWarningLimit;
        m_avgCriticalLimit = AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgErrorLimit;
        m_avgHighLimit = AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgHighLimit;
        try
        {
            // Each call supplies the default for one key along with its type and path.
            m_configurationObject.loadProperty(ConfigurationPropertyType.INT,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_avgLowKey,
                    new Integer(AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgLowLimit));
            m_configurationObject.loadProperty(ConfigurationPropertyType.INT,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_avgWarningKey,
                    new Integer(AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgWarningLimit));
            m_configurationObject.loadProperty(ConfigurationPropertyType.INT,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_avgHighKey,
                    new Integer(AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgHighLimit));
            m_configurationObject.loadProperty(ConfigurationPropertyType.INT,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_avgCriticalKey,
                    new Integer(AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgErrorLimit));
            // Separate try blocks mean a failure in the average group still lets the deviation
            // group load.
            m_configurationObject.autoLoad();
        }
        catch (ConfigurationServiceException exception)
        {
            s_logger.warning("Could not load configuration settings! Using defaults instead. Details "
                    + exception.toString());
        }

        // The deviation limits start from the average-offset defaults.
        m_stdDeviationLowLimit = AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgLowLimit;
        m_stdDeviationWarningLimit = AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgWarningLimit;
        m_stdDeviationCriticalLimit = AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgErrorLimit;
        m_stdDeviationHighLimit = AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgHighLimit;
        try
        {
            m_configurationObject.loadProperty(ConfigurationPropertyType.INT,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_stdDeviationLowKey,
                    new Integer(AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgLowLimit));
            m_configurationObject.loadProperty(ConfigurationPropertyType.INT,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_stdDeviationWarningKey,
                    new Integer(AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgWarningLimit));
            m_configurationObject.loadProperty(ConfigurationPropertyType.INT,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_stdDeviationHighKey,
                    new Integer(AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultAvgHighLimit));
            // The critical key is the one deviation key given its own constant as default; it
            // equals 10000, as the average default does.
            m_configurationObject.loadProperty(ConfigurationPropertyType.INT,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,
                    AvidTimeSynchronizationConsumerHealthProviderConstants.s_stdDeviationCriticalKey,
                    new Integer(AvidTimeSynchronizationConsumerHealthProviderConstants.s_defaultStdDeviationErrorLimit));
            m_configurationObject.autoLoad();
        }
        catch (ConfigurationServiceException exception)
        {
            s_logger.warning("Could not load configuration settings! Using defaults instead. Details "
                    + exception );
        }

        // Overwrites the limits with the values now held by the configuration object and sets the
        // changed flag.
        updateSettings(m_configurationObject);

        m_configFactory = new AvidTimeSynchronizationConsumerHealthProviderConfigFactory(m_configurationObject,s_statusProviderID);
    }

    @Override
    public IConfigurationFactory update(IConfigurationFactory iConfigurationFactory)
    {
        // Factories of any other type are returned untouched and change nothing.
        if (iConfigurationFactory instanceof AvidTimeSynchronizationConsumerHealthProviderConfigFactory)
        {
            s_logger.info("Updating SimpleReadableJavaServiceTemplate Health Provider configuration settings...");

            ConfigurationObject co = (ConfigurationObject) iConfigurationFactory.getConfigurationObject();
            // The limits are read before the new object is stored; the range items keep the low
            // and high limits they were built with.
            updateSettings( co );
            m_configurationObject = co;

            s_logger.info("AvidTimeSynchronizationConsumer Health Provider configuration settings updated.");
        }

        return iConfigurationFactory;
    }
    /**
     * Reads the four limits of each group; each value is cast to Integer and unboxed, so a missing
     * property or a null or non-integer value throws and is caught below.
     */
    private void updateSettings( ConfigurationObject co )
    {
        try
        {
            // A failure partway through a group leaves the fields assigned so far with new values
            // and the rest with their old ones.
            m_avgLowLimit = (Integer)co.getProperty(AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,AvidTimeSynchronizationConsumerHealthProviderConstants.s_avgLowKey).getValue();
            m_avgWarningLimit = (Integer)co.getProperty(AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,AvidTimeSynchronizationConsumerHealthProviderConstants.s_avgWarningKey).getValue();
            m_avgCriticalLimit = (Integer)co.getProperty(AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,AvidTimeSynchronizationConsumerHealthProviderConstants.s_avgCriticalKey).getValue();
            m_avgHighLimit = (Integer)co.getProperty(AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,AvidTimeSynchronizationConsumerHealthProviderConstants.s_avgHighKey).getValue();
            // Reached only when all four reads of this group succeed, so the flag is raised only
            // for a complete group.
            setConfigSettingsChanged(true);
        }
        catch( Exception e )
        {
            s_logger.warning( "Could not read configuration settings for health item limits.  Details: " + e );
        }
        try
        {
            m_stdDeviationLowLimit = (Integer)co.getProperty(AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,AvidTimeSynchronizationConsumerHealthProviderConstants.s_stdDeviationLowKey).getValue();
            m_stdDeviationWarningLimit = (Integer)co.getProperty(AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,AvidTimeSynchronizationConsumerHealthProviderConstants.s_stdDeviationWarningKey).getValue();
            m_stdDeviationCriticalLimit = (Integer)co.getProperty(AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,AvidTimeSynchronizationConsumerHealthProviderConstants.s_stdDeviationCriticalKey).getValue();
            m_stdDeviationHighLimit = (Integer)co.getProperty(AvidTimeSynchronizationConsumerHealthProviderConstants.s_path,AvidTimeSynchronizationConsumerHealthProviderConstants.s_stdDeviationHighKey).getValue();
            setConfigSettingsChanged(true);
        }
        catch( Exception e )
        {
            s_logger.warning( "Could not read configuration settings for health item limits.  Details: " + e );
        }
    }

    /**
     * Starts true, so the first getMutableHealthUpdates call returns null even before any update.
     */
    private boolean m_bConfigSettingsChanged = true;

    private boolean getConfigSettingsChanged()
    {
        return m_bConfigSettingsChanged;
    }
    private void setConfigSettingsChanged(boolean bChange)
    {
        synchronized (m_synch)
        {
            m_bConfigSettingsChanged = bChange;
        }
    }

    @Override
    public IConfigurationFactory getConfigurationFactory()
    {
        // Returns the factory built at construction, which wraps the initial configuration object
        // even after update replaces the object.
        return m_configFactory;
    }
}
