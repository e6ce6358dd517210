/*
 * Creates the concrete BPM objects, and each call returns a new instance. A business process
 * trigger is bound to the flow chart given at construction. The form, form component, choice and
 * file data implementations need no flow chart. The flow chart field is the only state and is set
 * once by the constructor.
 */
package prisato.businessprocessmanagement;

import flux.bpm.BusinessProcessManagementFactory;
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
import prisato.variables.businessprocessmanagement.ChoiceFormComponentImpl;
import prisato.variables.businessprocessmanagement.ChoiceImpl;
import prisato.variables.businessprocessmanagement.DateSelectorFormComponentImpl;
import prisato.variables.businessprocessmanagement.FileDataImpl;
import prisato.variables.businessprocessmanagement.FileFormComponentImpl;
import prisato.variables.businessprocessmanagement.FormImpl;
import prisato.variables.businessprocessmanagement.GroupFormComponentImpl;
import prisato.variables.businessprocessmanagement.LineItemFormComponentImpl;
import prisato.variables.businessprocessmanagement.StaticTextFormComponentImpl;
import prisato.variables.businessprocessmanagement.TextAreaFormComponentImpl;
import prisato.variables.businessprocessmanagement.TextFieldFormComponentImpl;

public class BusinessProcessManagementFactoryImpl implements BusinessProcessManagementFactory {
	private FlowChartImpl flowChart;

	/**
	 * The trigger is tied to this factory's flow chart, and the name is passed through as given.
	 */
	public BusinessProcessTrigger makeBusinessProcessTrigger(String name) {
		return new BusinessProcessTriggerImpl(flowChart, name);
	}

	public ChoiceFormComponent makeChoiceFormComponent() {
		return new ChoiceFormComponentImpl();
	}

	public Form makeForm() {
		return new FormImpl();
	}

	public FileAttachmentFormComponent makeFileFormComponent() {
		return new FileFormComponentImpl();
	}

	/**
	 * The names and byte array go straight into FileDataImpl without any checks here.
	 */
	public FileData makeFileData(String originalFileName, String contentType, byte[] contents) {
		return new FileDataImpl(originalFileName, contentType, contents);
	}

	public GroupFormComponent makeGroupFormComponent() {
		return new GroupFormComponentImpl();
	}

	public LineItemFormComponent makeLineItemFormComponent() {
		return new LineItemFormComponentImpl();
	}

	public StaticTextFormComponent makeStaticTextFormComponent() {
		return new StaticTextFormComponentImpl();
	}

	public TextAreaFormComponent makeTextAreaFormComponent() {
		return new TextAreaFormComponentImpl();
	}

	public TextFieldFormComponent makeTextFieldFormComponent() {
		return new TextFieldFormComponentImpl();
	}

	public DateSelectorFormComponent makeDateSelectorFormComponent() {
		return new DateSelectorFormComponentImpl();
	}

	/**
	 * Builds on the no-argument makeChoice and then sets description and id. A choice made this
	 * way is therefore the same type as one created empty and filled in later.
	 */
	public Choice makeChoice(String id, String description) {
		Choice choice = makeChoice();
		choice.setDescription(description);
		choice.setId(id);

		return choice;
	}

	public Choice makeChoice() {
		return new ChoiceImpl();
	}

	/**
	 * The flow chart is kept by reference and used only by makeBusinessProcessTrigger.
	 */
	public BusinessProcessManagementFactoryImpl(FlowChartImpl flowChart) {
		this.flowChart = flowChart;

	}
}
