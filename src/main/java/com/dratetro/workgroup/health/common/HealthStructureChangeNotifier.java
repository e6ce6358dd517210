package com.dratetro.workgroup.health.common;

/**
 * Implementation of {@link IHealthStructureChangeNotifier} that holds a single structure change listener.
 * NOTE: this class is NOT thread safe!
 *
 */
public class HealthStructureChangeNotifier implements IHealthStructureChangeNotifier
{
	/**
	 * Only one listener is held; adding a listener replaces the previous one.
	 */
	private IStructureChangeListener m_listener = null;

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.health.common.IHealthStructureChangeNotifier#addStructureChangeListener(com.dratetro.workgroup.health.common.IStructureChangeListener)
	 */
	public void addStructureChangeListener(IStructureChangeListener listener)
	{
		// TODO: add synchronization
		m_listener = listener;
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.health.common.IHealthStructureChangeNotifier#removeStructureChangeListener()
	 */
	public void removeStructureChangeListener()
	{
		// TODO: add synchronization
		m_listener = null;
	}

	/* (non-Javadoc)
	 * @see com.dratetro.workgroup.health.common.IHealthStructureChangeNotifier#notifyStructureChangeListener()
	 */
	public void notifyStructureChangeListener()
	{
		// TODO: add synchronization
		if (m_listener != null)
		{
			// Unsynchronized: another thread may clear m_listener between this check and the call.
			m_listener.structureChanged();
		}
	}
}
