package flux.bpm;

/**
 * A <code>CompositeFormComponent</code> that groups form components; it can be
 * guarded and can allow multiple selection.
 */
public interface GroupFormComponent extends CompositeFormComponent {
    /**
     * Whether the group is guarded, and whether it allows several of its components to be
     * selected.
     */
    boolean isGuarded();
    boolean isMultipleSelectionEnabled();

    void setGuarded(boolean guarded);
    void setMultipleSelectionEnabled(boolean multipleSelectionEnabled);
}
