/*
 * A catalog node whose children come from a factory built by reflection: loadChildren invokes the
 * stored method on the stored factoryFactory object and passes the resulting factory to
 * makeChildren.
 */
package prisato;

import flux.CatalogNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.SortedSet;

class FactoryCatalogNodeImpl extends AbstractFactoryCatalogNode implements CatalogNode {
    protected SortedSet loadChildren() {
        Object factoryInstance = createFactory();
        return makeChildren(factoryInstance);
    }

    private final Object createFactory() {
        try {
            // The method is invoked with no arguments, and any reflection failure is wrapped in an
            // unchecked NestedIllegalStateException.
            return methodToCreateFactoryInsance.invoke(factoryFactory);
        } catch (IllegalAccessException e) {
            throw new NestedIllegalStateException(e);
        } catch (IllegalArgumentException e) {
            throw new NestedIllegalStateException(e);
        } catch (InvocationTargetException e) {
            // When the invoked method throws ClassNotFoundException, that unwrapped cause goes
            // into a new Exception instead of the InvocationTargetException.
            if ( e.getTargetException() instanceof ClassNotFoundException ) {
                throw new NestedIllegalStateException(new Exception(e.getTargetException()));
            } else {
                throw new NestedIllegalStateException(e);
            }
        }
    }

    FactoryCatalogNodeImpl(String name, Object factoryFactory, Method methodToCreateFactoryInsance) {
        super(name);
        this.factoryFactory = factoryFactory;
        this.methodToCreateFactoryInsance = methodToCreateFactoryInsance;
    }

    private final Object factoryFactory;
    private final Method methodToCreateFactoryInsance;
}
