package prisato.messaging.selector;

/**
 * Three-valued truth values with their NOT, AND and OR tables. The private constructor limits
 * instances to the three constants, so every test uses ==.
 */
public class ThreeValuedLogic {
	public static final ThreeValuedLogic FALSE = new ThreeValuedLogic("FALSE");
	public static final ThreeValuedLogic TRUE = new ThreeValuedLogic("TRUE");
	public static final ThreeValuedLogic UNKNOWN = new ThreeValuedLogic("UNKNOWN");
	
	private final String myName;

	public String toString() {
		return myName;
	}

	public static ThreeValuedLogic convert(final boolean value) {
		if (value) {
			return TRUE;
		}
		return FALSE;
	}

	public static ThreeValuedLogic not(final ThreeValuedLogic threeValuedLogic) {
		if (threeValuedLogic == UNKNOWN) {
			return UNKNOWN;
		} else if (threeValuedLogic == TRUE) {
			return FALSE;
		}
		return TRUE;
	}

	public static ThreeValuedLogic and(final ThreeValuedLogic left, final ThreeValuedLogic right) {
		// FALSE dominates AND: FALSE with UNKNOWN gives FALSE, while TRUE with UNKNOWN gives
		// UNKNOWN.
		if (left == FALSE || right == FALSE) {
			return FALSE;
		} else if (left == TRUE && right == TRUE) {
			return TRUE;
		} else {
			return UNKNOWN;
		}
	}

	public static ThreeValuedLogic or(final ThreeValuedLogic left, final ThreeValuedLogic right) {
		// TRUE dominates OR: TRUE with UNKNOWN gives TRUE, and FALSE with UNKNOWN gives UNKNOWN.
		if (left == TRUE || right == TRUE) {
			return TRUE;
		} else if (left == UNKNOWN || right == UNKNOWN) {
			return UNKNOWN;
		}
		return FALSE;
	}

	private ThreeValuedLogic(final String name) {
		super();
		myName = name;
	}
}
