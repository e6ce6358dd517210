package flux.messaging;

/**
 * This interface creates messaging objects used for Flux messaging and
 * messaging-based trigger creation.
 */
public interface MessagingHelper
{
    /**
     * Creates a <code>MessageDefinition</code>.
     *
     * @return A <code>MessageDefinition</code>.
     */
    public MessageDefinition makeMessageDefinition();

}
