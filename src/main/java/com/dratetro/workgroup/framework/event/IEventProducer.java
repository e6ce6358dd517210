package com.dratetro.workgroup.framework.event;

/**
 * A source of events that listeners can attach to.
 *
 * @param <L> the listener type
 * @param <E> the event type
 */
public interface IEventProducer<L extends IEventListener<E>, E>
{
	/**
	 * EventProducer ignores adding a listener that is already attached.
	 */
	void addListener(L listener);

	void removeListener(L listener);
}
