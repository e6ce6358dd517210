/*
 * Renders a choice component as an HTML select element by supplying the header, option and footer
 * pieces of its choice-renderer base, plus script that disables the select and validates its
 * selection.
 */
package prisato.businessprocessmanagement;

import flux.bpm.Choice;
import flux.bpm.ChoiceFormComponent;
import flux.bpm.FormComponent;

import java.util.Map;

public class ListChoiceRenderer extends AbstractChoiceRenderer
{
    protected String getFooter()
    {
        return "</select>\n";
    }

    /**
     * The component id serves as both id and name, so the submitted parameter and the validation
     * script's form.<id> lookup refer to the same element; multiple is added only when the
     * component allows more than one selection.
     */
    protected String getHeader()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer().append("<select").append(makeAttribute("id", getIdAsString())).append(makeAttribute("name", getIdAsString())).toString());
        if (((ChoiceFormComponent)component).isMultipleSelectionEnabled())
        {
            sb.append(makeAttribute("multiple"));
        }
        sb.append(makeDisabledAttribute());
        sb.append(">\n");
        return sb.toString();
    }
    
    protected void makeDisableJavascript(StringBuffer sb, boolean disabled, Map existingData)
    {
        makeDisableJavascriptFragment(sb, getIdAsString(), disabled);
    }
    
    /**
     * The option's value is its position number, not its description, and isChecked's output goes
     * inside the opening tag.
     */
    protected String renderOneOption(Choice choice, int optionNumber, Map selectedItems, boolean isHtmlOnly)
    {
        return new StringBuffer().
               append("<option").append(makeAttribute("value", String.valueOf(optionNumber))).append(isChecked(choice, selectedItems)). append(">").
               append(choice.getDescription()).
               append("</option>\n").toString();
    }


    /**
     * When all choices are required, invalid becomes true if any option is unselected; otherwise
     * it starts true and becomes false once any option is selected. For example, three options
     * with one selected pass the second check but fail the first.
     */
    public void renderValidateScript(StringBuffer sb, Map existingData)
    {
        if (component.isRequired() && !component.isReadonly() && !isHidden(existingData) && ((ChoiceFormComponent)component).isAllChoicesRequired())
        {
            sb.append(new StringBuffer().
                    append("var invalid;\n").append("var options = form.").append(getIdAsString()).append(".options;\n").
                    append("for (var i = 0; i < options.length; i++) {\n").
                    append("        var option = options[i];\n").
                    append("        \n").
                    append("        if (!option.selected) {\n").
                    append("          invalid = true;\n").
                    append("        }\n").
                    append("      }").toString());
        }
        else if (component.isRequired() && !component.isReadonly()  && !isHidden(existingData))
        {
            sb.append(new StringBuffer().
                    append("var invalid = true;\n").append("var options = form.").append(getIdAsString()).append(".options;\n").
                    append("for (var i = 0; i < options.length; i++) {\n").
                    append("        var option = options[i];\n").
                    append("        \n").
                    append("        if (option.selected) {\n").
                    append("          invalid = false;\n").
                    append("        }\n").
                    append("      }").toString());
        }
        sb.append("      if(invalid) {\n");
        appendValidationErrorMessage(sb);
        sb.append("}");
    }

    public ListChoiceRenderer(FormComponent component, long componentId)
    {
        super(component, componentId, "selected");
    }
}
