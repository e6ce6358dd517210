package flux.messaging;

import java.util.Map;

/**
 * This interface represents a <code>MessageDefinition</code> that has
 * runtime message attributes.
 *
 * @see flux.messaging.MessageDefinition
 */
public interface RuntimeMessageDefinition extends MessageDefinition
{
    /**
     * Returns the runtime message body for this object.
     *
     * @return A <code>Map</code> (possibly empty).
     */
    public Map getRuntimeMessageBody();

    /**
     * Returns the runtime message properties for this object.
     *
     * @return A <code>Map</code> (possibly empty).
     */
    public Map getRuntimeMessageProperties();

    /**
     * Sets the runtime message <var>data</var>.
     *
     * @param data A <code>Map</code> instance or a class which implements
     *             the <code>Map</code> interface; must not be
     *             <code>null</code>.
     */
    public void setRuntimeMessageBody(Map data);

    /**
     * Sets the runtime message properties to <var>props</var>.
     *
     * @param props A <code>Map</code>; must not be <code>null</code>.
     */
    public void setRuntimeMessageProperties(Map props);
}
