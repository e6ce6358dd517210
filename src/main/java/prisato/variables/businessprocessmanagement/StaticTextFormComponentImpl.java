/*
 * Static text form component that fails validation unless its description holds text; its id goes
 * into the error message.
 */
package prisato.variables.businessprocessmanagement;

import flux.EngineException;
import flux.bpm.StaticTextFormComponent;

import prisato.ErrorMessages;
import prisato.StringUtil;

public class StaticTextFormComponentImpl
extends
    AbstractFormComponent
implements
    StaticTextFormComponent {

    @Override
    protected void validateSpecificFormComponent() throws EngineException {
        if (StringUtil.isNullOrEmpty(description)) {
            throw new EngineException(
                ErrorMessages.makeStaticTextComponentMustHaveText(id)
            );
        }
    }

}
