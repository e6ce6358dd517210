/*
 * Choice form component that keeps its Choice objects in the ordered list inherited from
 * GenericComposite. Each add, move, lookup and remove is routed to the generic helpers, which
 * check for null and duplicates. It also carries the multiple-selection and all-required flags,
 * and fails validation when it holds no choices.
 */
package prisato.variables.businessprocessmanagement;

import flux.EngineException;
import flux.bpm.Choice;
import flux.bpm.ChoiceFormComponent;

import prisato.ErrorMessages;

import java.util.Iterator;
import java.util.List;

public class ChoiceFormComponentImpl extends GenericComposite implements ChoiceFormComponent {

	public boolean multivalued;
	public boolean allChoicesRequired;

	public ChoiceFormComponentImpl() {
	    // "choice" is the name used in the null-argument error messages raised by
	    // GenericComposite.
	    super("choice");
	}

	public boolean isAllChoicesRequired() {
		return allChoicesRequired;
	}

	public boolean isMultipleSelectionEnabled() {
		return multivalued;
	}

	public void setMultipleSelectionEnabled(final boolean enabled) {
		this.multivalued = enabled;
	}

	public List getChoices() {
		// Returns a copy of the list, so changing it does not change the component's choices.
		return get();
	}

	public void add(final Choice choice) {
		genericAdd(choice);
	}

	public void add(final int position, final Choice choice) {
		genericAdd(position, choice);
	}

	public Choice getChoice(final int position) {
		return (Choice)get(position);
	}

	public int getChoicePosition(final Choice choice) {
		return getPosition(choice);
	}

	public void moveUp(final Choice choice) {
		moveUpOnePosition(choice);
	}

	public void moveDown(final Choice choice) {
		moveDownOnePosition(choice);
	}

	public void remove(final Choice choice) {
		genericRemove(choice);
	}

	public void setAllChoicesRequired(final boolean allChoicesRequired) {
		this.allChoicesRequired = allChoicesRequired;
	}

	/**
	 * A null list clears all choices. Otherwise every element is checked before anything is
	 * cleared, so a non-Choice element, null included, throws IllegalArgumentException and leaves
	 * the current choices untouched.
	 */
	public void setChoices(final List choices) {
		if (choices == null) {
			clear();
			return;
		}
		Iterator iter = choices.iterator();
		while (iter.hasNext()) {
			Object possibleChoice = iter.next();
			if (!(possibleChoice instanceof Choice)) {
				// Stays null when the element itself is null, so the error message can show a
				// missing type.
				String nonChoiceType = null;
				if (possibleChoice != null) {
					nonChoiceType = possibleChoice.getClass().getName();
				}
				throw new IllegalArgumentException(
				    ErrorMessages.makeNotAChoiceError(
				        nonChoiceType, "choices", "Choice"
				    )
		        );
			}
		}
		// Clear and repopulate.
		clear();
		// Choices are re-added through add rather than straight into the list, so the null and
		// duplicate checks in genericAdd still apply.
		iter = choices.iterator();
		while (iter.hasNext()) {
			Choice choice = (Choice)iter.next();
			add(choice);
		}
	}

	/**
	 * A choice component is invalid with zero choices; its id goes into the error message.
	 */
	protected void validateSpecificFormComponent() throws EngineException {
		if (subcomponents.isEmpty()) {
			throw new EngineException(
			    ErrorMessages.makeChoiceFormComponentMustHaveChoices(getId())
		    );
		}
	}

}
