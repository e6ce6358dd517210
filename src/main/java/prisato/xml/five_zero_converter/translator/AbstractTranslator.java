/*
 * Stores a value as the text of a single value element and rebuilds it from that text. Subclasses
 * supply stringToObject and may override valueToString to change how the value becomes text.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

abstract class AbstractTranslator implements Translator
{
    public Element persist(Document document, Object value, LinkedList references)
        throws EngineException, IllegalAccessException
    {
        Element valueElement = document.createElement("value");
        // The default valueToString calls toString, so a null value throws NullPointerException
        // here.
        Text textNode = document.createTextNode(valueToString(value));
        textNode.normalize();
        valueElement.appendChild(textNode);
        return valueElement;
    }

    protected String valueToString(Object value) {
        return value.toString();
    }

    abstract public Object stringToObject(String xmlValue) throws EngineException;
}
