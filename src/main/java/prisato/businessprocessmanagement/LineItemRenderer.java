/*
 * Renders a repeating group of sub-component rows as HTML plus generated JavaScript, and reads the
 * submitted rows back. render writes a hidden template built by the sub-renderers, a container div
 * with one row per stored entry, a script whose moreFieldsFor<id> function clones the template and
 * renames its fields with the line item id and a row counter, and an add button. getFormData
 * reverses that naming: it groups request parameters by the row number after the last underscore
 * and hands each row to the sub-renderers in order. Stored data for the component is a List of
 * Maps, one Map per row, keyed by the component id.
 */
package prisato.businessprocessmanagement;

import flux.bpm.FormComponent;

import prisato.ErrorMessages;
import prisato.variables.businessprocessmanagement.LineItemFormComponentImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LineItemRenderer extends Renderer
{
    /**
     * One renderer per subcomponent, built in the constructor in subcomponent order; every
     * rendering, disabling and parsing step walks them in this order.
     */
    private List subRenderers = new LinkedList();
    
    /**
     * Forwards the flag to each sub-renderer so the template and rows render in the same mode as
     * the line item.
     */
    public void setWebPreview(boolean webPreview)
    {
        super.setWebPreview(webPreview);
        for (Iterator it = subRenderers.iterator(); it.hasNext();) 
        {
            Renderer renderer = (Renderer)it.next();
            renderer.setWebPreview(webPreview);
        }
    }
    
    /**
     * Forwards the flag to each sub-renderer so every column of the line item is disabled or
     * enabled together.
     */
    public void disable(boolean disabled)
    {
        super.disable(disabled);
        for (Iterator it = subRenderers.iterator(); it.hasNext();) 
        {
            Renderer renderer = (Renderer)it.next();
            renderer.disable(disabled);
        }
    }

    /**
     * Hidden only when there are no stored rows and the component is flagged hidden-if-empty; a
     * line item with one or more stored rows is always shown.
     */
    protected boolean isHidden(Map existingData)
    {
        List lineItemData = getExistingData(existingData);
        return lineItemData.isEmpty() && component.isHiddenIfEmpty();
    }

    /**
     * Returns the focus field of the first sub-renderer, in subcomponent order, that can take
     * focus, or null when none can.
     */
    public String getFirstFocusableFieldId() 
    {
        for (Iterator it = subRenderers.iterator(); it.hasNext();) 
        {
            Renderer subrenderer = (Renderer)it.next();
            if (subrenderer.isFocusAttainable())
            {
                return subrenderer.getFocusField();
            }
        }
        return null;
    }
    public boolean needToCheckSubRenderers()
    {
        return true;
    }
    

    /**
     * In HTML-only mode the component is written even when hidden and no script is emitted, but
     * the add button is still written.
     */
    public void render(Map existingData, StringBuffer sb, boolean isHtmlOnly)
    {
        List lineItemData = getExistingData(existingData);
        if (isHtmlOnly || !isHidden(existingData))
        {
            addFieldsetAndLegendTags(sb);
            // The template and container are written before the script, because the script's
            // load-time part looks up the container by id as soon as it runs.
            makeTemplateForm(existingData, sb, isHtmlOnly);
            makeDivForAddedComponents(lineItemData, sb, isHtmlOnly);
            if (!isHtmlOnly)
            {
                // The script's counter starts at no less than the number of existing rows, so that
                // cloned rows continue the numbering. For example, with 2 existing rows the first
                // added row gets the suffix _3.
                makeAddMoreScript(sb, lineItemData.size());
            }
            makeAddButton(sb);
            addFieldsetCloseTag(sb);
        }
    }

    public boolean hasExistingData(Map existingData)
    {
        // getExistingData never returns null, so a missing entry counts as no data.
        if (getExistingData(existingData).isEmpty())
            {
            return false;
            }
        return true;
        
    }

    /**
     * The stored value must be a List with one Map per row, or absent; an absent entry yields a
     * new empty list so callers never see null.
     */
    private final List getExistingData(Map existingData)
    {
        List lineItemData = (List)existingData.get(component.getId());
        if (lineItemData == null)
        {
            lineItemData = new LinkedList();
        }
        return lineItemData;
    }
    
    
    /**
     * Checks the page-level counter shared by all line item scripts; Remove buttons only delete a
     * row's node and never lower it, so the error appears only while no row was rendered or added.
     */
    public void renderValidateScript(StringBuffer sb, Map existingData)
    {
        if (component.isRequired() && !component.isReadonly() && !isHidden(existingData))
        {
                 sb.append("if(counter == 0) {\n");
                 appendValidationErrorMessage(sb);
                 sb.append("}\n");
        }
    }


    /**
     * Before each row every sub-renderer gets the line item id as prefix and "_" plus the 1-based
     * row number as suffix, so the third row (i = 2) uses "_3", the same form the script gives
     * cloned rows. Each row's Remove button gets the 0-based index instead.
     */
    private final void makeDivForAddedComponents(List existingData, StringBuffer sb, boolean isHtmlOnly)
    {
        sb.append("<div");
        sb.append(makeAttribute("class", "lineItem"));
        sb.append(makeAttribute("id", new StringBuffer("form").append(getIdAsString()).toString()));
        sb.append(">");
        for (int i = 0; i < existingData.size(); i++)
        {
            Map data = (Map)existingData.get(i);
            sb.append("<div>\n");
            for (Iterator renderers = subRenderers.iterator(); renderers.hasNext();) 
            {
                Renderer renderer = (Renderer)renderers.next();
                renderer.setPrefixAndSuffix(getIdAsString(), new StringBuffer("_").append(i+1).toString());
                renderer.render(data, sb, isHtmlOnly);
            }
            addRemoveButton(sb, String.valueOf(i));
            sb.append("</div>\n");
        }
        sb.append("</div>\n");
    }

    /**
     * Each call of the generated function raises counter, deep-clones the hidden template, shows
     * the clone, and sets id and name of each named direct child to line item id + old name + '_'
     * + counter. With line item id "7", a field named "qty" and counter 3 this gives "7qty_3",
     * which getFormData splits back into row 3 and "qty". Labels get the same rewrite on their for
     * attribute, and calendar spans get an icon bound to the renamed field.
     */
    private final void makeAddMoreScript(StringBuffer sb, int  startingCount)
    {
        sb.append("<script type = \"text/javascript\">\n");
        sb.append(new StringBuffer().append("var counter = Math.max(counter || 0, ").append(startingCount).append(");\n").toString());
        sb.append(new StringBuffer().append("function moreFieldsFor").append(getIdAsString()).append("(enable){\n").toString());
        sb.append("counter++;\n");
        sb.append(new StringBuffer().append("var newFields = document.getElementById('").append(getIdAsString()).append("').cloneNode(true);\n").toString());
        sb.append("newFields.id = '';\n");
        sb.append("newFields.style.display = 'block';\n");
        sb.append("var newField = newFields.childNodes;\n");
        sb.append("for (var i = 0; i < newField.length; i++) {\n");
        sb.append("if (newField[i].nodeType == 1) {\n");
        sb.append("var theName = newField[i].name;\n");
        sb.append("if (theName) {\n");
        sb.append(new StringBuffer().append("var lineItemId = '").append(getIdAsString()).append("' + theName + '_' + counter;\n").toString());
        sb.append("newField[i].id = lineItemId;\n");
        sb.append("newField[i].name = lineItemId;\n");
        // Only the add button's call passes true, so rows added as the page loads keep whatever
        // disabled state the template was rendered with.
        sb.append("if (enable) {\n");
        sb.append("newField[i].disabled = false;\n");
        sb.append("}\n");
        sb.append("}\n");
        sb.append("if(newField[i].nodeName == 'LABEL') {\n");
        sb.append("var oldFor = newField[i].getAttribute('for');\n");
        sb.append(new StringBuffer().append("var newFor = '").append(getIdAsString()).append("' + oldFor + '_' + counter;\n").toString());
        sb.append("newField[i].setAttribute('for', newFor);\n");
        sb.append("}\n");
        sb.append("if (newField[i].className == 'calSpan') {\n");
        sb.append("newField[i].innerHTML = '<img src=\"images/_calendar2.gif\" alt=\"calendar\" style=\"vertical-align:top\" onclick=\"g_Calendar.show(event, \\'' + lineItemId + '\\')\" />';\n");
        sb.append("}\n");
        sb.append("}\n");
        sb.append("}\n");
        sb.append(new StringBuffer().append("var newParent = document.getElementById('form").append(getIdAsString()).append("');\n").toString());
        sb.append("newParent.appendChild(newFields);\n");
        sb.append("}\n");
        // Both branches call moreFieldsFor<id> right away when the container is empty, so a line
        // item with no stored rows starts with one row.
        sb.append("if(typeof(window.onload) == \"undefined\") {\n");
        typeOfOnload(sb, new StringBuffer().append("    window.onload = moreFieldsFor").append(getIdAsString()).append("();\n").toString());
        sb.append("}\nelse{\n");
        typeOfOnload(sb, new StringBuffer().append("    moreFieldsFor").append(getIdAsString()).append("(false);\n").toString());
        sb.append("}\n");
        sb.append("</script>\n");
    }

    /**
     * makeDivForAddedComponents writes nothing between the container's tags when there are no
     * rows, so a childNodes length of 0 reliably means no stored rows.
     */
    private final void typeOfOnload(StringBuffer sb, String onloadString)
    {
        sb.append(new StringBuffer().append("  var p = document.getElementById('form").append(getIdAsString()).append("');\n").toString());
        sb.append("  if(p.childNodes.length == 0) {\n");
        sb.append(onloadString);
        sb.append("  }\n");
    }
    

    /**
     * The button calls moreFieldsFor<id>(true) so added rows are enabled; its id from
     * makeAddButtonId lets makeDisableJavascript toggle it separately from the rows.
     */
    private final void makeAddButton(StringBuffer sb)
    {
        sb.append("<div class=\"addButton\">\n");
        sb.append("<input ");
        sb.append(makeAttribute("type", "button"));
        sb.append(makeAttribute("id", makeAddButtonId()));
        sb.append(makeAttribute("value", "Add New Line Item"));
        sb.append(makeDisabledAttribute());
        sb.append(makeAttribute("onClick", new StringBuffer().append("moreFieldsFor").append(getIdAsString()).append("(true)").toString()));
        sb.append("></input>\n");
        sb.append("</div>\n");
    }
    
    private final String makeAddButtonId()
    {
        return new StringBuffer("add").append(getIdAsString()).toString();
    }
    
    /**
     * The template div's id is the bare component id that moreFieldsFor<id> clones. Its
     * sub-renderers get the whole stored-data map rather than a row map, and in render they run
     * before makeDivForAddedComponents sets any row prefix and suffix.
     */
    private final void makeTemplateForm(Map existingData, StringBuffer sb, boolean isHtmlOnly)
    {
        sb.append("\n<div ");
        sb.append(makeAttribute("id", getIdAsString()));
        sb.append(makeAttribute("style", "display: none"));
        sb.append(">\n");
        for (Iterator it = subRenderers.iterator(); it.hasNext();) 
        {
            Renderer renderer = (Renderer)it.next();
            renderer.render(existingData, sb, isHtmlOnly);
        }
        addRemoveButton(sb, "");
        sb.append("\n</div>\n");
    }

    /**
     * The button removes its enclosing row div from the container; its name is "remove" + id + "_"
     * + suffix, so the template's copy ends in a bare underscore.
     */
    private final void addRemoveButton(StringBuffer sb, String suffix)
    {
        sb.append("<input");
        sb.append(makeAttribute("type", "button"));
        sb.append(makeAttribute("name", new StringBuffer().append("remove").append(getIdAsString()).append("_").append(suffix).toString()));
        sb.append(makeAttribute("value", "Remove"));
        sb.append(makeDisabledAttribute());
        sb.append(makeAttribute("onClick", "this.parentNode.parentNode.removeChild(this.parentNode);"));
        sb.append("></input>");
    }


    /**
     * Sets disabled on each row in the container and on each child of each row; the try/catch lets
     * the loop continue past child nodes where the assignment throws. The hidden template is left
     * as it is, and the add button is toggled through its own id.
     */
    protected void makeDisableJavascript(StringBuffer sb, boolean disabled, Map existingData)
    {
        sb.append(new StringBuffer().append("var outerDiv = document.getElementById('form").append(getIdAsString()).append("').childNodes;\n").toString());
        sb.append("for (var i = 0; i < outerDiv.length; i++) {\n");
        sb.append(new StringBuffer().append("  outerDiv[i].disabled=").append(disabled).append("\n").toString());
        sb.append("  for (var j = 0; j < outerDiv[i].childNodes.length; j++) {\n");
        sb.append("    try {\n");
        sb.append(new StringBuffer().append("      outerDiv[i].childNodes[j].disabled=").append(disabled).append("\n").toString());
        sb.append("    } catch (e) {\n");
        sb.append("    }\n");
        sb.append("  }\n");
        sb.append("}\n");
        makeDisableJavascriptFragment(sb, makeAddButtonId(),  disabled);
    }

    /**
     * We need to acquire all the form data corresponding to the line items.
     * Parameter names carry the row number after the last underscore,
     * which is cut off to get the sub component id.
     * We do this by making a treemap of maps - the outside has the row number as Integer key
     * the inside map has key of component id, object is string or list of string
     * then iterate over this store, and at each point call the sub renderers to fill in the entry
     * for one line item.
     * The additional catch is that one or more lines could be null.
     * If none are present and the component is required,
     * then we need to put up an error.
     *
     */
    public void getFormData(Map parameterMap, Map afterTranslation, List errorMessages)
    {
        // Maps each row number to a map of sub-component id to parameter value. Gaps left by
        // removed rows, such as rows 1, 3 and 4, simply become consecutive list entries; row
        // numbers are not kept in the result.
        Map collectedRows = new TreeMap();
        String idAsString = getIdAsString();
        for (Iterator it = parameterMap.entrySet().iterator(); it.hasNext();) 
        {
            Map.Entry entry = (Map.Entry)it.next();
            String name = (String)entry.getKey();
            if (name.startsWith(idAsString))
            {
               
               int lastUnderscore = name.lastIndexOf("_");
               // Skips names with no underscore (-1) and names whose last underscore lies inside
               // the id itself, where no sub-component id could follow.
               if (lastUnderscore < idAsString.length())
               {
                   continue;
               }
               // Names whose text after the last underscore is not an integer, for example the
               // template's "remove<id>_" name, are skipped. TreeMap keeps the rows in
               // numeric order.
               Integer index;
               try
               {
                   index = new Integer(name.substring(lastUnderscore + 1));
               }
               catch (NumberFormatException e)
               {
                   continue;
               }
               // Example: with id "7", the name "7qty_12" gives lastUnderscore 4, index 12 and
               // sub-component id "qty"; underscores before the last one stay part of the
               // sub-component id.
               String subComponentId =  name.substring(idAsString.length(), lastUnderscore);
               if (!collectedRows.containsKey(index))
               {
                   collectedRows.put(index, new HashMap());
               }
               ((Map)collectedRows.get(index)).put(subComponentId, entry.getValue());
            }
        }
        // When this error is added, the early return leaves afterTranslation without any entry for
        // this component.
        if (component.isRequired() && whereZeroRowsSubmited(collectedRows) && !component.isHiddenIfEmpty() && !component.isReadonly())
        {
            errorMessages.add(ErrorMessages.makeEmptyLineItemWhenRequired(component.getNameToUseForErrorMessage()));
            return;
        }
        List lineItemResult = new LinkedList();
        // Each sub-renderer reads its value from the row map and writes its translated value into
        // one fresh map per row; their errors go into the same list.
        for (Iterator it = collectedRows.values().iterator(); it.hasNext();) 
        {
            Map oneLineItemsData = (Map)it.next();
            HashMap afterTranslatingOneSet = new HashMap();
            for (Iterator subrenderers = subRenderers.iterator(); subrenderers.hasNext();) 
            {
                Renderer renderer = (Renderer)subrenderers.next();
                renderer.getFormData(oneLineItemsData, afterTranslatingOneSet, errorMessages);
            }
            lineItemResult.add(afterTranslatingOneSet);
        }
        // A read-only line item still runs the sub-renderers, but it never writes its rows into
        // afterTranslation.
        if (!component.isReadonly())
        {
            afterTranslation.put(component.getId(), lineItemResult);
        }
    }
    
    
    /**
     * True when no rows were collected or every collected value is null; one non-null value in any
     * row makes it false.
     */
    private final boolean whereZeroRowsSubmited(Map collectedRows)
    {
        boolean allNull = true;
        for (Iterator it = collectedRows.values().iterator(); it.hasNext();) 
        {
            Map oneLineItemData = (Map)it.next();
            for (Iterator lineData = oneLineItemData.values().iterator(); lineData.hasNext();) 
            {
                Object o = lineData.next();
                if (o != null)
                {
                    allNull = false;
                }
            }
        }
        return allNull;
    }
    
    protected Object getValueIfParameterWasNull()
    {
        return null;
    }
    /**
     * The line item takes its id from the generator before any sub-renderer does. The component
     * must be a LineItemFormComponentImpl, or the cast throws ClassCastException.
     */
    public LineItemRenderer(FormComponent component, IdGenerator idGenerator)
    {
        super(component, idGenerator.generateNextId());
        for (Iterator it = ((LineItemFormComponentImpl)component).subcomponents.iterator(); it.hasNext();) 
        {
            FormComponent subcomponent = (FormComponent)it.next();
            subRenderers.add(RendererFactory.makeRenderer(subcomponent, idGenerator, true));
        }
        // Read-only is pushed down by setting the flag on each sub-renderer's own component
        // object, so those subcomponents stay read-only after construction.
        if (component.isReadonly())
        {
            for (Iterator it = subRenderers.iterator(); it.hasNext();) 
            {
                Renderer renderer = (Renderer)it.next();
                renderer.component.setReadonly(true);
            }
        }
        
    }
}
