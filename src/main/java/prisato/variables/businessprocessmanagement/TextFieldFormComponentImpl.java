/*
 * Text field form component whose type-specific validation adds no checks.
 */
package prisato.variables.businessprocessmanagement;

import flux.bpm.TextFieldFormComponent;

public class TextFieldFormComponentImpl
extends
    AbstractFormComponent
implements
    TextFieldFormComponent {

    @Override
    protected void validateSpecificFormComponent() {
    }

}
