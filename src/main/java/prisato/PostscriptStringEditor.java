package prisato;

import java.beans.PropertyEditorSupport;

/**
 * Property editor of an action's prescript and postscript: the script is edited as its text.
 */
public class PostscriptStringEditor extends PropertyEditorSupport
{
}
