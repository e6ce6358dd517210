package flux.messaging;

/**
 * This interface creates messaging objects used for Flux messaging and
 * messaging-based trigger creation.
 */
public interface MessagingFactory
{
    /**
     * Creates a <code>RuntimeMessageDefinition</code>.
     *
     * @return A <code>RuntimeMessageDefinition</code>.
     */
    public RuntimeMessageDefinition makeRuntimeMessageDefinition();

    /**
     * Creates a <code>MessageTrigger</code> and initializes its
     * publisher field to <var>publisher</var>.
     *
     * @param publisher A string representing the publisher to use
     *                  in the <code>MessageTrigger</code>.
     * @return A <code>MessageTrigger</code>.
     */
    public MessageTrigger makeMessageTrigger(String publisher);
}
