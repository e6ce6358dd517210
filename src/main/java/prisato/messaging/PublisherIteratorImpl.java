package prisato.messaging;

import flux.messaging.Publisher;
import flux.messaging.PublisherIterator;

import java.util.Set;

/**
    An implementation of PublisherIterator for PrisaTo
**/
public class PublisherIteratorImpl implements PublisherIterator {

	/**
        @see java.util.Iterator#hasNext()
     **/
	public boolean hasNext() {
		return getIterator().hasNext();
	}

	/**
        @see java.util.Iterator#next()
     **/
	public Publisher next() {
		return (Publisher) getIterator().next();
	}

	/**
        Lazily creates the iterator over the publisher set.
     **/
	private final java.util.Iterator getIterator() {
		// The iterator is created on first use, so it also iterates after the object is
		// deserialized, since the field is transient.
		if (iterator == null)
			iterator = publisherSet.iterator();
		return iterator;
	}

	public PublisherIteratorImpl(Set publisherSet) {
		this.publisherSet = publisherSet;
	}
	private Set publisherSet;
	private transient java.util.Iterator iterator;
}
