/*
 * Source of apply and reset requests that keeps the listeners meant to receive them.
 */
package com.dratetro.workgroup.configuration;

public interface IApplyActivationNotifier
{
    public void addApplyActivationListener(IApplyActivationListener listener);
    public void removeApplyActivationListener(IApplyActivationListener listener);

    public void requestApply();
    public void requestReset();
}
