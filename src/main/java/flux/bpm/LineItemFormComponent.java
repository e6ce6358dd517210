package flux.bpm;

/**
 * The <code>LineItemFormComponent</code> interface is implemented by the
 * class that represents a series of form components that appear in a single
 * line.
 */
public interface LineItemFormComponent extends CompositeFormComponent {
}
