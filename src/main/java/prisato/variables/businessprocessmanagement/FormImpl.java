/*
 * Form holding one root form component and a response style, which defaults to NO_DECISION. The
 * constructor builds the root as a group component through the engine factory chain and gives it
 * the id "root". equals and hashCode both depend on exactly these two fields, so two forms match
 * when their styles and root components are equal.
 */
package prisato.variables.businessprocessmanagement;

import flux.Factory;
import flux.bpm.Form;
import flux.bpm.FormComponent;
import flux.bpm.FormResponseStyle;

import prisato.ErrorMessages;

public class FormImpl
implements
    Form {

    public FormComponent formComponent;
    public FormResponseStyle decisionStyle = FormResponseStyle.NO_DECISION;

    public FormImpl() {
        // Builds a new group component on every construction, so each form starts with its own
        // empty root.
        formComponent =
            Factory.makeInstance().makeEngineHelper().makeFlowChart().makeBusinessProcessManagementFactory()
                .makeGroupFormComponent();
        formComponent.setId("root");
    }

    public FormComponent getFormComponent() {
        return this.formComponent;
    }

    public void setFormComponent(final FormComponent formComponent) {
        // Accepts null, unlike setFormResponseStyle; equals and hashCode treat a null component as
        // a distinct value.
        this.formComponent = formComponent;
    }

    public FormResponseStyle getFormResponseStyle() {
        return this.decisionStyle;
    }

    public void setFormResponseStyle(final FormResponseStyle decisionStyle) {
        // A null style is rejected here, but the public field can still be set to null directly,
        // and equals and hashCode handle that case.
        if (decisionStyle == null) {
            throw new IllegalArgumentException(
                ErrorMessages.makeNullError("decisionStyle")
            );
        }
        this.decisionStyle = decisionStyle;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Standard 31-based combination. For example, with both fields null the result is 31 * (31
        // * 1 + 0) + 0 = 961.
        result =
            PRIME
                * result
                + ((this.decisionStyle == null) ? 0 : this.decisionStyle.hashCode());
        result =
            PRIME
                * result
                + ((this.formComponent == null) ? 0 : this.formComponent.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a plain FormImpl.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FormImpl other = (FormImpl)obj;
        if (this.decisionStyle == null) {
            if (other.decisionStyle != null) {
                return false;
            }
        } else if (!this.decisionStyle.equals(other.decisionStyle)) {
            return false;
        }
        if (this.formComponent == null) {
            if (other.formComponent != null) {
                return false;
            }
        } else if (!this.formComponent.equals(other.formComponent)) {
            return false;
        }
        return true;
    }

}
