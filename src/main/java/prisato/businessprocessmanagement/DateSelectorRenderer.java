/*
 * Renders a date component as a text input, followed by a calendar icon when the output is not
 * HTML-only. It also supplies the hidden check, the disable script and the existing-data check
 * that the Renderer base class uses.
 */
package prisato.businessprocessmanagement;

import flux.bpm.FormComponent;

import prisato.StringUtil;

import java.util.Map;

public class DateSelectorRenderer extends Renderer {

	/**
	 * Both null and the empty string count as empty when deciding whether to hide.
	 */
	protected boolean isHidden(Map existingData) {
		Object value = existingData.get(component.getId());
		return component.isHiddenIfEmpty() && (value == null || "".equals(value));
	}

	public boolean isFocusAttainable() {
		return (component.isReadonly() == false);
	}

	public void render(Map existingData, StringBuffer sb, boolean isHtmlOnly) {
		Object value = existingData.get(component.getId());
		// HTML-only output is rendered even when the component is hidden, and it leaves out the
		// calendar icon.
		if (!isHtmlOnly && isHidden(existingData)) return;
		// Line items skip the label and input spans and put two non-breaking spaces between label
		// and input.
		if (!this.isLineItem()) sb.append("<span class=\"label\">");
		this.handleLabel(sb);
		if (!this.isLineItem()) sb.append("</span><span class=\"input\">");
		else sb.append("&nbsp;&nbsp;");
		sb.append("<input " + makeIdAndNameAttributes() + makeAttribute("type", "text") + makeAttribute("size", "10") + makeValueAttribute(value) + makeDisabledAttribute());
		sb.append("></input>\n");
		if (!isHtmlOnly) sb.append("<span class=\"calSpan\"><img onclick=\"g_Calendar.show(event, '" + this.getIdAsString() + "')\" src=\"images/_calendar2.gif\" style=\"vertical-align: top;\" alt=\"calendar\"/></span>\n");
		if (!this.isLineItem()) sb.append("</span>");
	}

	protected void makeDisableJavascript(StringBuffer sb, boolean disabled, Map existingData) {
		this.makeDisableJavascriptFragment(sb, getIdAsString(), disabled);
	}

	public boolean hasExistingData(Map existingData) {
		// The stored value is cast to String, so a value of any other type fails here.
		if (StringUtil.isNullOrEmpty((String) existingData.get(component.getId()))) return false;
		return true;
	}

	private final String makeValueAttribute(Object value) {
		// A null value produces no value attribute, so the field renders empty.
		if (value == null) return "";
		return makeAttribute("value", value);
	}

	protected Object getValueIfParameterWasNull() {
		return null;
	}

	public DateSelectorRenderer(FormComponent component, long componentId) {
		super(component, componentId);
	}
}
