package flux.messaging;

import java.io.Serializable;

/**
 * This interface iterates over the list of publishers
 *
 * @see flux.messaging.Publisher
 */
public interface PublisherIterator  extends Serializable
{
    /**
     * Returns true if the iteration has more elements.
     *
     * @return <code>true</code> if the iterator has more elements.
     */
    public boolean hasNext();

    /**
     * Returns the next publisher in the iteration.
     *
     * @return The next <var>publisher</var> in the iteration.
     *
     * @see flux.messaging.Publisher
     */
    public Publisher next();


}
