package prisato.variables.businessprocessmanagement;

import flux.EngineException;
import flux.bpm.FormComponent;

import prisato.ErrorMessages;
import prisato.StringUtil;
import prisato.messaging.selector.SelectorBuilder;

/**
 * Base of the form components. The id names the component's value in the data a participant
 * submits, so it must be a selector identifier that flow conditions can refer to; the
 * description is the label shown beside the component. Public fields, so the variable manager
 * stores them.
 */
public abstract class AbstractFormComponent implements FormComponent {

    public String id;
    public String description;
    public boolean hiddenIfEmpty;
    public boolean readonly;
    public boolean required;

    public String getId() {
        return id;
    }

    /**
     * A null id is stored as is; any other id must parse as a selector identifier.
     */
    public void setId(String id) {
        if (id != null) {
            try {
                // Only whether it parses matters; the result is not used.
                SelectorBuilder.parseIdentifier(id);
            } catch (RuntimeException e) {
                // Any runtime failure of the parser becomes one IllegalArgumentException naming
                // the id, and the old id is kept.
                throw new IllegalArgumentException(
                    ErrorMessages.makeIllegalFormComponentName(id)
                );
            }
        }
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isHiddenIfEmpty() {
        return hiddenIfEmpty;
    }

    public void setHiddenIfEmpty(boolean hiddenIfEmpty) {
        this.hiddenIfEmpty = hiddenIfEmpty;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * The name shown in error messages: the description, or the id when there is none.
     */
    public String getNameToUseForErrorMessage() {
        // An empty description also falls back to the id, which may itself be null.
        if (StringUtil.isNullOrEmpty(description)) {
            return id;
        }
        return description;
    }

    public void verify() throws EngineException {
        // Only the component-specific checks run here.
        validateSpecificFormComponent();
    }

    /**
     * The checks of one kind of component, run by verify.
     */
    protected abstract void validateSpecificFormComponent() throws EngineException;
}
