/*
 * Formats and parses java.util.Date values through the engine helper obtained from Factory.
 * Parsing first tries helper.makeDate and, if that throws IllegalArgumentException, retries with
 * makeDateInDefaultTimeZone. The SQL date and time translators reuse this parsing.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineHelper;
import flux.Factory;

import java.util.Date;

public class DateTranslator extends AbstractTranslator
{
    private EngineHelper helper = Factory.makeInstance().makeEngineHelper();
    public DateTranslator() {}

    protected String valueToString(Object value) {
        return helper.makeDate((Date)value);
    }

    public Object stringToObject(String xmlValue) {
        try {
            return helper.makeDate(xmlValue);
        }
        catch (IllegalArgumentException ex) {
            // Fall back to parsing the date in the default time zone.
            return helper.makeDateInDefaultTimeZone(xmlValue);
        }
    }
}
