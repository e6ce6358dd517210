/*
 * Runs every MessageIterator call on a MessageThread. Each method wraps its call in a Handler
 * whose doit performs it on the wrapped iterator. The handler goes to thread.handleRequest with
 * the result class, or null when nothing is returned. The wrapped iterator is itself obtained on
 * that thread, through a Review or ReviewFiltered handler run by the constructor. close closes the
 * iterator on the thread, interrupts the thread only when startedThread is set, and then hands
 * this object to RmiUnexporter.
 */
package prisato.messaging;

import flux.EngineException;
import flux.messaging.Message;
import flux.messaging.MessageAdministrator;
import flux.messaging.MessageIterator;
import flux.messaging.MessageState;

import prisato.rmi.AbstractRemoteThreaded;
import prisato.rmi.MessageThread;
import prisato.rmi.RmiUnexporter;

import java.rmi.RemoteException;

/**
 * A threaded version of a 'MessageIterator' object.
 */

public class MessageIteratorThreaded extends AbstractRemoteThreaded implements
		MessageIterator {

	/**
	 * Iterator returned by the review handler in the constructor; every later handler is given
	 * this reference.
	 */
	private MessageIterator iterator;

	public void remove() throws EngineException, RemoteException {
		// The result class is null because Remove.doit returns nothing.
		thread.handleRequest(new Remove(iterator), null);
	}

	public Message next() throws EngineException, RemoteException {
		return (Message) thread.handleRequest(new Next(iterator), Message.class);
	}

	public boolean hasNext() throws EngineException, RemoteException {
		// Goes through handleRequestForBoolean because HasNext boxes its answer in a Boolean.
		return thread.handleRequestForBoolean(new HasNext(iterator));
	}

	public void close() throws EngineException, RemoteException {
		// The close request is handled before the thread is interrupted.
		thread.handleRequest(new Close(iterator), null);
		if (startedThread) {
			thread.interrupt();
		}
		// Constructed only for its effect on this object; the instance is not kept.
		new RmiUnexporter(this);
	}

	public MessageIteratorThreaded(int rmiPort, MessageThread thread,
			MessageAdministrator admin, String queue, MessageState state,
			String selector) throws EngineException, RemoteException {
		super(rmiPort, thread);
		// The review call runs on the message thread, like every later iterator call.
		this.iterator = (MessageIterator) this.thread.handleRequest(new ReviewFiltered(admin, queue,
						state, selector), MessageIterator.class);
	}

	public MessageIteratorThreaded(int rmiPort, MessageThread thread,
			MessageAdministrator admin, String queue) throws EngineException,
			RemoteException {
		super(rmiPort, thread);
		this.iterator = (MessageIterator) this.thread.handleRequest(new Review(admin, queue),
						MessageIterator.class);
	}

	private class Remove implements MessageThread.Handler {

		private MessageIterator iterator;

		public Object doit() throws EngineException, RemoteException {
			iterator.remove();
			return null;
		}

		Remove(MessageIterator iterator) {
			this.iterator = iterator;
		}

	}

	private class Next implements MessageThread.Handler {

		private MessageIterator iterator;

		public Object doit() throws EngineException, RemoteException {
			return iterator.next();
		}

		Next(MessageIterator iterator) {
			this.iterator = iterator;
		}

	}

	private class HasNext implements MessageThread.Handler {

		private MessageIterator iterator;

		public Object doit() throws EngineException, RemoteException {
			// doit returns Object, so the boolean is boxed.
			return new Boolean(iterator.hasNext());
		}

		HasNext(MessageIterator iterator) {
			this.iterator = iterator;
		}

	}

	private class Close implements MessageThread.Handler {

		private MessageIterator iterator;

		public Object doit() throws EngineException, RemoteException {
			iterator.close();
			return null;
		}

		Close(MessageIterator iterator) {
			this.iterator = iterator;
		}

	}

	//------------- Init request classes ---------------

	private static class ReviewFiltered implements MessageThread.Handler {

		private MessageAdministrator admin;
		private final String queue;
		private final MessageState state;
		private final String selector;

		/**
		 * Forwards queue, state and selector unchanged to the administrator's filtered review.
		 */
		public Object doit() throws EngineException, RemoteException {
			return admin.review(queue, state, selector);
		}

		public ReviewFiltered(MessageAdministrator admin, String queue,
				MessageState state, String selector) {
			this.admin = admin;
			this.queue = queue;
			this.state = state;
			this.selector = selector;
		}

	}

	private static class Review implements MessageThread.Handler {

		private MessageAdministrator admin;
		private final String queue;

		public Object doit() throws EngineException, RemoteException {
			// Unfiltered review of the whole queue.
			return admin.review(queue);
		}

		public Review(MessageAdministrator admin, String queue) {
			this.admin = admin;
			this.queue = queue;
		}

	}

}
