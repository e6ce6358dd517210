/*
 * Ordered, duplicate-free list of subcomponents shared by choice and composite form components.
 * Typed subclasses wrap the protected generic methods. Adding rejects null, an object already
 * present and the composite itself. Moves, lookups and removals work from the index found by
 * equals through indexOf.
 */
package prisato.variables.businessprocessmanagement;

import prisato.ErrorMessages;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericComposite
	extends AbstractFormComponent
	{

	/**
	 * Public and mutable, so code writing to it directly skips the checks in validateForAdd.
	 */
	public List subcomponents = new ArrayList();

	public void clear() {
		this.subcomponents.clear();
	}

	/**
	 * Only used to name the missing argument in null-error messages.
	 */
	final private String name;

	protected GenericComposite(final String nameForNullMeesages) {
		name = nameForNullMeesages;
	}

	protected void genericAdd(final Object formComponent) {
		validateForAdd(formComponent);
		subcomponents.add(formComponent);
	}

	protected void genericAdd(final int position, final Object formComponent) {
		validateForAdd(formComponent);
		subcomponents.add(position, formComponent);
	}

	protected void genericRemove(final Object object) {
		subcomponents.remove(object);
	}

	protected List get() {
		// Shallow copy: callers can reorder or shrink it without touching subcomponents, but the
		// elements are shared.
		return new ArrayList(subcomponents);
	}

	protected Object get(final int position) {
		return subcomponents.get(position);
	}

	protected int getPosition(final Object object) {
		return validateObjectIsPartOfGroup(object);
	}

	protected void moveDownOnePosition(final Object object) {
		// Moving down is a no-op for the last element. For example, in [a, b, c], moving b removes
		// index 1 to give [a, c], then inserts at 2 to give [a, c, b].
		moveComponent(object, subcomponents.size() - 1, 1);
	}

	protected void moveUpOnePosition(final Object object) {
		moveComponent(object, 0, -1);
	}

	final private void moveComponent(
		final Object object,
		final int limitForNoOp,
		final int positionAdjustment)
	{
		int index = validateObjectIsPartOfGroup(object);
		if (index == limitForNoOp) {
			return;
		}
		Object toMove = subcomponents.remove(index);
		// Removing first shifts later elements left, so index + 1 lands one place after the old
		// spot and index - 1 one place before it.
		subcomponents.add(index + positionAdjustment, toMove);
	}

	final private void validateForAdd(final Object object) {
		if (object == null) {
			throw new IllegalArgumentException(
			    ErrorMessages.makeNullError(name)
		    );
		}
		// Uses equals through contains, so an equal but distinct object also counts as already
		// added.
		if (subcomponents.contains(object)) {
			throw new IllegalArgumentException(
			    ErrorMessages.makeFormComponentHasAlreadyBeenAddedToGroup()
		    );
		}
		if (this == object) {
			throw new IllegalArgumentException(
			    ErrorMessages.makeFormComponentCannotBeAddedToItself()
	        );
		}
	}

	final private int validateObjectIsPartOfGroup(final Object object) {
		if (object == null) {
			throw new IllegalArgumentException(
			    ErrorMessages.makeNullError(name)
		    );
		}
		int index = subcomponents.indexOf(object);
		if (index < 0) {
			throw new IllegalArgumentException(
			    ErrorMessages.makeFormComponentHasNotBeenAddedToGroup()
	        );
		}
		return index;
	}

}
