/*
 * Single no-argument callback for a structure change notification.
 */
package com.dratetro.workgroup.health.common;

public interface IStructureChangeListener
{
    void structureChanged();
}
