/*
 * Writes a collection as an element named by its selector, with one item element per member in
 * iteration order. Each item wraps the element that FlowChartToXml5_0 builds for that member.
 * Every member is written against the caller's references list. A sorted set with a comparator
 * also records that comparator's class name, and reading from a plain string yields null.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

import prisato.xml.five_zero_converter.FlowChartToXml5_0;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CollectionTranslator implements Translator
{
    /**
     * Each selector pairs a container element name with an item element name. Set and sorted set
     * share set-item and differ only in the container name.
     */
    static final CollectionSelector LIST = new CollectionSelector("list", "list-item");
    static final CollectionSelector ARRAY = new CollectionSelector("array", "array-item");
    static final CollectionSelector SET = new CollectionSelector("set", "set-item");
    static final CollectionSelector SORTED_SET = new CollectionSelector("sorted-set", "set-item");
    private final CollectionSelector selector;

    public CollectionTranslator(CollectionSelector selector) {
        this.selector = selector;
    }

    public Element persist(Document document, Object value, LinkedList references)
        throws EngineException, IllegalAccessException
    {
        Element collectionElement = document.createElement(selector.getCollection());
        appendComparator(collectionElement, value);
        Collection list = castValueToCollection(value);
        // A new converter is made on each call, but it is built on the caller's references list,
        // so members see every object already recorded in it.
        FlowChartToXml5_0 flowChartToXml = new FlowChartToXml5_0(document, references);
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Object o = it.next();
            Element item = document.createElement(selector.getItem());
            item.appendChild(flowChartToXml.makeVariableElement(o, false));
            collectionElement.appendChild(item);
        }
        return collectionElement;
    }

    protected Collection castValueToCollection(Object value) {
        return (Collection)value;
    }

    private final void appendComparator(Element collectionElement, Object value) {
        if (value instanceof SortedSet) {
            SortedSet ss = (SortedSet)value;
            Comparator c = ss.comparator();
            // A set in natural order has a null comparator, so no attribute is written in that
            // case. Only the comparator's class name is kept, not its state.
            if (c != null) {
                collectionElement.setAttribute("comparator", c.getClass().getName());
            }
        }
    }

    public Object stringToObject(String xmlValue) {
        // Collections are not restored from a plain string.
        return null;
    }

    /**
     * Holds the pair of element names; its constructor is private, so only the constants above
     * create instances.
     */
    private static class CollectionSelector {
        private final String collection;
        private final String item;

        public String getCollection() {
            return collection;
        }

        public String getItem() {
            return item;
        }

        private CollectionSelector(String collection, String item) {
            this.collection = collection;
            this.item = item;
        }
    }
}
