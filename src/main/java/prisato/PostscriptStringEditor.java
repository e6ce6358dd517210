package prisato;

import java.beans.PropertyEditorSupport;

/**
 * Property editor, named in ActionImplBeanInfo, for a prescript or postscript; the script's text is edited as it is.
 */
public class PostscriptStringEditor extends PropertyEditorSupport {

    public String getAsText() {
        // The value must be a String or null; any other type fails this cast.
        return (String) getValue();
    }

    public void setAsText(String text) {
        setValue(text);
    }
}
