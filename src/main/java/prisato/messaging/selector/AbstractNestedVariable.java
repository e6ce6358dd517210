/*
 * Evaluates one step of a nested property path. A null input short-circuits to null; otherwise the
 * subclass's doEvaluate extracts a value and the child continues the chain.
 */
package prisato.messaging.selector;

import flux.logging.Logger;

public abstract class AbstractNestedVariable implements NestedVariable {
    /**
     * The default is a NullNestedVariable, so a step with no explicit child still has a child to
     * delegate to.
     */
    private NestedVariable child = new NullNestedVariable();
    protected final String name;

    public void setChild(NestedVariable child) {
        this.child = child;
    }

    public Object evaluate(Object object, Logger log) {
        if (object == null) {
            return null;
        }
        Object value = doEvaluate(object, log);
        return child.evaluate(value, log);
    }

    protected abstract Object doEvaluate(Object object, Logger log);

    public AbstractNestedVariable(String name) {
        this.name = name;
    }
}
