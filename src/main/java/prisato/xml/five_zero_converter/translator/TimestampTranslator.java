/*
 * Formats and parses java.sql.Timestamp values through a new EngineHelperImpl made on each call,
 * so both directions use that helper's format.
 */
package prisato.xml.five_zero_converter.translator;

import prisato.EngineHelperImpl;

import java.sql.Timestamp;

public class TimestampTranslator extends AbstractTranslator
{
    protected String valueToString(Object value) {
        return new EngineHelperImpl().makeTimestamp((Timestamp)value);
    }

    public Object stringToObject(String xmlValue) {
        return new EngineHelperImpl().makeTimestamp(xmlValue);
    }
}
