package flux.bpm;

/**
 * The <code>StaticTextFormComponent</code> interface is implemented by the
 * class that represents a form component consisting of static text.
 */
public interface StaticTextFormComponent extends FormComponent {
}
