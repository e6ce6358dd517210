package prisato;

import java.beans.PropertyEditorSupport;

/**
 * Property editor of an action's timeout: the time expression is edited as its text, such as
 * "+5m"; an empty text clears it.
 */
public class TimeExpressionEditor extends PropertyEditorSupport
{
    public void setAsText(String text)
    {
        setValue(StringUtil.isNullOrEmpty(text) ? null : text.trim());
    }
}
