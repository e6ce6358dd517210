package flux.bpm;

/**
 * The <code>DateSelectorFormComponent</code> interface is implemented by the
 * class that represents a form component for selecting a date.
 */
public interface DateSelectorFormComponent extends FormComponent {
}
