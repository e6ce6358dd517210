/*
 * Declares the same factory methods as BpmFactory except makeDateSelectorFormComponent. It creates
 * business process triggers, choices, file data, forms and the form components that go into them.
 */
package flux.bpm;

/**
 * The <code>BusinessProcessManagementFactory</code> interface provides factory
 * methods for business process objects.
 */
public interface BusinessProcessManagementFactory {
    BusinessProcessTrigger makeBusinessProcessTrigger(String name);

    Choice makeChoice();

    Choice makeChoice(String id, String description);

    ChoiceFormComponent makeChoiceFormComponent();

    FileData makeFileData(String name, String contentType, byte[] contents);

    /**
     * Returns a FileAttachmentFormComponent, although the method name says file form component.
     */
    FileAttachmentFormComponent makeFileFormComponent();

    Form makeForm();

    GroupFormComponent makeGroupFormComponent();

    LineItemFormComponent makeLineItemFormComponent();

    StaticTextFormComponent makeStaticTextFormComponent();

    TextAreaFormComponent makeTextAreaFormComponent();

    TextFieldFormComponent makeTextFieldFormComponent();
}
