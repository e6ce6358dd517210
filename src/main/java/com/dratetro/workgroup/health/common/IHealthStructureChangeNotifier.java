package com.dratetro.workgroup.health.common;

/**
 * Interface implemented by classes that want to inform interested listeners of changes that might call for a "re-fetch".
 * This interface is to be used to facilitate interesting clients "re-fetch"ing a monitor's structure.
 *
 */
public interface IHealthStructureChangeNotifier
{
	/**
	 * Add new structure change listener.
	 *
	 * @param listener a listener to notify of structure changes
	 */
	void addStructureChangeListener(IStructureChangeListener listener);

	/**
	 * Remove registered structure change listener.
	 * This should probably take the listener to remove.
	 */
	void removeStructureChangeListener();

	/**
	 * Notify the registered listener that the structure has changed.
	 */
	void notifyStructureChangeListener();
}
