/*
 * Logical AND, combined by ThreeValuedLogic.and after AbstractBooleanSelector evaluates both
 * operands.
 */
package prisato.messaging.selector;

public class AndSelector extends AbstractBooleanSelector {
    protected ThreeValuedLogic evaluate(ThreeValuedLogic left, ThreeValuedLogic right) {
        return ThreeValuedLogic.and(left, right);
    }
}
