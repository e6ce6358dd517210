/*
 * Pairs one set operation with one interval component, as read from element lists by the position
 * checks in the tree root. Two elements are equal only if they hold the very same component and
 * operation objects.
 */
package prisato.variables.businessinterval;

import flux.AllowableBusinessInterval;
import flux.BusinessIntervalElement;
import flux.BusinessIntervalOperation;

public class BusinessIntervalElementImpl implements BusinessIntervalElement {
    private BusinessIntervalOperation operation;
    private AllowableBusinessInterval component;

    public BusinessIntervalOperation getOperation() {
        return operation;
    }

    public AllowableBusinessInterval getComponent() {
        return component;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof BusinessIntervalElementImpl) {
            final BusinessIntervalElementImpl element = (BusinessIntervalElementImpl)o;
            return component == element.component && operation == element.operation;
        }
        return false;
    }

    public int hashCode() {
        int result;
        // Mixes the operation hash with the component hash; for example, hashes 3 and 5 give
        // 29*3+5 = 92. A null component leaves only the operation hash.
        result = operation.hashCode();
        if (component != null) {
            result = 29 * result + component.hashCode();
        }
        return result;
    }

    public BusinessIntervalElementImpl(BusinessIntervalOperation operation, AllowableBusinessInterval component) {
        this.operation = operation;
        this.component = component;
    }
}
