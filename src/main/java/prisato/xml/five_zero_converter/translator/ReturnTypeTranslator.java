/*
 * Writes a ForEachDelimitedTextFileAction return type through toString and restores it with
 * ReturnType.find on the same text.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;
import flux.file.ForEachDelimitedTextFileAction;

public class ReturnTypeTranslator extends AbstractTranslator
{
    public ReturnTypeTranslator() {}

    public Object stringToObject(String xmlValue) throws EngineException {
        return ForEachDelimitedTextFileAction.ReturnType.find(xmlValue);
    }
}
