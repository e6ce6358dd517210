/*
 * Registration methods for dirty listeners, implemented by DirtyNotifierImpl and
 * DirtyNotifierJPanel.
 */
package com.dratetro.workgroup.configuration;

public interface IDirtyNotifier
{
    public void addDirtyListener(IDirtyListener listener);
    public void removeDirtyListener(IDirtyListener listener);
}
