package prisato.util.substitution;

/**
 * thrown when an element is not found.
 *
 */
public class ElementNotFoundException extends java.lang.Exception
{	
}
