package prisato.xml.five_zero_converter.translator;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Writes an array element by element, as an array element holding one array-item per element.
 */
public class ArrayTranslator extends CollectionTranslator
{
    public ArrayTranslator() {
        super(ARRAY);
    }

    /**
     * Copies the elements, primitive ones boxed, into a list in index order.
     */
    protected Collection castValueToCollection(Object value) {
        // Throws IllegalArgumentException when the value is not an array. An empty array gives an
        // empty list.
        int length = Array.getLength(value);
        List list = new ArrayList(length);
        for (int i = 0; i < length; i++) {
            list.add(Array.get(value, i));
        }
        return list;
    }
}
