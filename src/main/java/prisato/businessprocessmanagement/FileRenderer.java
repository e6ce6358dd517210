/*
 * Renders a file upload component as a file input. When a file is already stored under the
 * component id, a link to view it is added. The class also collects the uploaded value from the
 * request parameters and emits a client-side required check. Hiding, the validation script and the
 * link all depend on whether existing data holds a file for this component.
 */
package prisato.businessprocessmanagement;

import flux.bpm.FileData;
import flux.bpm.FormComponent;

import prisato.ErrorMessages;

import java.util.List;
import java.util.Map;

public class FileRenderer extends Renderer {

	/**
	 * Only a missing stored file hides the component; unlike the date renderer, no empty-string
	 * check is made.
	 */
	protected boolean isHidden(Map existingData) {
		return existingData.get(component.getId()) == null && component.isHiddenIfEmpty();
	}

	public boolean isFocusAttainable() {
		return component.isReadonly() == false;
	}

	public void render(Map existingData, StringBuffer sb, boolean isHtmlOnly) {
		if (!isHtmlOnly && isHidden(existingData)) {
			return;
		}
		if (!this.isLineItem()) sb.append("<span class=\"label\">");
		this.handleLabel(sb);
		if (!this.isLineItem()) sb.append("</span><span class=\"input\">");
		else sb.append("&nbsp;&nbsp;");
		sb.append("<input " + makeIdAndNameAttributes() + makeAttribute("type", "file")
				+ makeAttribute("size", "30") + makeDisabledAttribute());
		sb.append("></input>");
		FileData fd = (FileData) existingData.get(component.getId());
		if (fd != null) {
			sb.append("&nbsp;<a ");
			sb.append(makeAttribute("href", "viewFile/" + fd.getName() + "?fileName=" + component.getId()));
			sb.append(">");
			// The file name is escaped for the link text so that markup characters in it show as
			// text.
			sb.append(escapeHtml(fd.getName()));
			sb.append("</a>");
		}
		sb.append("\n");
		if (!this.isLineItem()) sb.append("</span>");
	}

	public boolean hasExistingData(Map existingData) {
		return (existingData.get(component.getId()) != null);
	}

	protected void makeDisableJavascript(StringBuffer sb, boolean disabled, Map existingData) {
		this.makeDisableJavascriptFragment(sb, getIdAsString(), disabled);
	}

	/**
	 * A missing value is an error only for a required, editable component that is not hidden when
	 * empty. Read-only components never store a value, and a null value stores nothing, so earlier
	 * data is left in place.
	 */
	public void getFormData(Map parameterMap, Map afterTranslation, List errorMessages) {
		Object value = parameterMap.get(this.getIdAsString());
		if (value == null && component.isRequired() && !component.isHiddenIfEmpty()
				&& !component.isReadonly()) {
			errorMessages.add(ErrorMessages.makeRequiredDataMissing(component.getNameToUseForErrorMessage()));
		} else {
			if (!component.isReadonly() && value != null) {
				afterTranslation.put(component.getId(), value);
			}
		}
	}

	public void renderValidateScript(StringBuffer sb, Map existingData) {
		// The check is skipped when a file is already stored, so an earlier upload satisfies the
		// requirement.
		if (component.isRequired() && component.isReadonly() == false && this.isHidden(existingData) == false
				&& existingData.get(component.getId()) == null) {
			sb.append("if (form." + this.getIdAsString() + ".value ==\"\") {\n");
			this.appendValidationErrorMessage(sb);
			sb.append("}\n");
		}
	}

	protected Object getValueIfParameterWasNull() {
		return null;
	}

	/**
	 * Null gives an empty string. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
		if (text == null) return "";
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public FileRenderer(FormComponent component, long componentId) {
		super(component, componentId);
	}
}
