/*
 * A serializable form holding one root FormComponent, which may be composite, and a
 * FormResponseStyle.
 */
package flux.bpm;

import java.io.Serializable;

public interface Form extends Serializable {
    FormComponent getFormComponent();
    FormResponseStyle getFormResponseStyle();
    void setFormComponent(FormComponent formComponent);
    void setFormResponseStyle(FormResponseStyle formResponseStyle);
}
