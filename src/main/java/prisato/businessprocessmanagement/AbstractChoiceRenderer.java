/*
 * Renders a choice form component as a fieldset of options and converts submitted request values
 * back into a map from choice id to Boolean. Selection state is read from existingData under the
 * component's id, and anything that is not a Map there counts as no selection. Subclasses supply
 * the header, footer and per-option markup. render wraps these in fieldset and legend tags and
 * walks the choices in list order, passing each option's position. The attribute name given to the
 * constructor is emitted on options whose id maps to TRUE.
 */
package prisato.businessprocessmanagement;

import flux.bpm.Choice;
import flux.bpm.ChoiceFormComponent;
import flux.bpm.FormComponent;

import prisato.ErrorMessages;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract class AbstractChoiceRenderer extends Renderer {
	private final String selectedAttributeName;

	/**
	 * Hidden only when the component is hidden-if-empty and no key maps to TRUE. For example,
	 * {a=FALSE, b=null} is hidden, {a=FALSE, b=TRUE} is not, and an empty map is hidden.
	 */
	protected boolean isHidden(Map existingData) {
		Map selectedItems = getSelectedItems(existingData);
		if (component.isHiddenIfEmpty()) {
			Iterator it = selectedItems.keySet().iterator();

			Boolean value;
			do {
				if (!it.hasNext()) {
					return true;
				}

				String key = (String) it.next();
				value = (Boolean) selectedItems.get(key);
			} while (value== null || !value.booleanValue());

			return false;
		} else {
			return false;
		}
	}

	public boolean isFocusAttainable() {
		return !component.isReadonly();
	}

	public void render(Map existingData, StringBuffer sb, boolean isHtmlOnly) {
		ChoiceFormComponent choice = (ChoiceFormComponent) component;
		Map selectedItems = getSelectedItems(existingData);

		// HTML-only output ignores the hide-if-empty rule, so the fieldset is written even when
		// nothing is selected.
		if (isHtmlOnly || !isHidden(existingData)) {
			this.addFieldsetAndLegendTags(sb);
			sb.append(getHeader());

			List choices = choice.getChoices();
			for (int i = 0; i < choices.size(); i++) {
				Choice option = (Choice) choices.get(i);
				// The index passed along is the option's position in the choice list, the same
				// position that translateParameterArrayIntoResult expects back as a submitted
				// value.
				sb.append(this.renderOneOption(option, i, selectedItems, isHtmlOnly));
			}

			sb.append(getFooter());
			this.addFieldsetCloseTag(sb);
		}
	}

	protected abstract String renderOneOption(Choice option, int index, Map selectedItems, boolean isHtmlOnly);

	protected abstract String getHeader();

	protected abstract String getFooter();

	/**
	 * Returns true as soon as any stored value is TRUE; a missing or non-map entry yields an empty
	 * map and so false.
	 */
	public boolean hasExistingData(Map existingData) {
		Map map = getSelectedItems(existingData);

		for (Iterator it = map.values().iterator(); it.hasNext();) {
			Boolean value = (Boolean) it.next();

			if (value.booleanValue()) {
				return true;
			}
		}

		return false;
	}

	private final Map getSelectedItems(Map existingData) {
		if (existingData.containsKey(component.getId()) && existingData.get(component.getId()) instanceof Map) {
			return (Map) existingData.get(component.getId());
		} else {
			return new HashMap();
		}
	}

	protected Object getValueIfParameterWasNull() {
		return this.makeAllFalseResult();
	}

	/**
	 * Starts from every choice mapped to FALSE, then parses each submitted string as a zero-based
	 * index into the choice list and marks that choice TRUE. With choices [x, y, z] and values
	 * {"0", "2"}, the result is {x=TRUE, y=FALSE, z=TRUE}.
	 */
	protected Object translateParameterArrayIntoResult(String[] parameterValue, List errorMessages) {
		Map resultMap = this.makeAllFalseResult();
		ChoiceFormComponent component = (ChoiceFormComponent) this.component;
		List choices = component.getChoices();

		for (int i = 0; i < parameterValue.length; i++) {
			String value = parameterValue[i];
			Choice choice = (Choice) choices.get(Integer.valueOf(value));
			resultMap.put(choice.getId(), Boolean.TRUE);
		}

		// When every choice is required, any unselected choice is an error.
		if (component.isMultipleSelectionEnabled() && component.isAllChoicesRequired()) {
			// Stops at the first FALSE. In the example above y is FALSE, so an error is recorded
			// and null is returned instead of the map.
			Iterator it = resultMap.values().iterator();

			Boolean value;
			do {
				if (!it.hasNext()) {
					return resultMap;
				}

				value = (Boolean) it.next();
			} while (value.booleanValue());

			errorMessages.add(ErrorMessages.makeRequiredCheckListDataMissing(component.getId()));
			return null;
		} else {
			return resultMap;
		}
	}

	/**
	 * Holds one entry per choice id, so choices that share an id collapse into a single entry.
	 */
	private final Map makeAllFalseResult() {
		Map resultMap = new HashMap();
		for (Iterator iterator = ((ChoiceFormComponent) component).getChoices().iterator(); iterator.hasNext();) {
			Choice choice = (Choice) iterator.next();
			resultMap.put(choice.getId(), Boolean.FALSE);
		}

		return resultMap;
	}

	/**
	 * An id absent from the map counts as unselected. The empty string lets callers append the
	 * result unconditionally.
	 */
	protected String isChecked(Choice choice, Map selectedItems) {
		Boolean value = (Boolean) selectedItems.get(choice.getId());
		if (value == null) {
			value = Boolean.FALSE;
		}

		if (value.booleanValue()) {
			return this.makeAttribute(selectedAttributeName);
		} else {
			return "";
		}
	}

	public AbstractChoiceRenderer(FormComponent component, long componentId, String selectedAttributeName) {
		super(component, componentId);
		this.selectedAttributeName = selectedAttributeName;
	}
}
