/*
 * Composite that needs at least one subcomponent and accepts no groups or line items as children.
 */
package prisato.variables.businessprocessmanagement;

import flux.EngineException;
import flux.bpm.FormComponent;
import flux.bpm.LineItemFormComponent;

import prisato.ErrorMessages;

public class LineItemFormComponentImpl extends CompositeFormComponentImpl
	implements LineItemFormComponent {

	public LineItemFormComponentImpl() {
		super(false);
	}

	public void add(final FormComponent formComponent) {
		// Rejects every CompositeFormComponentImpl, which covers both groups and line items;
		// setFormComponents also goes through this check.
		if (formComponent instanceof CompositeFormComponentImpl) {
			throw new IllegalArgumentException(
			    ErrorMessages.makeLineItemCannotHaveGroupsOrLineItems()
			);
		}
		super.add(formComponent);
	}

	protected void validateSpecificFormComponent() throws EngineException {
		super.validateSpecificFormComponent();
	}

}
