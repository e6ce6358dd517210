/*
 * Stores a time zone by its ID and restores it with TimeZone.getTimeZone, which gives GMT for an
 * unknown ID instead of failing.
 */
package prisato.xml.five_zero_converter.translator;

import flux.EngineException;

import java.util.TimeZone;

public class TimeZoneTranslator extends AbstractTranslator
{
    public TimeZoneTranslator() {}

    protected String valueToString(Object value) {
        return ((TimeZone)value).getID();
    }

    public Object stringToObject(String xmlValue) throws EngineException {
        return TimeZone.getTimeZone(xmlValue);
    }
}
