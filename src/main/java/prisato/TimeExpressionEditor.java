package prisato;

import java.beans.PropertyEditorSupport;

/**
 * Property editor, named in ActionImplBeanInfo, for a time expression; the expression's text is edited as it is.
 */
public class TimeExpressionEditor extends PropertyEditorSupport {

    public String getAsText() {
        // The value must be a String or null, or this cast fails.
        return (String) getValue();
    }

    public void setAsText(String text) {
        setValue(text);
    }
}
