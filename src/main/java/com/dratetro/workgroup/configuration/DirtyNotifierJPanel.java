/*
 * A Swing panel that handles dirty and apply/reset notification by delegating to two helper
 * objects, each built with the panel as its source, so listeners receive the panel rather than a
 * helper.
 */
package com.dratetro.workgroup.configuration;

import javax.swing.JPanel;

public class DirtyNotifierJPanel extends JPanel implements IDirtyNotifier, IApplyActivationNotifier
{
    private DirtyNotifierImpl m_dirtyNotifierImpl;
    private ApplyActivationNotifierImpl m_applyActivationNotifierImpl;

    public DirtyNotifierJPanel()
    {
        // Passing this makes dirty listeners receive the panel itself as the source instead of the
        // helper.
        m_dirtyNotifierImpl = new DirtyNotifierImpl(this);
        m_applyActivationNotifierImpl = new ApplyActivationNotifierImpl(this);
    }

    public void addDirtyListener(IDirtyListener listener)
    {
        m_dirtyNotifierImpl.addDirtyListener(listener);
    }

    public void removeDirtyListener(IDirtyListener listener)
    {
        m_dirtyNotifierImpl.removeDirtyListener(listener);
    }

    public void notifyDirtyListeners()
    {
        m_dirtyNotifierImpl.notifyDirtyListeners();
    }

    public void addApplyActivationListener(IApplyActivationListener listener)
    {
        m_applyActivationNotifierImpl.addApplyActivationListener(listener);
    }

    public void removeApplyActivationListener(IApplyActivationListener listener)
    {
        m_applyActivationNotifierImpl.removeApplyActivationListener(listener);
    }

    public void requestApply()
    {
        // Both request methods forward to the apply helper, which was given this panel at
        // construction.
        m_applyActivationNotifierImpl.requestApply();
    }

    public void requestReset()
    {
        m_applyActivationNotifierImpl.requestReset();
    }
}
