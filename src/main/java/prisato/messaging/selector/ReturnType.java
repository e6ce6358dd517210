package prisato.messaging.selector;

/**
 * Fixed set of type tags for parse-time checks; the private constructor makes the four constants
 * the only instances, so they are compared with ==.
 */
public class ReturnType {
	public static final ReturnType String = new ReturnType("String");
	public static final ReturnType ThreeValuedLogic = new ReturnType("ThreeValuedLogic");	
	public static final ReturnType Number = new ReturnType("Number");
	public static final ReturnType Unknown = new ReturnType("Unknown");	
	
	
	private final String myName;

	public String toString() {
		return myName;
	}

	private ReturnType(final String name) {
		myName = name;
	}
}
