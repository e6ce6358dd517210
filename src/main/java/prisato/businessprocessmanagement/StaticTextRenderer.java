/*
 * Renders a static text component by appending its description unchanged. It is never hidden,
 * reports no existing data, emits no disable script and adds nothing to the form data.
 */
package prisato.businessprocessmanagement;

import flux.bpm.FormComponent;

import prisato.variables.businessprocessmanagement.StaticTextFormComponentImpl;

import java.util.List;
import java.util.Map;

public class StaticTextRenderer extends Renderer {

	protected boolean isHidden (Map existingData) {
		return false;
	}

	public void render (Map existingData, StringBuffer sb, boolean isHtmlOnly) {
		sb.append (((StaticTextFormComponentImpl)component).getDescription());
	}

	public boolean hasExistingData(Map existingData) { return false; }

	protected void makeDisableJavascript (StringBuffer sb, boolean disabled, Map existingData) {
		//nothing
	}

	/**
	 * Overridden as a no-op, so the base required-field check in getFormData never reports this
	 * component.
	 */
	public void getFormData (Map parameterMap, Map data, List errorMessages) {
		//nothing
	}

	protected Object getValueIfParameterWasNull() {
		return null;
	}

	public StaticTextRenderer(FormComponent component, long componentId) {
		super(component, componentId);
	}
}
