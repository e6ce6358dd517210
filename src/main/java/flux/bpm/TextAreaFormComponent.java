package flux.bpm;

/**
 * The <code>TextAreaFormComponent</code> interface is implemented by the
 * class that represents a form component consisting of a text area.
 */
public interface TextAreaFormComponent extends FormComponent {
}
