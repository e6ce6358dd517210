/*
 * Holds a serializable major health level and minor level, starting at NORMAL and 0. The
 * two-argument setter checks the major level against HealthLevel's six codes before storing both,
 * and the one-argument setter delegates with minor 0.
 */
package com.dratetro.workgroup.health.common;

import java.io.Serializable;

public class HealthLevelItem implements Serializable
{
    private int m_healthLevel;
    private int m_minorHealthLevel;
	private static final long serialVersionUID = 256L;

    public HealthLevelItem()
    {
        m_healthLevel = HealthLevel.NORMAL;
        m_minorHealthLevel = 0;
    }

    public HealthLevelItem setHealthLevel(int a_healthLevel, int minorHealthLevel)
    {
        // Any value outside the listed levels throws; the minor level is never range checked.
        if (a_healthLevel == HealthLevel.NORMAL || a_healthLevel == HealthLevel.WARNING || a_healthLevel == HealthLevel.CRITICAL || a_healthLevel == HealthLevel.SLEEPING || a_healthLevel == HealthLevel.UNRESPONSIVE || a_healthLevel == HealthLevel.SUPPRESSED)
        {
            m_healthLevel = a_healthLevel;
            m_minorHealthLevel = minorHealthLevel;
            return this;
        }
        else
        {
            // The throw comes before any assignment, so setHealthLevel(7, 3) keeps the prior pair.
            throw new IllegalArgumentException("Illegal value for HealthLevel specified: " + a_healthLevel);
        }
    }

    public HealthLevelItem setHealthLevel(int healthLevel)
    {
        // Resets any earlier minor level to 0.
        return setHealthLevel(healthLevel, 0);
    }

    public int getHealthLevel()
    {
        return m_healthLevel;
    }

    public int getMinorHealthLevel()
    {
    	return m_minorHealthLevel;
    }
}
