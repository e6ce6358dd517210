package flux.messaging;

import java.io.Serializable;

/**
 * A Publisher is the destination for messages. Subscribers subscribe to publishers to receive messages. The
 * Flux messaging system supports both broadcast style and queue-based publisher types. Each OpenFlux Publisher
 * has a unique name defined within the Namespace where the Publisher exists.
 */
public interface Publisher extends Cloneable, Serializable
{
    /**
     * The optional expiration that specifies when messages published to this Publisher
     * will expire. Specified in a flexible Date format for possible relative expiration dates.
     */
    String EXPIRATION         = "expiration";

    /**
     * The constructor default for expiration
     */
    String DEFAULT_EXPIRATION = "+w"; // Default to week expiration

    /**
     * The ability to specify that no max_messages filter is desired. This is different
     * from leaving the max_messages parameter null.
     */
    int INFINITY = -1;

    /**
     * The optional max_messages specifies the maximum number of messages on the Publisher before a
     * new message being submitted is filtered out. If this value is left null, there is
     * no max_messages filter
     */
    String MAX_MESSAGES = "max_messages";

    /**
     * The constructor default for max_messages
     */
    long DEFAULT_MAX_MESSAGES = INFINITY;

    /**
     * The name of the publisher. This must be a simple String that represents the name. Publisher names
     * cannot contain wildcard characters
     */
    String NAME           = "name";

    /**
     * Indicates whether or not the publisher is accepting messages. Subscribers may submit messages to
     * any publisher that is or is not currently paused. But messages are only delivered to subscribers
     * if the publisher is not paused.
     */
    String PAUSED         = "paused";

    /**
     * The constructor default for paused
     */
    boolean DEFAULT_PAUSED   = false;  // default to not paused

     /**
     * The type of publisher being created. This can be one of the PublishingStyle types
     */
    String PUBLISHING_STYLE = "publishing_style";

     /**
     * The constructor default for publishing_style
     */
    PublishingStyle DEFAULT_PUBLISHING_STYLE = PublishingStyle.QUEUE_IMMEDIATE_RECEPTION;  // default to queue immediate reception

    /**
     * The configured maximum number of messages the queue will accept before filtering incoming messages. This
     * is only configurable for queue-based Publishers. Topic style Publishers will always report this as infinity (-1)
     *
     * @return a long integer representing the configured maximum length for the Publisher
     */
    public long getMaxMessages();

    /**
     * The configured expiration date for messages on this Publisher
     *
     * @return a String representing the expiration date
     */
    public String getExpiration();

    /**
     * A unique name for the Publisher
     *
     * @return the String name defined for the Publisher
     */

    public String getName();

    /**
     * Whether or not the publisher is currently paused. This also specifies whether or not messages will
     * be delivered to subscribers.
     *
     * @return a Boolean that determines whether or not the Publisher is currently paused
     */
    public boolean isPaused();

    /**
     * Configures the Publishing style to either Topic or Queue with various lifetime settings
     *
     * @return a PublishingStyle representing the style of requested publisher
     */
    public PublishingStyle getPublishingStyle();

    /**
     * Sets the maximum number of messages length for a Publisher
     *
     * @param maxMessages the maximum number of messages to set for the Publisher
     */
    public void setMaxMessages(long maxMessages);

    /**
     * Sets the expiration date for a Publisher
     *
     * @param expiration a String representing an expiration date
     */
    public void setExpiration(String expiration);

    /**
     * Sets a unique name for a Publisher
     *
     * @param name a String uniquely identifying the Publisher within a Namespace
     */
    public void setName(String name);

    /**
     * Sets the publishing style of a Publisher
     *
     * @param publishingStyle the PublishingStyle to set for the Publisher
     */
    public void setPublishingStyle(PublishingStyle publishingStyle);

    /**
    * A Publisher can be paused or resumed. While paused it will accept messages from Publishers,
    * but will not release messages to be taken from its queue by Subscribers. All the messages that arrive in the
     * queue during a pause are still accessible from a Publishers message Administrator and can be removed or
     * processed as Subscribers if the publisher is resumed
    */
    void pause();


   /**
     * A Publisher can be paused or resumed. While paused it will accept messages from Publishers,
     * but will not release messages to be taken from its queue by Subscribers. All the messages that arrive in the
     * queue during a pause are still accessible from a Publishers message Administrator and can be removed or
     * processed as Subscribers if the publisher is resumed
     */
    void resume();

}
