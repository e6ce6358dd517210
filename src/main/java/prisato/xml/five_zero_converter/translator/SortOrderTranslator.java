/*
 * Writes a sort order through its toString text and restores it with SortOrder.getInstance on the
 * same text.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;
import flux.file.SortOrder;

public class SortOrderTranslator extends AbstractTranslator
{
    public SortOrderTranslator() {}

    protected String valueToString(Object value) {
        return value.toString();
    }

    public Object stringToObject(String xmlValue) throws EngineException {
        return SortOrder.getInstance(xmlValue);
    }
}
