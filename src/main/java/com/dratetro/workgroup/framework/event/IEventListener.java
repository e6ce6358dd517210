package com.dratetro.workgroup.framework.event;

/**
 * Callback interface of a listener to the events of an {@link IEventProducer}.
 *
 * @param <E> the event type
 */
public interface IEventListener<E>
{
	/**
	 * Called by the producer for each event it announces.
	 *
	 * @param event the event
	 */
	void eventOccurred(E event);
}
