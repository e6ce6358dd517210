/*
 * Renders a choice form component as a group of inputs, using checkboxes when multiple selection
 * is enabled and radio buttons otherwise. Each choice gets the id of the component followed by "_"
 * and its index. The same id scheme is used for focus, the validation script and the disable
 * script, so all of them address the same elements. The group shares one name, and each option's
 * value is its index.
 */
package prisato.businessprocessmanagement;

import flux.bpm.Choice;
import flux.bpm.ChoiceFormComponent;
import flux.bpm.FormComponent;

import prisato.StringUtil;

import java.util.Map;

public class CheckboxOrRadioOptionRenderer extends AbstractChoiceRenderer {
	private static final String MULTIVALUED = "checkbox";
	private static final String SINGLE_VALUED = "radio";
	private final String javascriptFunction;
	private final String type;

	@Override
	public String getFocusField() {
		// Focus goes to the first option, whose id ends in _0.
		return this.getIdAsString() + "_" + 0;
	}

	@Override
	public void renderValidateScript(StringBuffer sb, Map existingData) {
		// The script is emitted only for a required, editable, visible component. Example with
		// three choices that are not all required: if(!(form.x_0.checked || form.x_1.checked ||
		// form.x_2.checked )). When all choices are required, && replaces ||.
		if (component.isRequired() && component.isReadonly() == false && this.isHidden(existingData) == false) {
			sb.append("if(!(");
			int size = ((ChoiceFormComponent) component).getChoices().size();
			for (int i = 0; i < size; i++) {
				sb.append("form." + this.getIdAsString() + "_" + i + ".checked ");
				if (i < size - 1) {
					if(((ChoiceFormComponent)component).isAllChoicesRequired() == false)  sb.append("|| ");
					else sb.append("&& ");
				}
			}
			sb.append(")){\n");
			this.appendValidationErrorMessage(sb);
			sb.append("}\n");
		}
	}

	@Override
	protected String renderOneOption(Choice choice, int optionNumber, Map selectedItems, boolean isHtmlOnly) {
		// The label's "for" matches the input id, so clicking the description toggles the option.
		// The submitted value is the option index, not the description.
		String optionString = "<input" + makeAttribute("id", this.getIdAsString() + "_" + optionNumber) + makeAttribute("name", this.getIdAsString()) 
							+ makeAttribute("type", type) + makeAttribute("value", String.valueOf(optionNumber))+ isChecked(choice, selectedItems) + makeDisabledAttribute() 
							+ makeOnClickAttribute() + "></input>"
							+ "<label" + makeAttribute("for", this.getIdAsString() + "_" + optionNumber) + ">" 
							+ choice.getDescription() + "</label><br></br>\n";
		StringBuffer sb = new StringBuffer(optionString);
		return sb.toString();
	}

	@Override
	protected String getHeader() {
		return "";
	}

	@Override
	protected String getFooter() {
		return "";
	}

	@Override
	protected void makeDisableJavascript(StringBuffer sb, boolean disabled, Map existingData) {
		// Emits one disable fragment per option, because every option is its own element.
		int size = ((ChoiceFormComponent) component).getChoices().size();
		for (int i = 0; i < size; i++)
			this.makeDisableJavascriptFragment(sb, this.getIdAsString() + "_" + i, disabled);
	}

	private static final String determineType(ChoiceFormComponent choice) {
		if (choice.isMultipleSelectionEnabled()) return MULTIVALUED;
		return SINGLE_VALUED;
	}

	private final String makeOnClickAttribute() {
		if (StringUtil.isNullOrEmpty(javascriptFunction)) return "";
		return makeAttribute("onclick", javascriptFunction);
	}

	public CheckboxOrRadioOptionRenderer(FormComponent component, long componentId) {
		this(component, componentId, null);
	}

	/**
	 * Derives the input type from the component. A component that is not a ChoiceFormComponent
	 * fails the cast here.
	 */
	public CheckboxOrRadioOptionRenderer(FormComponent component, long componentId, String onclickJavascript) {
		this(component, componentId, onclickJavascript, determineType((ChoiceFormComponent) component));
	}

	/**
	 * Lets the caller force the input type instead of deriving it from the component.
	 */
	public CheckboxOrRadioOptionRenderer(FormComponent component, long componentId, String onclickJavascript, String type) {
		super(component, componentId, "checked");
		this.type = type;
		this.javascriptFunction = onclickJavascript; 
	}
}
