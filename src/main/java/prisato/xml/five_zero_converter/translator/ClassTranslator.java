/*
 * Stores a Class by its name and restores it through ClassForName.forName, wrapping a
 * ClassNotFoundException in EngineException.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

import prisato.ClassForName;

public class ClassTranslator
    extends AbstractTranslator
{
    public ClassTranslator()
    {
    }

    protected String valueToString(Object value)
    {
        // getName gives the binary name, so a nested class appears as java.util.Map$Entry rather
        // than java.util.Map.Entry.
        return ((Class)value).getName();
    }

    public Object stringToObject(String xmlValue)
        throws EngineException
    {
        try {
            return ClassForName.forName(xmlValue);
        }
        catch (ClassNotFoundException ex) {
            throw new EngineException(ex);
        }
    }
}
