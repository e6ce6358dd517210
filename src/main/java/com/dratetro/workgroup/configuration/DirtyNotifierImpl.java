/*
 * Keeps a set of dirty listeners and calls each one whenever notifyDirtyListeners runs, passing as
 * the source either the object given at construction or, when none was given, the notifier itself.
 */
package com.dratetro.workgroup.configuration;

import java.util.HashSet;
import java.util.Iterator;

public class DirtyNotifierImpl implements IDirtyNotifier
{
    /**
     * A set, so a listener added twice is held once and called once per notification; call order
     * is not fixed.
     */
    private HashSet m_dirtyListenerHashSet;
    private Object m_this;

    public DirtyNotifierImpl()
    {
        m_dirtyListenerHashSet = new HashSet();
        m_this = null;
    }

    public DirtyNotifierImpl(Object o)
    {
        m_dirtyListenerHashSet = new HashSet();
        // A null here makes listeners receive the notifier instead, the same as the no-argument
        // constructor.
        m_this = o;
    }

    public void notifyDirtyListeners()
    {
        Iterator it = m_dirtyListenerHashSet.iterator();
        IDirtyListener dl;
        while (it.hasNext() == true)
        {
            dl = (IDirtyListener)it.next();
            if (m_this != null)
            {
                dl.dirty(m_this);
            }
            else
            {
                // Just pass the notifier in this code
                dl.dirty(this);
            }
        }
    }

    public void addDirtyListener(IDirtyListener listener)
    {
        m_dirtyListenerHashSet.add(listener);
    }

    public void removeDirtyListener(IDirtyListener listener)
    {
        m_dirtyListenerHashSet.remove(listener);
    }
}
