/*
 * Writes a map as an element with the configured name that holds one map-item per entry, in the
 * map's iteration order. Each map-item has a map-key child and a map-value child, both built by
 * FlowChartToXml5_0. A sorted map with a comparator also records that comparator's class name, and
 * reading from a plain string yields null.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

import prisato.xml.five_zero_converter.FlowChartToXml5_0;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MapTranslator implements Translator
{
    /**
     * This field is set at the start of each persist call and read by persistMapItem, so
     * persistMapItem works only after persist has set it for the current document.
     */
    private FlowChartToXml5_0 flowChartToXml;
    private String elementName;

    public MapTranslator(String elementName) {
        this.elementName = elementName;
    }

    public Element persist(Document document, Object value, LinkedList references)
        throws EngineException, IllegalAccessException
    {
        Element mapElement = document.createElement(elementName);
        Map map = (Map)value;
        appendComparator(mapElement, map);
        // The converter is built on the caller's references list, so keys and values share that
        // list with the rest of the document.
        flowChartToXml = new FlowChartToXml5_0(document, references);
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            mapElement.appendChild(persistMapItem(document, entry));
        }
        return mapElement;
    }

    private final void appendComparator(Element mapElement, Map map) {
        if (map instanceof SortedMap) {
            Comparator c = ((SortedMap)map).comparator();
            if (c != null) {
                mapElement.setAttribute("comparator", c.getClass().getName());
            }
        }
    }

    private final Node persistMapItem(Document document, Map.Entry entry)
        throws EngineException, IllegalAccessException
    {
        Element key = document.createElement("map-key");
        key.appendChild(flowChartToXml.makeVariableElement(entry.getKey(), false));
        Element value = document.createElement("map-value");
        value.appendChild(flowChartToXml.makeVariableElement(entry.getValue(), false));
        Element item = document.createElement("map-item");
        item.appendChild(key);
        item.appendChild(value);
        return item;
    }

    public Object stringToObject(String xmlValue) {
        // Maps are not restored from a plain string.
        return null;
    }
}
