/*
 * Pairs a message publisher's name with its message count and orders entries by name.
 */
package prisato.core.heartbeat;

import flux.audittrail.status.MessagePublisherInfo;

public class MessageInformationImplPublisher implements MessagePublisherInfo
{
    private final String publisherName;

    private final long numberOfMessages;

    public String getMessagePublisherName()
    {
        return publisherName;
    }

    public long getMessageCount()
    {
        return numberOfMessages;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo( Object o )
    {
        // Orders by publisher name alone, in case-sensitive String order, so two entries with the
        // same name compare as 0 whatever their counts; a null name or an argument of another
        // class throws.
        MessageInformationImplPublisher other = (MessageInformationImplPublisher) o;
        return publisherName.compareTo( other.publisherName );
    }

    /**
     * @param publisher
     * @param numberOfMessages
     */
    public MessageInformationImplPublisher( String publisher, long numberOfMessages )
    {
        this.publisherName = publisher;
        this.numberOfMessages = numberOfMessages;
    }

}
