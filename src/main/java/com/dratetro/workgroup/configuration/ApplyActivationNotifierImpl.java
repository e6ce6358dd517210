package com.dratetro.workgroup.configuration;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Listeners are held in a HashSet, so adding the same listener twice registers it once and the
 * notification order is unspecified.
 */
public class ApplyActivationNotifierImpl implements IApplyActivationNotifier {

    private HashSet applyActivationListenerHashSet = new HashSet();
    private Object m_this;

    /**
     * Constructor.
     */
    public ApplyActivationNotifierImpl() {
        // Set object to null
        this.m_this = null;
    }

    /**
     * Constructor.
     * @param This The object of the class that should be set as source.
     */
    public ApplyActivationNotifierImpl(Object This) {
        // When a source object is given, listeners receive it instead of this notifier as the
        // event source.
        this.m_this = This;
    }

    /**
     * Add a listener.
     * @param listener An instance implementing the ApplyActivationListener interface.
     */
    public void addApplyActivationListener(IApplyActivationListener listener) {
        applyActivationListenerHashSet.add(listener);
    }

    /**
     * Removes a listener.
     * @param listener An instance implementing the ApplyActivationListener interface.
     */
    public void removeApplyActivationListener(IApplyActivationListener listener) {
        applyActivationListenerHashSet.remove(listener);
    }

    /**
     * This method is used to request that all registered ApplyActionListener objects should
     * apply changes made. To notify all listeners this method call the requestApply method on
     * every listener.
     */
    public void requestApply() {

        IApplyActivationListener dl;

        // Iteration runs over the live set, so a listener that adds or removes listeners during
        // the callback makes the iterator fail on its next step.
        Iterator it = applyActivationListenerHashSet.iterator();
        while (it.hasNext()) {
            dl = (IApplyActivationListener) it.next();

            // Set the source of this event
            if (m_this != null) {
                dl.requestApply(m_this);
            } else {
                dl.requestApply(this);
            }
        }
    }

    /**
     * This method is used to request that all registered ApplyActionListener objects should
     * reset changes made. To notify all listeners this method call the requestReset method on
     * every listener.
     */
    public void requestReset() {

        IApplyActivationListener dl;

        Iterator it = applyActivationListenerHashSet.iterator();
        while (it.hasNext()) {
            dl = (IApplyActivationListener) it.next();

            // Set the source of this event
            if (m_this != null) {
                dl.requestReset(m_this);
            } else {
                dl.requestReset(this);
            }
        }
    }
}
