/*
 * Renders a component as a label plus a 25-column, 4-row textarea filled with the HTML-escaped
 * stored value. The component is hidden when marked hidden-if-empty and its value is null or
 * empty, and render skips it then unless isHtmlOnly is set. Inside a line item the label and input
 * spans are dropped, and two non-breaking spaces separate label and field.
 */
package prisato.businessprocessmanagement;

import flux.bpm.FormComponent;

import prisato.StringUtil;

import java.util.Map;

public class TextAreaRenderer extends Renderer {

	protected boolean isHidden (Map existingData) {
		Object value = existingData.get(component.getId());
		return component.isHiddenIfEmpty() && (value == null || "".equals(value));
	}

	/**
	 * Only editable text areas can take focus.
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
			sb.append("</span><span class=\"input\">");
		} else {
			sb.append("&nbsp;&nbsp;");
		}
		sb.append ("<textarea");
		sb.append (makeIdAndNameAttributes());
		sb.append (makeDisabledAttribute());
		sb.append (makeAttribute("cols", "25"));
		sb.append (makeAttribute("rows", "4"));
		sb.append (">");
		handleData (value, sb);
		sb.append ("</textarea>\n");
		if (!isLineItem())
			sb.append("</span>");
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
	 * A null value writes nothing, so the textarea starts empty.
	 */
	private final void handleData (Object value, StringBuffer sb) {
		if (value != null) {
			sb.append (escapeHtml(String.valueOf(value)));
		}
	}

	/**
	 * Escapes the five HTML-special characters so stored text stays inside the textarea, e.g.
	 * "a</textarea>" becomes "a&lt;/textarea&gt;".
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
	 * Targets the same id that render writes, so the script reaches this textarea.
	 */
	protected void makeDisableJavascript (StringBuffer sb, boolean disabled, Map existingData) {
		makeDisableJavascriptFragment (sb, getIdAsString(), disabled);
	}

	protected Object getValueIfParameterWasNull() {
		return null;
	}

	public TextAreaRenderer (FormComponent component, long id) {
		super (component, id);
	}
}
