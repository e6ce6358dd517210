package prisato;

import java.beans.PropertyEditorSupport;

/**
 * Property editor of an action's runtime data map. The map pairs data sources with targets, which
 * are objects rather than text, so it is shown but not edited as text.
 */
public class RuntimeDataMapEditor extends PropertyEditorSupport
{
    public String getAsText()
    {
        return null;
    }
}
