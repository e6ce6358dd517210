/*
 * Writes a mail content type through toString and restores it with MailContentType.getInstance on
 * the same text.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;
import flux.notification.MailContentType;

public class ContentTypeTranslator extends AbstractTranslator
{
    public ContentTypeTranslator() {}

    public Object stringToObject(String xmlValue) throws EngineException {
        return MailContentType.getInstance(xmlValue);
    }
}
