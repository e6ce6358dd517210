/*
 * Validates and canonicalizes names used in name-value publishing.
 */
package prisato;

/**
 * Utility class that normalizes a name used in a name-value pair publish.
 * 
 *
 */
public class PublisherNameNormalizer
{
    /**
     * Null passes through only when okNull is true. Otherwise the name is trimmed, rejected if it
     * is empty or contains a single or double quote, and upper-cased, so "  order id " becomes
     * "ORDER ID".
     */
    public static String normalizeName(String name, boolean okNull)
    {
        if (okNull && name == null)
            return null;
        
        if (name == null)
            throw new IllegalArgumentException(
                ErrorMessages.makeNullOrEmptyError("name"));
        name = name.trim();
        if (name.equals(""))
            throw new  IllegalArgumentException(
                    ErrorMessages.makeNullOrEmptyError("name"));
        if (name.indexOf("'") != -1)
            throw new IllegalArgumentException(
                    ErrorMessages.makeTickOrQuoteInTypeName(name));
        if (name.indexOf("\"") != -1)
            throw new IllegalArgumentException(
                ErrorMessages.makeTickOrQuoteInTypeName(name));
        
        return name.toUpperCase();
    }
    
    /**
     * Rejects null, since okNull is false here.
     */
    public static String normalizeName(String name)
    {
        return normalizeName(name, false);
    }
}
