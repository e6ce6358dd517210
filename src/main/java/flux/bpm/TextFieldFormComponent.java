package flux.bpm;

/**
 * The <code>TextFieldFormComponent</code> interface is implemented by the
 * class that represents a form component consisting of a text field.
 */
public interface TextFieldFormComponent extends FormComponent {
}
