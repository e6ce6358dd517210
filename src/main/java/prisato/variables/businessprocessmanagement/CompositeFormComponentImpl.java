/*
 * Base for form components that hold other form components in an ordered list. It routes add,
 * move, lookup and remove to GenericComposite. Subclasses decide through the constructor flag
 * whether an empty list is valid. Validation checks that emptiness rule and then verifies every
 * child in turn, so calling verify on a composite walks its whole subtree.
 */
package prisato.variables.businessprocessmanagement;

import flux.EngineException;
import flux.bpm.CompositeFormComponent;
import flux.bpm.FormComponent;

import prisato.ErrorMessages;

import java.util.Iterator;
import java.util.List;

public abstract class CompositeFormComponentImpl extends GenericComposite implements
        CompositeFormComponent {

    /**
     * Set once by the subclass: GroupFormComponentImpl passes true, LineItemFormComponentImpl
     * passes false.
     */
    final private boolean allowEmptySubcomponentList;

    public void add(final FormComponent formComponent) {
        genericAdd(formComponent);
    }

    public void add(final int position, final FormComponent formComponent) {
        genericAdd(position, formComponent);
    }

    public FormComponent getFormComponent(final int position) {
        return (FormComponent)get(position);
    }

    public List getFormComponents() {
        return get();
    }

    public int getFormComponentPosition(final FormComponent formComponent) {
        return getPosition(formComponent);
    }

    public void moveUp(final FormComponent formComponent) {
        moveUpOnePosition(formComponent);
    }

    public void moveDown(final FormComponent formComponent) {
        moveDownOnePosition(formComponent);
    }

    public void remove(final FormComponent formComponent) {
        genericRemove(formComponent);
    }

    /**
     * A null list clears the components. Otherwise all elements are type-checked first, so a bad
     * element throws before the current list is cleared.
     */
    public void setFormComponents(final List formComponents) {
        if (formComponents == null) {
            clear();
            return;
        }
        Iterator iter = formComponents.iterator();
        while (iter.hasNext()) {
            Object possibleFormComponent = iter.next();
            if (!(possibleFormComponent instanceof FormComponent)) {
                String nonFormComponentType = null;
                if (possibleFormComponent != null) {
                    nonFormComponentType = possibleFormComponent.getClass()
                            .getName();
                }
                throw new IllegalArgumentException(ErrorMessages
                    .makeNotAChoiceError(
                        nonFormComponentType,
                        "formComponents",
                        "FormComponent"
                    )
                );
            }
        }
        // Clear and repopulate.
        clear();
        // Repopulates through the overridable add, so a subclass rule such as
        // LineItemFormComponentImpl's ban on nested composites also applies here.
        iter = formComponents.iterator();
        while (iter.hasNext()) {
            FormComponent formComponent = (FormComponent)iter.next();
            add(formComponent);
        }
    }

    protected CompositeFormComponentImpl(final boolean allowEmptySubcomponentList) {
        // "component" is the name used in the null-argument error messages.
        super("component");
        this.allowEmptySubcomponentList = allowEmptySubcomponentList;
    }

    protected void validateSpecificFormComponent() throws EngineException {
		// The emptiness check runs before the children are verified, so an empty composite that
		// needs children fails here without looking at any child.
		if (subcomponents.isEmpty() && !allowEmptySubcomponentList) {
			throw new EngineException(
			    ErrorMessages.makeGroupComponentMustHaveSubcomponents(getId())
            );
		}
		Iterator it = subcomponents.iterator();
		while (it.hasNext()) {
		    FormComponent component = (FormComponent)it.next();
		    // The first child that fails verify throws, and the remaining children are not
		    // checked.
		    component.verify();
		}
	}

}
