package com.dratetro.workgroup.remoting.health;

import com.dratetro.workgroup.health.common.IntHealthItem;
import com.dratetro.workgroup.health.common.StrHealthItem;
import com.dratetro.workgroup.health.common.StrHealthStatusItem;
import com.dratetro.workgroup.remoting.IRedundantStatusHelper;

import java.text.DateFormat;
import java.util.Vector;

/**
 * Health provider that provides a health summary for a provided IRedundantStatusHelper.
 * {@see IRedundantStatusHelper}
 */
public class RedundantServiceHealthProvider implements
    com.dratetro.workgroup.health.common.IMutableHealthStatusProvider
{
    /**
     * The helper is queried on every refresh, so its answers are live rather than captured at
     * construction.
     */
    private IRedundantStatusHelper m_helper;

    /** ID that is used in the creation of the HealthCategory item. */
    private static final String s_statushelperID = "RedundancyHelperHealthProvider";


    /**
     * Construct a RedundantServiceHealthProvider using the specified IRedundantStatusHelper.
     *
     * @param helper the helper instance for which we will report health status.
     */
    public RedundantServiceHealthProvider(IRedundantStatusHelper helper)
    {
        m_helper = helper;
        // Runs computeValuesForHealthItems, so the helper must be usable before this constructor
        // returns; a helper that cannot yet answer will fail construction.
        createHealthItems();
    }

    /**
     * Field initializers run before the constructor body, so these nulls are set first and
     * createHealthItems then overwrites them; moving the call into an initializer would change
     * that.
     */
    private Vector m_healthItems = null;

    private com.dratetro.workgroup.health.common.CategoryItem m_category = null;
    private StrHealthItem m_stateHealthItem = null;
    private StrHealthStatusItem m_statusHealthItem = null;
    private StrHealthItem m_weightHealthItem = null;
    private StrHealthItem m_lastElectionTimeHealthItem = null;
    private IntHealthItem m_populationHealthItem = null;
    private StrHealthStatusItem m_versionsHealthItem = null;

    /**
     * Guarded by this object's monitor through the two synchronized accessors below.
     */
    private boolean m_schemaNeedsUpdate = false;

    /**
     * Specify whether this instance's health item schema needs to be updated.  In cases where the schema has changed,
     * the getMutableHealthUpdates method will note this fact and return null.  When that happens, the container will
     * then call getHealthStatusItems.
     *
     * @param update whether the schema needs to be updated.
     */
    public synchronized void schemaNeedsUpdate(boolean update)
    {
        m_schemaNeedsUpdate = update;
    }

    /**
     * Private reader paired with the public setter; both lock on this so the check-and-clear in
     * getMutableHealthUpdates is atomic.
     */
    private synchronized boolean schemaNeedsUpdate()
    {
        return m_schemaNeedsUpdate;
    }

    /**
     * Create all of our health items, and place them in the m_healthItems vector.
     */
    private void createHealthItems()
    {
        // A fresh vector and fresh items each time, so a caller still holding an earlier vector
        // keeps stale objects that are no longer updated.
        m_healthItems = new Vector();
        m_category = new com.dratetro.workgroup.health.common.CategoryItem("Redundancy Information",
            s_statushelperID);
        m_stateHealthItem = new StrHealthItem("Redundancy State", "");
        m_stateHealthItem.setDescription("The current state of this service within its redundancy group " +
            "- either President or Citizen");
        m_statusHealthItem = new StrHealthStatusItem("Redundancy Status");
        m_statusHealthItem.setValue("");
        m_statusHealthItem.setDescription("The current status of this service within its redundancy group " +
            "- either Idle or Election In Progress");
        m_weightHealthItem = new StrHealthItem("Redundancy Weight");
        m_weightHealthItem.setDescription("The current weight of this service within its redundancy group " +
            "- the service's weight will determine its preference when deciding a new President");
        m_lastElectionTimeHealthItem = new StrHealthItem("Time Of Last Election", "");
        m_lastElectionTimeHealthItem.setDescription("The time the last election completed");
        m_populationHealthItem = new IntHealthItem("Redundancy Group Size",
            "The number of services currently registered in this Redundancy group",
            "members");
        m_versionsHealthItem = new StrHealthStatusItem("Service Versions");
        m_versionsHealthItem.setValue("");
        m_versionsHealthItem.setDescription("The service versions of the members of the redundancy group");

        // Values are filled before the items are added, so the vector never holds an item with no
        // value.
        computeValuesForHealthItems();

        // The category is added first and the items follow in a fixed order; consumers that build
        // a schema from this vector see that same order on every call.
        m_healthItems.add(m_category);
        m_healthItems.add(m_stateHealthItem);
        m_healthItems.add(m_statusHealthItem);
        m_healthItems.add(m_weightHealthItem);
        m_healthItems.add(m_lastElectionTimeHealthItem);
        m_healthItems.add(m_populationHealthItem);
        m_healthItems.add(m_versionsHealthItem);
    }

    /**
     * Get the entire set of health items that we know how to provide.
     *
     * @return the health items that we know how to provide.
     */
    public Vector getHealthStatusItems() throws
        com.dratetro.workgroup.health.common.HealthException
    {
        // Recreate all health items.
        createHealthItems();

        // Redundant with the compute already done inside createHealthItems, but harmless since it
        // only re-reads the helper.
        computeValuesForHealthItems();

        return m_healthItems;
    }

    /**
     * Get a vector of IMutableHealthItem instances that represent the latest status that we have to offer.
     * Our health items are created in createHealthItems, and retain the same item schema over the course of the
     * provider's life cycle; all we ever do is update
     * the state/values of the health items during the life cycle.
     *
     * @return the set of health items that represent our latest status that we have to offer.
     */
    public Vector getMutableHealthUpdates() throws
        com.dratetro.workgroup.health.common.HealthException
    {
        // The check and the reset happen under one lock so two concurrent pollers cannot both see
        // the flag; only one gets null, and the next call returns values again.
        synchronized(this)
        {
            if(schemaNeedsUpdate())
            {
                schemaNeedsUpdate(false);
                // Null tells the container the schema changed and it must call
                // getHealthStatusItems to rebuild.
                return null;
            }
        }

        // Runs outside the lock, so concurrent calls may update the same items at once.
        computeValuesForHealthItems();

        return m_healthItems;
    }

    /**
     * Compute the latest values for each of our health items, according to the current health
     * information being provided by the IRedundantStatusHelper.
     */
    private void computeValuesForHealthItems()
    {
        // The labels shown are Primary/Backup even though the item description says
        // President/Citizen.
        m_stateHealthItem.setValue(m_helper.isPrimary() ? "Primary" : "Backup");

        m_statusHealthItem.setValue(m_helper.isElectionInProgress() ? "Election In Progress" : "Idle");
        // Status 2 when the helper reports an election problem, otherwise 0.
        m_statusHealthItem.setStatus(m_helper.haveElectionProblem() ? 2 : 0);
        m_weightHealthItem.setValue(Integer.toString(m_helper.getWeight()));
        // getTimeOfLastElection is called twice; a null on the first call gives "Unknown" and
        // DateFormat uses the default locale and style.
        m_lastElectionTimeHealthItem.setValue(m_helper.getTimeOfLastElection() != null ?
            DateFormat.getDateTimeInstance().format(m_helper.getTimeOfLastElection()) : "Unknown");
        m_populationHealthItem.setValue(m_helper.getPopulation());

        // Duplicates collapse, so three members on versions a, a and b give {a, b}; the HashSet
        // order is unspecified, so the joined text may vary between calls.
        java.util.Set<String> versions = new java.util.HashSet<String>(m_helper.getRedundancySetVersions().values());
        m_versionsHealthItem.setValue(setToString(versions));
        // More than one distinct version in the group is reported as a warning.
        m_versionsHealthItem.setStatus(versions.size() > 1 ? 1 : 0);
    }

    private String setToString(java.util.Collection<String> list)
    {
        StringBuilder sb = new StringBuilder();

        for(String s : list)
        {
            if(sb.length() > 0)
            {
                sb.append(" vs. ");
            }

            sb.append(s);
        }

        // Only the empty-builder case gets the placeholder, so the value shown is never blank.
        if(sb.length() == 0)
        {
            sb.append("<none>");
        }
        return sb.toString();
    }

    /**
     * Get the latest health item states that we have to offer.
     *
     * @return the latest health item states that we have to offer.
     */
    public Vector getHealthUpdates() throws
        com.dratetro.workgroup.health.common.HealthException
    {
        // Always null; this provider reports through getMutableHealthUpdates instead.
        return null;
    }
}
