package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts one kind of value to an XML element and back from text; translators that write nested
 * elements return null from stringToObject.
 */
public interface Translator
{
    /**
     * Persists the value as an element of the document.
     * @param references objects already persisted, used to avoid
     * circular references
     */
    Element persist(Document document, Object value, LinkedList references)
        throws EngineException, IllegalAccessException;
    /**
     * This method is called for restoring the System class
     * e.g. new Integer("12");
     */
    Object stringToObject(String xmlValue)
        throws EngineException;
}
