/*
 * Date selector form component whose type-specific validation adds no checks.
 */
package prisato.variables.businessprocessmanagement;

import flux.bpm.DateSelectorFormComponent;

public class DateSelectorFormComponentImpl
extends
    AbstractFormComponent
implements
    DateSelectorFormComponent {

    @Override
    protected void validateSpecificFormComponent() {
    }

}
