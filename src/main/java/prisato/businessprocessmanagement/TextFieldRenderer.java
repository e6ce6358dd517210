/*
 * Renders a component as a label plus a 30-character text input whose value attribute holds the
 * HTML-escaped stored value. It is hidden when marked hidden-if-empty and the value is null or
 * empty. render skips it then unless isHtmlOnly is set. Inside a line item the label and input
 * spans are replaced by two non-breaking spaces.
 */
package prisato.businessprocessmanagement;

import flux.bpm.FormComponent;

import prisato.StringUtil;

import java.util.Map;

public class TextFieldRenderer extends Renderer {

	protected boolean isHidden (Map existingData) {
		Object value = existingData.get(component.getId());
		return component.isHiddenIfEmpty() && (value == null || "".equals(value));
	}

	/**
	 * Only editable text fields can take focus.
	 */
	public boolean isFocusAttainable() {
		return !component.isReadonly();
	}

	public void render (Map existingData, StringBuffer sb, boolean isHtmlOnly) {
		Object value = existingData.get(component.getId());

		if (!isHtmlOnly && isHidden (existingData)) {
			return;
		}

		if (!isLineItem())
			sb.append ("<span class=\"label\">");
		handleLabel(sb);
		if (!isLineItem()) {
			sb.append ("</span><span class=\"input\">");
		} else {
			sb.append("&nbsp;&nbsp;");
		}
		sb.append (new StringBuffer()
		.append ("<input ")
		.append (makeIdAndNameAttributes())
		.append (makeAttribute("type", "text"))
		.append (makeAttribute("size", "30"))
		.append (makeValueAttribute(value))
		.append (makeDisabledAttribute())
		.toString());
		sb.append ("></input>\n");
		if (!isLineItem())
			sb.append("</span>");
	}

	protected void makeDisableJavascript (StringBuffer sb, boolean disabled, Map existingData) {
		makeDisableJavascriptFragment (sb, getIdAsString(), disabled);
	}

	/**
	 * Casts the stored value to String and treats null or empty as no data.
	 */
	public boolean hasExistingData (Map existingData) {
		if (StringUtil.isNullOrEmpty((String)existingData.get(component.getId()))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A null value omits the attribute. Other values are escaped because makeAttribute wraps them
	 * in double quotes, e.g. say "hi" becomes say &quot;hi&quot;.
	 */
	private final String makeValueAttribute (Object value) {
		if (value == null)
			return "";
		return makeAttribute ("value", escapeHtml(String.valueOf(value)));
	}

	/**
	 * Works one character at a time, so an existing entity is escaped again, for example &amp;
	 * becomes &amp;amp;. An apostrophe becomes &#39;.
	 */
	private static String escapeHtml (String text) {
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * A missing parameter gives null, which getFormData reports as missing for a required,
	 * editable field.
	 */
	protected Object getValueIfParameterWasNull() {
		return null;
	}

	public TextFieldRenderer (FormComponent component, long componentId) {
		super (component, componentId);
	}
}
