/*
 * A form component holding an ordered list of Choice objects. Choices can be added at a position,
 * moved up or down, removed or replaced as a whole, and flags set multiple selection and whether
 * all choices are required.
 */
package flux.bpm;

import java.util.List;

public interface ChoiceFormComponent extends FormComponent {
    void add(Choice choice);
    void add(int position, Choice choice);
    void clear();
    Choice getChoice(int position);
    int getChoicePosition(Choice choice);
    List getChoices();
    boolean isAllChoicesRequired();
    boolean isMultipleSelectionEnabled();
    void moveDown(Choice choice);
    void moveUp(Choice choice);
    void remove(Choice choice);
    void setAllChoicesRequired(boolean allChoicesRequired);
    void setChoices(List choices);
    void setMultipleSelectionEnabled(boolean multipleSelectionEnabled);
}
