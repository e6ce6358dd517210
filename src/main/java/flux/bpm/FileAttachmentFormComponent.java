package flux.bpm;

/**
 * The <code>FileAttachmentFormComponent</code> interface is implemented by
 * the class that represents a form component for attaching a file.
 */
public interface FileAttachmentFormComponent extends FormComponent {
}
