/*
 * Combines two operands with three-valued OR, where TRUE on either side wins.
 */
package prisato.messaging.selector;

public class OrSelector extends AbstractBooleanSelector {
	
	protected ThreeValuedLogic evaluate(final ThreeValuedLogic left, final ThreeValuedLogic right) {
		return ThreeValuedLogic.or(left, right);
	}	
}
