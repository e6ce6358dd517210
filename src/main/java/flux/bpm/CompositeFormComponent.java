/*
 * A form component that holds an ordered list of child form components, addressed by position,
 * reordered with moveUp and moveDown and replaced as a whole with setFormComponents; group and
 * line item components extend it.
 */
package flux.bpm;

import java.util.List;

public interface CompositeFormComponent extends FormComponent {
    void add(FormComponent formComponent);

    void add(int position, FormComponent formComponent);

    void clear();

    FormComponent getFormComponent(int position);

    int getFormComponentPosition(FormComponent formComponent);

    List getFormComponents();

    void moveDown(FormComponent formComponent);

    void moveUp(FormComponent formComponent);

    void remove(FormComponent formComponent);

    void setFormComponents(List formComponents);

}
