/*
 * Parses with the date translator's rules, then wraps the result's millisecond time in a
 * java.sql.Time.
 */
package prisato.xml.five_zero_converter.translator;

import java.sql.Time;
import java.util.Date;

public class TimeTranslator extends DateTranslator
{
    public TimeTranslator() {}

    public Object stringToObject(String xmlValue) {
        Date d = (Date)super.stringToObject(xmlValue);
        return new Time(d.getTime());
    }
}
