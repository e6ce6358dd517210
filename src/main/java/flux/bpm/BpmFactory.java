/*
 * Declares methods that create a business process trigger by name, choices, file data, an empty
 * form and each kind of form component; the parts made here are put together through Form and
 * CompositeFormComponent.
 */
package flux.bpm;

/**
 * The <code>BpmFactory</code> interface provides factory methods for
 * business process objects.
 */
public interface BpmFactory {
    BusinessProcessTrigger makeBusinessProcessTrigger(String name);

    Choice makeChoice();

    /**
     * This overload takes the id and description that Choice also exposes through setId and
     * setDescription.
     */
    Choice makeChoice(String id, String description);

    ChoiceFormComponent makeChoiceFormComponent();

    DateSelectorFormComponent makeDateSelectorFormComponent();

    FileData makeFileData(String name, String contentType, byte[] contents);

    FileAttachmentFormComponent makeFileFormComponent();

    Form makeForm();

    GroupFormComponent makeGroupFormComponent();

    LineItemFormComponent makeLineItemFormComponent();

    StaticTextFormComponent makeStaticTextFormComponent();

    TextAreaFormComponent makeTextAreaFormComponent();

    TextFieldFormComponent makeTextFieldFormComponent();
}
