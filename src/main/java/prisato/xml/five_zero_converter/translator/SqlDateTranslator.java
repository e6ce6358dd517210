/*
 * Parses with the date translator's rules, then wraps the result's millisecond time in a
 * java.sql.Date.
 */
package prisato.xml.five_zero_converter.translator;

import java.util.Date;

public class SqlDateTranslator extends DateTranslator
{
    public SqlDateTranslator() {}

    public Object stringToObject(String xmlValue) {
        Date d = (Date)super.stringToObject(xmlValue);
        return new java.sql.Date(d.getTime());
    }
}
