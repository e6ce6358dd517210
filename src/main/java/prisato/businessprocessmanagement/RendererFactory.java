/*
 * Chooses the renderer class for a form component by its concrete type. Most renderers receive one
 * id drawn from the IdGenerator. Group and line-item renderers receive the generator itself, and
 * only the group renderer is given the parent. An unrecognised type raises
 * IllegalArgumentException naming its class.
 */
package prisato.businessprocessmanagement;

import flux.bpm.FormComponent;

import prisato.variables.businessprocessmanagement.ChoiceFormComponentImpl;
import prisato.variables.businessprocessmanagement.DateSelectorFormComponentImpl;
import prisato.variables.businessprocessmanagement.FileFormComponentImpl;
import prisato.variables.businessprocessmanagement.GroupFormComponentImpl;
import prisato.variables.businessprocessmanagement.LineItemFormComponentImpl;
import prisato.variables.businessprocessmanagement.StaticTextFormComponentImpl;
import prisato.variables.businessprocessmanagement.TextAreaFormComponentImpl;
import prisato.variables.businessprocessmanagement.TextFieldFormComponentImpl;

public class RendererFactory {

	public static Renderer makeRenderer(GroupRenderer parent, FormComponent component, IdGenerator idGenerator) {
		if (component instanceof ChoiceFormComponentImpl) {
			ChoiceFormComponentImpl choice = (ChoiceFormComponentImpl)component;
			// More than four choices give a list, so five choices use ListChoiceRenderer and four
			// use CheckboxOrRadioOptionRenderer.
			if (choice.getChoices().size() > 4) {
				return new ListChoiceRenderer(component, idGenerator.generateNextId());
			} else {
				return new CheckboxOrRadioOptionRenderer(component, idGenerator.generateNextId());
			}
		} else if (component instanceof FileFormComponentImpl) {
			return new FileRenderer(component, idGenerator.generateNextId());
		} else if (component instanceof GroupFormComponentImpl) {
			return new GroupRenderer(parent, component, idGenerator);
		} else if (component instanceof StaticTextFormComponentImpl) {
			return new StaticTextRenderer(component, idGenerator.generateNextId());
		} else if (component instanceof TextFieldFormComponentImpl) {
			return new TextFieldRenderer(component, idGenerator.generateNextId());
		} else if (component instanceof TextAreaFormComponentImpl) {
			return new TextAreaRenderer(component, idGenerator.generateNextId());
		} else if (component instanceof LineItemFormComponentImpl) {
			return new LineItemRenderer (component, idGenerator);
		} else if (component instanceof DateSelectorFormComponentImpl) {
			return new DateSelectorRenderer(component, idGenerator.generateNextId());
		}

		//raise an exception if we get something we can't handle
		throw new IllegalArgumentException(new StringBuffer()
			.append (component.getClass().getName())
			.append (" is an unknown component.")
			.toString()
		);
	}

	/**
	 * Builds with no parent and then marks whether the renderer sits inside a line item, which
	 * changes the layout its render method produces.
	 */
	public static Renderer makeRenderer (FormComponent component, IdGenerator idGenerator, boolean isLineItem) {
		Renderer renderer = makeRenderer(null, component, idGenerator);
		renderer.setLineItem(isLineItem);
		return renderer;
	}
}
