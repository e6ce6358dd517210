/*
 * Marks a null with a value element that has null="true" and no content. It ignores whatever value
 * is passed in, and reading any text yields null.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NullTranslator implements Translator
{
    public NullTranslator() {}

    public Element persist(Document document, Object value, LinkedList references)
        throws EngineException, IllegalAccessException
    {
        Element valueElement = document.createElement("value");
        valueElement.setAttribute("null", "true");
        return valueElement;
    }

    public Object stringToObject(String xmlValue) {
        return null;
    }
}
