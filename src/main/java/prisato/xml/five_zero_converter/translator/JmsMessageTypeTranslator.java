/*
 * Writes a JMS message type through toString and restores it with JmsMessageType.getInstance on
 * the same text.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;
import flux.j2ee.JmsMessageType;

public class JmsMessageTypeTranslator extends AbstractTranslator
{
    public JmsMessageTypeTranslator() {}

    public Object stringToObject(String xmlValue) throws EngineException {
        return JmsMessageType.getInstance(xmlValue);
    }
}
