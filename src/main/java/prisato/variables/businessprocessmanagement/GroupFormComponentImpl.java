package prisato.variables.businessprocessmanagement;

import flux.EngineException;
import flux.bpm.GroupFormComponent;

import prisato.ErrorMessages;
import prisato.StringUtil;

/**
 * Group composite that may be empty and allows multiple selection by default. If guarded, it must
 * have a non-empty description to pass validation.
 */
public class GroupFormComponentImpl extends CompositeFormComponentImpl
	implements GroupFormComponent {

	public boolean guarded;
	public boolean chooseMoreThanOneSubgroup;

	public GroupFormComponentImpl() {
		super(true);
		chooseMoreThanOneSubgroup = true;
	}

	public boolean isGuarded() {
		return guarded;
	}

	public void setGuarded(final boolean guarded) {
		this.guarded = guarded;
	}

	public boolean isMultipleSelectionEnabled() {
		return chooseMoreThanOneSubgroup;
	}

	public void setMultipleSelectionEnabled(final boolean enabled) {
		this.chooseMoreThanOneSubgroup = enabled;
	}

	protected void validateSpecificFormComponent() throws EngineException {
		// Parent checks run first, so every child is verified before the guard label is checked.
		super.validateSpecificFormComponent();
		if (isGuarded()) {
			if (StringUtil.isNullOrEmpty(getDescription())) {
				throw new EngineException(
				    ErrorMessages.makeGroupNeedsALabelIfGuarded()
				);
			}
		}
	}

}
