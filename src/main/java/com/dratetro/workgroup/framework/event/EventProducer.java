package com.dratetro.workgroup.framework.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of an event source and announces events to them.
 *
 * This class is thread-safe.
 *
 * @param <L> the listener type
 * @param <E> the event type
 */
public class EventProducer<L extends IEventListener<E>, E> implements IEventProducer<L, E>
{
	private final CopyOnWriteArrayList<L> m_listeners = new CopyOnWriteArrayList<L>();

	public void addListener(L listener)
	{
		// A listener already attached is not added twice, so it is notified once per event.
		m_listeners.addIfAbsent(listener);
	}

	public void removeListener(L listener)
	{
		m_listeners.remove(listener);
	}

	/**
	 * Announces the event to every listener attached, in the order they were added.
	 *
	 * @param event the event
	 */
	public void notifyListeners(E event)
	{
		// Iterates a snapshot, so listeners may detach during notification; an exception from one
		// stops the rest.
		for (L listener : m_listeners)
		{
			listener.eventOccurred(event);
		}
	}
}
