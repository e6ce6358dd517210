/*
 * Text area form component whose type-specific validation adds no checks.
 */
package prisato.variables.businessprocessmanagement;

import flux.bpm.TextAreaFormComponent;

public class TextAreaFormComponentImpl
extends
    AbstractFormComponent
implements
    TextAreaFormComponent {

    @Override
    protected void validateSpecificFormComponent() {
    }

}
