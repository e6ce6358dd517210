package com.dratetro.workgroup.health.producer.statusproviders;

/**
 * Data classes that holds information about a currently running process. Various methods provide
 * information on the status of the running process such as % CPU usage, memory usage, etc.
 */
public class ProcessInformation
{
	/** Current CPU utiliziation */
	private float m_cpuUsage;
	/** Current memory utilization */
	private float m_memUsage;
	/** Current page file usage by the process */
	private float m_pageFileUsage;
  /**
   * m_handleCountUsage is held here, but ProcessHealthStatusProvider reads handle counts through
   * its own native method.
   */
  private int m_handleCountUsage;
  
	/**
	 *	Get method for current CPU usage 
	 *	
	 */
	public float getCPUUsage()
	{
		return m_cpuUsage;
	}

	/**
	 *	Get method for current memory usage 
	 */
	public float getMemUsage()
	{
		return m_memUsage;
	}

 /**
	* Get method for current page file usage by the process 
	*
	*/
	public float getPageFileUsage()
	{
		return m_pageFileUsage;
	}

  /**
   * This returns whatever was last set, or 0 if nothing has been set.
   */
  public int getHandleCountUsage()
  {
    return m_handleCountUsage;
  }


	/**
	 *	Set method to set current CPU usage 
	 *
	 * @param usage	the current value after latest udpate.
	 */
	public void setCPUUsage(float usage)
	{
		m_cpuUsage = usage;
	}

	/**
	 * Set method to set current memory usage by the process 
	 *
	 * @param usage	The current value after the latest update.
	 */
	public void setMemUsage(float usage)
	{
		m_memUsage = usage;
	}

 /**
	*
  * Set method to set current page file usage by the process 
  *
  * @param usage The current value after the latest update.
  */
	public void setPageFileUsage(float usage)
	{
		m_pageFileUsage = usage;
	}

  public void setHandleCountUsage(int usage)
  {
    m_handleCountUsage = usage;
  }

}
