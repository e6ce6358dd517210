/*
 * Exposes the BpmFactory interface by forwarding each call to a
 * BusinessProcessManagementFactoryImpl created for one flow chart, so both factories produce the
 * same kinds of objects. The only state is that inner factory, fixed in the constructor. Triggers
 * it makes are bound to that flow chart, while form components, choices and file data are not.
 */
package prisato.businessprocessmanagement;

import flux.bpm.BpmFactory;
import flux.bpm.BusinessProcessTrigger;
import flux.bpm.Choice;
import flux.bpm.ChoiceFormComponent;
import flux.bpm.DateSelectorFormComponent;
import flux.bpm.FileAttachmentFormComponent;
import flux.bpm.FileData;
import flux.bpm.Form;
import flux.bpm.GroupFormComponent;
import flux.bpm.LineItemFormComponent;
import flux.bpm.StaticTextFormComponent;
import flux.bpm.TextAreaFormComponent;
import flux.bpm.TextFieldFormComponent;

import prisato.FlowChartImpl;

public class BpmFactoryImpl implements BpmFactory {
	/**
	 * The inner factory does the actual construction; it is set once in the constructor and never
	 * replaced.
	 */
	private BusinessProcessManagementFactoryImpl originalFactory;

	public BusinessProcessTrigger makeBusinessProcessTrigger(String name) {
		return originalFactory.makeBusinessProcessTrigger(name);
	}

	public ChoiceFormComponent makeChoiceFormComponent() {
		return originalFactory.makeChoiceFormComponent();
	}

	public DateSelectorFormComponent makeDateSelectorFormComponent() {
		return originalFactory.makeDateSelectorFormComponent();
	}

	public Form makeForm() {
		return originalFactory.makeForm();
	}

	public FileAttachmentFormComponent makeFileFormComponent() {
		return originalFactory.makeFileFormComponent();
	}

	/**
	 * The arguments pass through unchanged, so whether the contents array is copied depends on the
	 * inner factory's FileData implementation.
	 */
	public FileData makeFileData(String originalFileName, String contentType, byte[] contents) {
		return originalFactory.makeFileData(originalFileName, contentType, contents);
	}

	public GroupFormComponent makeGroupFormComponent() {
		return originalFactory.makeGroupFormComponent();
	}

	public LineItemFormComponent makeLineItemFormComponent() {
		return originalFactory.makeLineItemFormComponent();
	}

	public StaticTextFormComponent makeStaticTextFormComponent() {
		return originalFactory.makeStaticTextFormComponent();
	}

	public TextAreaFormComponent makeTextAreaFormComponent() {
		return originalFactory.makeTextAreaFormComponent();
	}

	public TextFieldFormComponent makeTextFieldFormComponent() {
		return originalFactory.makeTextFieldFormComponent();
	}

	/**
	 * The delegated version creates a fresh choice and sets both its description and its id.
	 */
	public Choice makeChoice(String id, String description) {
		return originalFactory.makeChoice(id, description);
	}

	public Choice makeChoice() {
		return originalFactory.makeChoice();
	}

	public BpmFactoryImpl(FlowChartImpl flowChart) {
		originalFactory = new BusinessProcessManagementFactoryImpl(flowChart);
	}
}
