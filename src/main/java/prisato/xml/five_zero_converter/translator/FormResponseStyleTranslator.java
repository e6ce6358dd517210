/*
 * Writes a form response style through toString and restores it with FormResponseStyle.getInstance
 * on the same text.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;
import flux.bpm.FormResponseStyle;

public class FormResponseStyleTranslator extends AbstractTranslator
{
    public FormResponseStyleTranslator() {}

    public Object stringToObject(String xmlValue) throws EngineException {
        return FormResponseStyle.getInstance(xmlValue);
    }
}
