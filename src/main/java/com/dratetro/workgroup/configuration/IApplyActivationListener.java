/*
 * Callback for apply and reset requests, each given the object that raised it.
 */
package com.dratetro.workgroup.configuration;

public interface IApplyActivationListener
{
    public void requestApply(Object source);
    public void requestReset(Object source);
}
