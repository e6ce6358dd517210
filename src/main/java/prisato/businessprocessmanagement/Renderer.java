/*
 * Base for renderers that turn one form component into HTML, a client-side validation script and
 * parsed form values. Each renderer's HTML id and name are its prefix, an underscore, its numeric
 * id and its suffix, and every helper builds on that id. Subclasses supply the markup, the value
 * used when a parameter is absent, the hidden test and the disable script. getFormData and
 * verifyRequiredFields share the component's required, read-only and hidden-if-empty rules.
 */
package prisato.businessprocessmanagement;

import flux.EngineException;
import flux.bpm.FormComponent;

import prisato.ErrorMessages;
import prisato.StringUtil;
import prisato.variables.businessprocessmanagement.AbstractFormComponent;

import java.util.List;
import java.util.Map;

public abstract class Renderer {
	protected final long componentId;
	protected final AbstractFormComponent component;
	/**
	 * Either disabled or webPreview being set is enough to add the disabled attribute.
	 */
	protected boolean disabled = false;
	protected boolean webPreview = false;

	private boolean isLineItem = false;
	private String suffix = "";
	private String prefix = "";

	public abstract void render (Map existingData, StringBuffer sb, boolean isHtmlOnly);

	public abstract boolean hasExistingData (Map existingData);

	protected String makeIdAndNameAttributes() {
		return new StringBuffer()
		.append (makeAttribute("id", getIdAsString()))
		.append (makeAttribute("name", getIdAsString()))
		.toString();
	}

	/**
	 * Repeats the name as the value, for example makeAttribute("disabled") gives '
	 * disabled="disabled" '.
	 */
	protected String makeAttribute (String name) {
		return makeAttribute (name, name);
	}

	/**
	 * Pads with spaces on both sides so that attributes appended in a row stay separated, for
	 * example ' cols="25" '. The value is appended as given, so any escaping is up to the caller.
	 */
	protected String makeAttribute (String name, Object value) {
		return new StringBuffer()
		.append (" ")
		.append (name)
		.append ("=\"")
		.append (value)
		.append ("\" ")
		.toString();
	}

	public void disable(boolean disabled) {
		this.disabled = disabled;
	}

	public String getFirstFocusableFieldId() {
		return null;
	}

	public String getFocusField() {
		return getIdAsString();
	}

	public boolean isFocusAttainable() {
		return false;
	}

	public boolean needToCheckSubRenderers() {
		return false;
	}

	public void setWebPreview (boolean webPreview) {
		this.webPreview = webPreview;
	}

	public void setLineItem (boolean isLineItem) {
		this.isLineItem = isLineItem;
	}

	public boolean isLineItem() {
		return isLineItem;
	}

	protected String makeDisabledAttribute() {
		if (disabled || webPreview || component.isReadonly()) {
			return makeAttribute("disabled");
		}

		return "";
	}

	public long getId() {
		return componentId;
	}

	/**
	 * With an empty prefix and suffix, id 7 gives "_7". A prefix "li" and suffix "_2" give
	 * "li_7_2".
	 */
	public String getIdAsString() {
		return new StringBuffer().append (prefix).append ("_").append (componentId).append (suffix).toString();
	}

	public String getRequiredIdentifier() {
		if (component.isRequired()) {
			return "<span class=\"requiredtext\"> * </span>";
		}

		return "";
	}

	protected void setPrefixAndSuffix (String prefix, String suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
	}

	protected abstract void makeDisableJavascript (StringBuffer sb, boolean disabled, Map existingData);

	/**
	 * Emits a tab-indented script line such as form._7.disabled=true followed by a newline.
	 */
	protected void makeDisableJavascriptFragment (StringBuffer sb, String idAsString, boolean disabled) {
		sb.append (new StringBuffer()
		.append ("\t\t\tform.")
		.append (idAsString)
		.append (".disabled=")
		.append (disabled)
		.toString()
		);
		sb.append ("\n");
	}

	/**
	 * The required marker always comes first. The label is written only for a non-empty
	 * description and is tied to the field through its for attribute.
	 */
	protected void handleLabel(StringBuffer sb) {
		sb.append(getRequiredIdentifier());
		if (!StringUtil.isNullOrEmpty(component.getDescription())) {
			sb.append("<label");
			sb.append(makeAttribute("for", getIdAsString()));
			sb.append(">");
			sb.append(component.getDescription());
			sb.append("</label>");
		}
	}

	/**
	 * Passes for optional components. A required component needs a non-null value under its
	 * component id that differs from the subclass's absent-parameter value; otherwise an
	 * EngineException carries the required-data message.
	 */
	public void verifyRequiredFields (Map data) throws EngineException {
		if (!component.isRequired()) {
			return;
		}
		Object actualValue = data.get(component.getId());
		if (actualValue != null && !actualValue.equals(getValueIfParameterWasNull())) return;
		throw new EngineException(ErrorMessages.makeRequiredDataMissing(component.getNameToUseForErrorMessage()));
	}

	/**
	 * Looks up parameters by HTML id but stores results under the component id. A missing or empty
	 * array on a required, editable, not hidden-if-empty component adds an error and returns.
	 * Otherwise the absent-parameter value is used, or the array is translated. A null result on
	 * such a component also adds an error. Read-only components are never written to
	 * afterTranslation.
	 */
	public void getFormData (Map parameterMap, Map afterTranslation, List errorMessages) {
		String[] value = (String[])parameterMap.get(getIdAsString());

		Object o = null;

		if (value == null || value.length == 0) {
			if (component.isRequired() && !component.isReadonly() && !component.isHiddenIfEmpty()) {
				errorMessages.add(ErrorMessages.makeRequiredDataMissing(component.getNameToUseForErrorMessage()));
				return;
			} else {
				o = getValueIfParameterWasNull();
			}
		} else {
			o = translateParameterArrayIntoResult(value, errorMessages);
		}

		if (o == null && component.isRequired() && !component.isReadonly() && !component.isHiddenIfEmpty()) {
			errorMessages.add(ErrorMessages.makeRequiredDataMissing(component.getNameToUseForErrorMessage()));
		} else if (!component.isReadonly()) {
			afterTranslation.put (component.getId(), o);
		}
	}

	protected abstract Object getValueIfParameterWasNull();

	protected abstract boolean isHidden (Map existingData);

	/**
	 * By default keeps only the first submitted value, so for ["a","b"] it returns "a".
	 */
	protected Object translateParameterArrayIntoResult (String[] parameterValue, List errorMessages) {
		return parameterValue[0];
	}

	public String getLabelForTableHeader() {
		if (StringUtil.isNullOrEmpty(component.getDescription())) {
			return "";
		}
		return component.getDescription();
	}

	/**
	 * For id "_7" and name Name, emits an if block testing form._7.value =="" that adds "Name is
	 * required.\n" to message.
	 */
	public void renderValidateScript (StringBuffer sb, Map existingData) {
		if (component.isRequired() && !component.isReadonly() && !isHidden(existingData)) {
			sb.append (new StringBuffer()
			.append ("if (form.")
			.append (getIdAsString())
			.append (".value ==\"\") {\n")
			.toString()
			);
			appendValidationErrorMessage(sb);
			sb.append ("}\n");
		}
	}

	protected void appendValidationErrorMessage (StringBuffer sb) {
		sb.append (new StringBuffer()
		.append ("message = message + \"")
		.append (component.getNameToUseForErrorMessage())
		.append (" is required.\\n\"\n")
		.toString()
		);
	}

	protected void addFieldsetCloseTag(StringBuffer sb) {
		sb.append ("</fieldset>");
	}

	/**
	 * The required marker is shown in the legend only when a description exists.
	 */
	protected void addFieldsetAndLegendTags(StringBuffer sb) {
		sb.append ("<fieldset><legend>");
		if (component.getDescription() != null) {
			sb.append (getRequiredIdentifier());
			sb.append(component.getDescription());
		}
		sb.append ("</legend>\n");
	}

	/**
	 * The cast means any FormComponent that is not an AbstractFormComponent fails here with a
	 * ClassCastException.
	 */
	protected Renderer (FormComponent component, long componentId) {
		this.componentId = componentId;
		this.component = (AbstractFormComponent)component;
	}
}
