/*
 * Builds the type map from the XML factory's map, then removes the byte array class entry. The
 * byte[] Class object is looked up by name once and cached in a static field. A failed lookup
 * becomes NoClassDefFoundError.
 */
package prisato.runtimedatamap;

import prisato.xml.five_zero_converter.translator.XmlTypeMapFactory;

import java.util.Map;

public class RuntimeDataMapTypeMapFactory extends XmlTypeMapFactory
{
    public Map makeMap()
    {
        Map map = super.makeMap();
        addCustom(map);
        return map;
    }

    protected void addCustom(Map map)
    {
        // byte arrays get no mapping here
        map.remove(byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B")));
    }

    private static Class byteArrayClass;

    static Class classForName(String cn)
    {
        try
        {
            return Class.forName(cn);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
