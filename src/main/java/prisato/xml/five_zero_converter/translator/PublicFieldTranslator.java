/*
 * Writes an object as a fields element holding one field per entry from
 * PublicFieldFinder.getVariableFields, each with the field's name and the element
 * FlowChartToXml5_0 builds for its value. The references list records each object written this
 * way, and its index becomes the instance-number. A later visit to the same object writes only a
 * value element that carries that number. Reading from a plain string yields null.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

import prisato.store.sql.persist.PublicFieldFinder;
import prisato.xml.five_zero_converter.FlowChartToXml5_0;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This translator can be applied to all objects.
 */
public class PublicFieldTranslator implements Translator
{
    private static final int NOT_PRESENT = -1;

    public PublicFieldTranslator() {}

    public Element persist(Document document, Object value, LinkedList references)
        throws EngineException, IllegalAccessException
    {
        Element fields = null;
        // The number is taken before the object is added. For example, with two objects already
        // recorded, a new object gets instance-number 2 and lands at index 2.
        int indexOfReference = getIndex(value, references);
        if (indexOfReference == NOT_PRESENT) {
            fields = document.createElement("fields");
            fields.setAttribute("instance-number", references.size() + "");
            // The object is added before its fields are walked, so any nested persist on this same
            // list during the walk finds it already present.
            references.add(value);
            Set publicFields = PublicFieldFinder.getVariableFields(value.getClass());
            for (Iterator it = publicFields.iterator(); it.hasNext(); ) {
                Field publicField = (Field)it.next();
                fields.appendChild(translateField(document, value, publicField, references));
            }
        }
        else {
            // Already persisted: only refer to the earlier instance.
            fields = document.createElement("value");
            fields.setAttribute("instance-number", indexOfReference + "");
        }
        return fields;
    }

    private final int getIndex(Object value, List references) {
        for (int i = 0; i < references.size(); ++i) {
            Object o = references.get(i);
            // The comparison is by identity, so two distinct but equal objects still get separate
            // entries.
            if (o == value) {
                return i;
            }
        }
        return NOT_PRESENT;
    }

    private final Node translateField(Document document, Object value, Field publicField, LinkedList references)
        throws EngineException, IllegalAccessException
    {
        Object fieldValue = publicField.get(value);
        Element field = document.createElement("field");
        Element name = document.createElement("name");
        name.appendChild(document.createTextNode(publicField.getName()));
        field.appendChild(name);
        field.appendChild(new FlowChartToXml5_0(document, references).
            makeVariableElement(fieldValue, true));
        return field;
    }

    public Object stringToObject(String xmlValue) {
        // Objects with public fields are not restored from a plain string.
        return null;
    }
}
