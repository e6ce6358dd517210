/*
 * Builds the XHTML page for a business process trigger's form and turns a submitted form back into
 * variable data. Each use wraps the trigger's root form component in a new group and builds a
 * Renderer tree from it with a new IdGenerator. render, translateRequestParameters and
 * verifyRequiredFields therefore each work on their own tree. render writes the page into one
 * StringBuffer in document order: leading markup, error list, form header, the tree's fields, a
 * validation script and the buttons. It then patches the body tag so the page focuses the first
 * field. Submitted parameters go back through a tree built the same way, and the pressed submit
 * button is mapped to a decision variable.
 */
package prisato.businessprocessmanagement;

import flux.EngineException;
import flux.Flow;
import flux.FlowChart;
import flux.bpm.BusinessProcessTrigger;
import flux.bpm.Form;
import flux.bpm.FormComponent;
import flux.bpm.FormResponseStyle;
import flux.bpm.GroupFormComponent;

import prisato.ErrorMessages;
import prisato.StringUtil;
import prisato.messaging.selector.SelectorBuilder;
import prisato.variables.businessprocessmanagement.GroupFormComponentImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XhtmlRendererImpl {

	/**
	 * Form targets written by appendFormHeader; the external one is chosen whenever an external
	 * participant is given, even an empty one.
	 */
	public static final String ACTION_URL = "businessProcessForm.do";
	public static final String EXTERNAL_PARTICIPANT_ACTION_URL = "businessProcessFormExternal.do";

	/**
	 * With isHtmlOnly the page is a bare preview that writes its own html and body tags and has no
	 * error list, hidden routing fields, validation script or focus call. Otherwise the caller's
	 * header text opens the page, and the closing markup adds extra table and div closes.
	 */
	public String render(FlowChart flowChart, BusinessProcessTrigger trigger,
			String externalParticipant, String header,
			List missingDataErrorMessages, boolean webPreview,
			boolean isHtmlOnly) throws EngineException {
		// A null list is treated as no messages, so the error block renders as an empty list.
		if (missingDataErrorMessages == null)
			missingDataErrorMessages = new LinkedList();

		// Runs before getRenderer, so a trigger without a form fails here with a clear error
		// instead of inside tree building.
		verify(trigger);
		Renderer triggerRenderer = getRenderer(trigger, webPreview);

		// Current variable values of the flow chart, given both to field rendering and to the
		// validation script.
		VariableManagerMap existingData = new VariableManagerMap(
				flowChart.getVariableManager());
		StringBuffer sb = new StringBuffer();

		if (isHtmlOnly)
			appendHtmlPreviewLeadingBoilerPlate(sb);
		else {
			appendLeadingBoilerPlate(sb, header);
			sb.append("<span class=\"text\">");
			appendRequiredDataErrorMessages(missingDataErrorMessages, sb);
			sb.append("</span>");
			appendFormHeader(sb, flowChart.getName(), trigger.getName(),
					externalParticipant);
		}

		// Must come after the header so the fields land inside the form it opened.
		triggerRenderer.render(existingData, sb, isHtmlOnly);

		if (!isHtmlOnly)
			appendValidateScript(sb, triggerRenderer, existingData);

		appendTrailingBoilerPlate(sb, trigger, webPreview, isHtmlOnly);

		String generatedResult = sb.toString();

		// Patched on the finished string because the body tag comes from the header text, not from
		// this class.
		if (!isHtmlOnly)
			generatedResult = changeBodyTagToIncludeFocusCall(generatedResult,
					triggerRenderer);

		return generatedResult;
	}

	final private String
	changeBodyTagToIncludeFocusCall(String generatedResult, Renderer triggerRenderer) {
		// Only the exact text "<body>" is found; a body tag with attributes is not matched and the
		// page is returned unchanged.
		int indexOfBodyTag = generatedResult.indexOf("<body>");
		String id = triggerRenderer.getFirstFocusableFieldId();

		// Example: with first focusable id f1, "<body>" becomes "<body
		// onload="document.generated_form.f1.focus();">"; 6 is the length of "<body>". The script
		// names generated_form, the form written by appendFormHeader.
		if (id != null && indexOfBodyTag != -1)
			generatedResult = new StringBuffer()
					.append(generatedResult.substring(0, indexOfBodyTag))
					.append("<body onload=\"document.generated_form.")
					.append(triggerRenderer.getFirstFocusableFieldId())
					.append(".focus();\">").append(
							generatedResult.substring(indexOfBodyTag + 6))
					.toString();
		return generatedResult;
	}

	final private void appendRequiredDataErrorMessages(
			List missingDataErrorMessages, StringBuffer sb) {
		// Each message becomes one list item, inserted as given.
		sb.append("<span class=\"redtext\"><ul>");
		Iterator it = missingDataErrorMessages.iterator();
		while (it.hasNext()) {
			String message = (String) it.next();
			sb.append(new StringBuffer().append("<li>").append(message).append(
					"</li>").toString());
		}
		sb.append("</ul></span>");
	}

	final private Renderer getRenderer(BusinessProcessTrigger trigger,
			boolean webPreview) {
		// A new generator per tree, so ids start from the generator's initial state for every
		// render.
		IdGenerator idGenerator = new IdGenerator();
		Renderer renderer = buildRendererTree(trigger.getForm()
				.getFormComponent(), idGenerator);
		renderer.setWebPreview(webPreview);
		return renderer;
	}

	private static final String REQ_DATA_MISSING = "Required Data Missing";

	/**
	 * Writes a JavaScript validateFields(form) function. Each renderer appends checks that add
	 * text to message; an empty message returns true so the submit goes ahead, otherwise the text
	 * is alerted and the submit is cancelled. Buttons built with validate set call this function.
	 */
	private final void appendValidateScript(StringBuffer sb,
			Renderer triggerRenderer, Map existingData) {

		sb.append("<script language=\"javascript\">\n");
		sb.append("function validateFields(form) {\n");
		sb.append("var message = \"\"\n");

		triggerRenderer.renderValidateScript(sb, existingData);

		sb.append("if (message == \"\"){\n");
		sb.append("return true\n");
		sb.append("}\n");
		sb.append("else {\n");
		sb.append("alert(message)\n");
		sb.append("return false\n");
		sb.append("}\n");
		sb.append("}\n");
		sb.append("</script>\n");
	}

	/**
	 * Returns variable values read from the request, or an empty map when the trigger has no form.
	 * If any field reports missing data, it throws instead, with each message on its own line
	 * followed by REQ_DATA_MISSING. Example: errors ["Name"] give "Name\nRequired Data Missing".
	 */
	public Map translateRequestParameters(BusinessProcessTrigger bpt,
			Map parameterMap) throws EngineException {
		if (bpt.getForm() == null)
			return new HashMap();
		Form form = bpt.getForm();
		Renderer r = buildRendererTree(form.getFormComponent(),
				new IdGenerator());
		LinkedList errorMessages = new LinkedList();

		HashMap actualMap = new HashMap();
		r.getFormData(parameterMap, actualMap, errorMessages);
		// The pressed button's data is added even when errors were found; the throw below then
		// discards the whole map.
		getDataFromSubmitButton(form, parameterMap, bpt, actualMap);

		if (errorMessages.isEmpty())
			return actualMap;

		StringBuffer sb = new StringBuffer();
		Iterator it = errorMessages.iterator();
		while (it.hasNext()) {
			String s = (String) it.next();
			sb.append(s);
			sb.append("\n");
		}
		sb.append(REQ_DATA_MISSING);

		throw new EngineException(sb.toString());
	}

	/**
	 * Only for PARTICIPANT_DECISION forms. The first value of the "submit" parameter is the label
	 * of the clicked button. Each flow's condition is parsed for the value that makes it true; a
	 * condition without a "result.result" match, searched case-insensitively anywhere, yields
	 * "false". The first flow whose value equals the label stores the condition's left side as key
	 * and the label as value, and the loop stops, so later flows with the same value are ignored.
	 */
	private final void getDataFromSubmitButton(Form form, Map parameterMap,
			BusinessProcessTrigger bpt, HashMap actualMap) {

		if (form.getFormResponseStyle() == FormResponseStyle.PARTICIPANT_DECISION) {
			String[] stringArray = (String[]) parameterMap.get("submit");
			String value = stringArray[0];
			Iterator it = bpt.getFlows().iterator();
			while (it.hasNext()) {
				Flow flow = (Flow) it.next();
				String valueToMakeConditionTrue = null;
				Pattern p = Pattern.compile("result.result.+",
						Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(flow.getCondition().getExpression());
				if (m.find() == false) {
					valueToMakeConditionTrue = "false";
				} else {
					valueToMakeConditionTrue = SelectorBuilder
							.parseConditionForParticipantDecision(flow
									.getCondition().getExpression());
				}
				if (value.equals(valueToMakeConditionTrue)) {
					actualMap
							.put(
									SelectorBuilder
											.parseConditionForParticipantDecisionGetLeftSide(flow
													.getCondition()
													.getExpression()), value);
					break;
				}
			}
		}

	}

	/**
	 * The root renderer is always built from a group with no parent, whatever kind the given
	 * component is.
	 */
	private final Renderer buildRendererTree(FormComponent component,
			IdGenerator idGenerator) {
		GroupFormComponent group = new GroupFormComponentImpl();
		group.add(component);
		Renderer renderTree = RendererFactory.makeRenderer(null, group,
				idGenerator);
		return renderTree;
	}

	/**
	 * Preview with no web-preview state; the empty header and participant are not used on the
	 * html-only path.
	 */
	public String renderHtml(FlowChart flowChart, BusinessProcessTrigger trigger)
			throws EngineException {

		return render(flowChart, trigger, "", "", new LinkedList(), false, true);
	}

	/**
	 * A missing form raises IllegalArgumentException rather than EngineException; after that the
	 * form component runs its own verification.
	 */
	private final void verify(BusinessProcessTrigger trigger)
			throws EngineException {
		if (trigger.getForm() == null)
			throw new IllegalArgumentException(ErrorMessages
					.makeNullError("form"));
		trigger.getForm().getFormComponent().verify();
	}

	private final void appendLeadingBoilerPlate(StringBuffer sb, String header) {
		sb.append(header);
	}

	/**
	 * Opens a div, the form, a div of hidden routing fields and a text span. The form, its outer
	 * div and the span are left open for appendTrailingBoilerPlate to close. Hidden values are
	 * escaped; a null external participant is written as the text "null", which
	 * BusinessProcessCommand treats as no participant.
	 */
	private final void appendFormHeader(StringBuffer sb,
			String flowChartName, String bptName, String externalParticipant) {

		String url = ACTION_URL;
		if (externalParticipant != null)
			url = EXTERNAL_PARTICIPANT_ACTION_URL;

		// start the main body
		sb.append("<div>\n");
		// Multipart encoding is used so the posted form can carry file fields.
		sb
				.append(new StringBuffer().append("<form name=\"generated_form\" action=\"")
						.append(url)
						.append("\" method=\"post\" enctype=\"multipart/form-data\">\n")
						.toString());
		sb.append("<div>\n");
		sb
				.append(
						new StringBuffer().append("<input type=\"hidden\" name=\"FLOW_CHART_NAME\" value=\"")
								.append(escapeAttribute(flowChartName)).append("\"></input>\n")
								.toString());
		sb
				.append(new StringBuffer().append("<input type=\"hidden\" name=\"TRIGGER_NAME\" value=\"")
						.append(escapeAttribute(bptName)).append("\"></input>\n").toString());
		sb
				.append(
						new StringBuffer().append("<input type=\"hidden\" name=\"EXTERNAL_PARTICIPANT\" value=\"")
								.append(escapeAttribute(externalParticipant)).append(
										"\"></input>\n").toString());

		sb.append("</div>\n");
		sb.append("<span class=\"text\">");
	}

	// Escapes a value for use inside a double-quoted HTML attribute.
	private static String escapeAttribute(String value) {
		// Null is written as the literal text "null" instead of failing.
		if (value == null)
			return "null";
		StringBuffer escaped = new StringBuffer();
		// Example: a"b&c becomes a&quot;b&amp;c.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * The preview opens its own html and body, which the full page gets from the header text
	 * instead.
	 */
	private final void appendHtmlPreviewLeadingBoilerPlate(StringBuffer sb) {

		sb.append("<html>\n");
		sb.append("<body>\n");
		sb.append("<div>\n");
		sb.append("<form action=\"servlet/foo\">\n");
		sb.append("<span class=\"text\">");
	}

	/**
	 * Closes the span, form and div in the reverse of the order the header or preview opened them.
	 */
	private final void appendTrailingBoilerPlate(StringBuffer sb,
			BusinessProcessTrigger trigger, boolean webPreview,
			boolean isHtmlOnly) {
		// add the buttons
		appendButtons(sb, trigger, webPreview);
		if (webPreview)
			sb.append("<div class=\"row\" align=\"center\"><a href=\"filter.do\" title=\"Return to your dashboard\">Return to your dashboard</a></div>");

		// end the main body
		sb.append("</span>\n");
		sb.append("</form>\n");
		sb.append("</div>\n");

		// The extra table and div closes are written only for the full page.
		if (!isHtmlOnly)
			sb.append("</td>\n</tr>\n</table>\n</div>\n");

		// end file
		sb.append("</body>\n");
		sb.append("</html>\n");
	}

	/**
	 * With no flows or a NO_DECISION form there is a single Submit button. Otherwise each flow
	 * whose condition starts with RESULT, ignoring case, adds its parsed right side as a button.
	 * The TreeSet drops duplicates and sorts the labels. If no flow qualified, a plain Submit is
	 * used. Cancel is always last and skips validation. Example: right sides Reject and Approve
	 * give Approve, Reject, Cancel.
	 */
	private final void appendButtons(StringBuffer sb,
			BusinessProcessTrigger trigger, boolean webPreview) {
		sb.append("<div class=\"submitCancelButtons\" align=\"center\">");
		if (trigger.getFlows().size() < 1
				|| trigger.getForm().getFormResponseStyle() == FormResponseStyle.NO_DECISION) {
			appendButton(sb, "Submit", true, webPreview);
			sb.append("&nbsp;&nbsp;");
		} else {
			Set buttonValues = new TreeSet();
			boolean conditional = false;
			Iterator it = trigger.getFlows().iterator();
			while (it.hasNext()) {
				Flow flow = (Flow) it.next();
				if (StringUtil.isCaseInsensitiveStartsWithMatchFor(flow
						.getCondition().getExpression(), "RESULT")) {
					String rightSide = SelectorBuilder
							.parseConditionForParticipantDecision(flow
									.getCondition().getExpression());
					buttonValues.add(rightSide);
					conditional = true;
				}
			}
			if (conditional == false) {
				appendButton(sb, "Submit", true, webPreview);
				sb.append("&nbsp;&nbsp;");
			}

			Iterator it1 = buttonValues.iterator();
			while (it1.hasNext()) {
				String rightSide = (String) it1.next();
				appendButton(sb, rightSide, true, webPreview);
				sb.append("&nbsp;&nbsp;");
			}

		}

		appendButton(sb, "Cancel", false, webPreview);
		sb.append("</div>\n");
	}

	/**
	 * Every button is named "submit", so only the clicked one's label is posted, and
	 * getDataFromSubmitButton reads that label. In web preview the button is disabled.
	 */
	final private static void appendButton(StringBuffer sb, String value,
			boolean validate, boolean webPreview) {

		sb
				.append(
						new StringBuffer().append(
								"<input type=\"submit\" name=\"submit\" value=\"")
								.append(value).append("\"").toString());
		if (validate)
			sb.append(" onClick=\"return validateFields(document.generated_form)\"");
		if (webPreview)
			sb.append(" disabled=\"disabled\"");
		sb.append(" ></input>");
	}

	/**
	 * Builds a new tree from the given component and lets it check the data map.
	 */
	public void verifyRequiredFields(FormComponent formComponent, Map data)
			throws EngineException {
		Renderer renderer = buildRendererTree(formComponent, new IdGenerator());

		renderer.verifyRequiredFields(data);
	}
}
