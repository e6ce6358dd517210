/*
 * Receives the source object on each dirty notification from DirtyNotifierImpl.
 */
package com.dratetro.workgroup.configuration;

public interface IDirtyListener
{
    public void dirty(Object o);
}
