/*
 * Stores a byte array as Base64 text inside a CDATA section of a value element, and on reading
 * passes the text to Base64.decode. getByteArray is the hook that turns a value into bytes, so
 * subclasses can store other objects the same way. Any IOException it raises is rethrown from
 * persist as EngineException.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

import prisato.util.Base64;

import java.io.IOException;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ByteArrayTranslator implements Translator
{
    public ByteArrayTranslator() {}

    public Element persist(Document document, Object value, LinkedList references)
        throws EngineException, IllegalAccessException
    {
        Element valueElement = document.createElement("value");
        try {
            valueElement.appendChild(document.createCDATASection(valueToString(value)));
            return valueElement;
        }
        catch (IOException ex) {
            throw new EngineException(ex);
        }
    }

    private final String valueToString(Object value)
        throws IOException
    {
        byte[] array = getByteArray(value);
        return Base64.encodeBytes(array);
    }

    protected byte[] getByteArray(Object value)
        throws IOException
    {
        // In the default case the value must already be a byte array, otherwise this cast throws
        // ClassCastException.
        return (byte[])value;
    }

    public Object stringToObject(String xmlValue) throws EngineException {
        return Base64.decode(xmlValue);
    }
}
