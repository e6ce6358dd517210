/*
 * Writes a mail protocol through toString and restores it with MailProtocol.getInstance on the
 * same text.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;
import flux.notification.MailProtocol;

public class MailProtocolTranslator extends AbstractTranslator
{
    public MailProtocolTranslator() {}

    public Object stringToObject(String xmlValue) throws EngineException {
        return MailProtocol.getInstance(xmlValue);
    }
}
