package prisato.variables.businessprocessmanagement;

import flux.bpm.FileAttachmentFormComponent;

public class FileFormComponentImpl
extends AbstractFormComponent
implements FileAttachmentFormComponent {

    /**
     * File attachment components add no validation of their own.
     */
    @Override
    protected void validateSpecificFormComponent() {
    }

}
