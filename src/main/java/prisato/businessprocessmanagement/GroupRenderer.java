package prisato.businessprocessmanagement;

import flux.EngineException;
import flux.bpm.ChoiceFormComponent;
import flux.bpm.FormComponent;
import flux.bpm.GroupFormComponent;

import prisato.variables.businessprocessmanagement.ChoiceFormComponentImpl;
import prisato.variables.businessprocessmanagement.ChoiceImpl;
import prisato.variables.businessprocessmanagement.GroupFormComponentImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class can render a group of components.  It also
 * is a basis for rendering a "subgroup" which is a group
 * that may or may not be rendered depending on which choices
 * are made for the subgroups.
 */
public class GroupRenderer extends Renderer {

  /**
   * This class renders either a checkbox or a radio button
   * depending on whether more than one subgroup may be chosen.
   */
  private class ActiveGuardRenderer extends GuardRenderer {

    private String guardCheckboxIdAsString;

    /**
     * An active guard has a guard.
     */
    boolean hasGuard() {
      return true;
    }

    void renderJavascriptForGuard(StringBuffer result, Map existingData) {
      // render the javascript function for this subgroup
      result.append("<script" + makeAttribute("type", "text/javascript") + ">\n");
      result.append("\tfunction " + makeJavascriptFunction() + " {\n");
      result.append("\t\tform = document.forms[0]\n");
      enableDisableSubcomponents(result, existingData);
      result.append("\t} // " + makeJavascriptFunction() + "\n");
      result.append("</script>\n");
    }

    private final void enableDisableSubcomponents(StringBuffer result, Map existingData) {
      // The element name "_<parentRenderId>_<guardNumber>" must match the id the guard checkbox or
      // radio is rendered with, so the generated script can find it in the first form of the page.
      result.append("\t\tguard = form._" + getParentRenderId() + "_" + guardNumber + "\n");
      result.append("\t\tif(guard.checked) {\n");
      appendChildrenComponentsJavascript(result, false, existingData);
      result.append("\t\t} // if\n");
      result.append("\t\telse {\n");
      appendChildrenComponentsJavascript(result, true, existingData);
      result.append("\t\t} // else\n");
    }

    void getFormData(String[] values, Map valuesForFile) {
      Boolean newValue = Boolean.FALSE;
      if(values != null) {
        for(int i = 0; i < values.length; i++) {
          String value = values[i];
          // Each submitted value is parsed as a decimal guard number; a value that is not a number
          // throws NumberFormatException. For example values {"0","2"} make guards 0 and 2 true
          // and guard 1 false.
          if((new Integer(value)).intValue() == guardNumber) {
            newValue = Boolean.TRUE;
            break;
          }
        }
      }
      // A readonly group keeps whatever choice it already had, so no new value is written for it.
      if(!GroupRenderer.this.component.isReadonly()) {
        valuesForFile.put(GroupRenderer.this.component.getId(), newValue);
      }
    }

    public void render(Map existingData, StringBuffer result, boolean isForFile) {
      Map choices = getDataForGuard(existingData);
      ChoiceFormComponent choice = new ChoiceFormComponentImpl();
      choice.setReadonly(GroupRenderer.this.component.isReadonly());
      choice.setHiddenIfEmpty(GroupRenderer.this.component.isHiddenIfEmpty());
      choice.setMultipleSelectionEnabled(chooseMoreThanOneSubgroup);
      CheckboxOrRadioOptionRenderer guardRenderer = new CheckboxOrRadioOptionRenderer(choice, getParentRenderId(), onClickMethodList);
      guardRenderer.disable(GroupRenderer.this.disabled);
      // This id is read later by renderValidateScript, so render must run before validation script
      // is produced for this group.
      guardCheckboxIdAsString = guardRenderer.getIdAsString() + "_" + guardNumber;
      // Children are disabled on the server side before the option is rendered, so the initial
      // page matches what the onclick script would produce.
      if(shouldSubgroupsBeDisabled(existingData)) {
        // if this group is disabled or its guard is not selected,
	// disable all the children.
        for(Iterator iter = subRenderers.iterator(); iter.hasNext();) {
          Renderer renderer = (Renderer)iter.next();
          renderer.disable(true);
        } // for
      } // if
      ChoiceImpl option = new ChoiceImpl(GroupRenderer.this.component.getId(), GroupRenderer.this.component.getDescription());
      result.append(guardRenderer.renderOneOption(option, guardNumber, choices, isForFile));
    }

    private final Map getDataForGuard(Map existingData) {
      // Choices for all sibling subgroups are stored under the parent's component id, or "root"
      // for a top-level group; a missing entry is treated as nothing selected.
      Map choices = (Map)existingData.get(getParentName());
      if(choices == null) {
        choices = new HashMap();
      }
      return choices;
    }

    private final boolean shouldSubgroupsBeDisabled(Map existingData) {
      Map choices = getDataForGuard(existingData);
      return GroupRenderer.this.disabled || !isGuardSelected(choices);
    }
    
    private final boolean isGuardSelected(Map choices) {
      return Boolean.TRUE.equals(choices.get(GroupRenderer.this.component.getId()));
    }

    public ActiveGuardRenderer(long id) {
      super(null, id);
    }

    protected void makeDisableJavascript(StringBuffer result, boolean justDisable, Map existingData) {
      // The guard control itself is disabled first; only then are the children handled.
      super.makeDisableJavascriptFragment(result, "_" + getParentRenderId() + "_" + guardNumber, justDisable);
      // When only disabling, children are disabled unconditionally; otherwise they are re-enabled
      // only while the guard is checked.
      if(justDisable) {
        // just disable all the children
        appendChildrenComponentsJavascript(result, justDisable, existingData);
      } // if
      else {
        // dynamic enabling
        result.append("\t\tguard = form._" + getParentRenderId() + "_" + guardNumber + "\n");
        result.append("\t\tif(guard.checked) {\n");
        appendChildrenComponentsJavascript(result, justDisable, existingData);
        result.append("\t\t}\n");
      } // else
    }

    private final void appendChildrenComponentsJavascript(StringBuffer result, boolean justDisable, Map existingData) {
      for(Iterator iter = subRenderers.iterator(); iter.hasNext();) {
        Renderer renderer = (Renderer)iter.next();
        // Readonly and hidden children never get enable or disable script, so their state is never
        // changed on the client.
        if(renderer.component.isReadonly()) {
          continue;
        }
        if(renderer.isHidden(existingData)) {
          continue;
        }
        renderer.makeDisableJavascript(result, justDisable, existingData);
      } // for
    }

    public String getGuardCheckboxIdAsString() {
      return guardCheckboxIdAsString;
    }
  } // ActiveGuardRenderer

  abstract private class GuardRenderer extends Renderer {
    abstract boolean hasGuard();
    abstract void renderJavascriptForGuard(StringBuffer result, Map existingData);
    abstract void getFormData(String[] values, Map valuesForFile);
    public abstract String getGuardCheckboxIdAsString();

    protected GuardRenderer(FormComponent component, long id) {
      super(component, id);
    }

    protected Object getValueIfParameterWasNull() {
      // A guard never reads a submitted parameter of its own; the group collects guard values
      // instead.
      throw new IllegalStateException();
    }

    protected boolean isHidden(Map existingData) {
      // hiding is decided by the group, not by its guard.
      return false;
    }

    public boolean hasExistingData(Map existingData) {
      // if you're asking if this has existing data,
      // you're already hidden because this guard is hidden
      // so say no, you don't have existing data.
      return false;
    }

    public void getFormData(Map valuesForDocuments, Map valuesForFile, List messages) {
      // Guard values go through getFormData(String[], Map) called by the parent group, never
      // through this overload.
      throw new IllegalStateException();
    }

  } // class GuardRenderer

  /**
   * This is a guard renderer that is used if a group is a subordinate group
   * with no guard.  It doesn't do anything because there is no guard.
   */
  private class NullGuardRenderer extends GuardRenderer {

    /**
     * There is no guard.
     */
    boolean hasGuard() {
      return false;
    }

    /**
     * Do nothing because there is no guard.
     */
    void renderJavascriptForGuard(StringBuffer result, Map existingData) {
      // do nothing.
    }

    public void render(Map existingData, StringBuffer result, boolean isForFile) {
      // With no guard, this group cannot disable its children by itself, so it only passes on a
      // disabled state from an ancestor.
      if(GroupRenderer.this.isParentDisabled(existingData)) {
        // disable all the subgroups if the parent 
        // was disabled
        for(Iterator iter = subRenderers.iterator(); iter.hasNext();) {
          Renderer renderer = (Renderer)iter.next();
          renderer.disable(true);
        } // for
      } // if
    }

    void getFormData(String[] values, Map valuesForFile) {
      // do nothing
    }
    
    protected void makeDisableJavascript(StringBuffer buffer, boolean disable, Map existingData) {
      for(Iterator iter = subRenderers.iterator(); iter.hasNext();) {
	Renderer renderer = (Renderer) iter.next();
	renderer.makeDisableJavascript(buffer, disable, existingData);
      } // for
    }
    
    public String getGuardCheckboxIdAsString() {
      return null;
    }

    public NullGuardRenderer() {
      // A null guard has no component and no real id; -1 is never produced by IdGenerator, which
      // starts at 0.
      super(null, -1);
    }
  } // NullGuardRenderer

  public boolean needToCheckSubRenderers() {
    return true;
  }

  /**
   * This method returns the first focusable field id.
   */
  public String getFirstFocusableFieldId() {
    // Only the first child that is focusable or has subrenderers is looked at; if a nested group
    // has no focusable field, null is returned without trying later siblings.
    for(Iterator iterator = subRenderers.iterator(); iterator.hasNext();) {
      Renderer subrenderer = (Renderer)iterator.next();
      if(subrenderer.isFocusAttainable()) {
	return subrenderer.getFocusField();
      } else if(subrenderer.needToCheckSubRenderers()) {
	  return subrenderer.getFirstFocusableFieldId();
	} // else if
    } // for
    return null;
  }

  private GuardRenderer guardRenderer;
  private List subRenderers = new LinkedList();
  private int guardNumber = 0;  // useful only when this is a subgroup
  private boolean chooseMoreThanOneSubgroup;
  private String onClickMethodList;
  private final GroupRenderer parent;

  public void setWebPreview(boolean isWebPreview) {
    guardRenderer.setWebPreview(isWebPreview);
    for(Iterator iterator = subRenderers.iterator(); iterator.hasNext();) {
      Renderer renderer = (Renderer)iterator.next();
      renderer.setWebPreview(isWebPreview);
    } // for
  }

  public void getFormData(Map valuesForDocuments, Map valuesForFile, List messages) {
    boolean needToGetSubcomponentData = true;
    // A guarded group collects its children's data only if its guard was chosen; without a guard
    // entry in the choices, children are still collected. A choices map with no entry for this id
    // is treated the same way.
    if(hasGuard()) {
      Map choices = (Map)valuesForFile.get(getParentName());
      if(choices != null) {
        Boolean b = ((Boolean) choices.get(component.getId()));
        needToGetSubcomponentData = b == null || b.booleanValue();
      } // if
    } // if
    // Guard choices of child subgroups are stored under this group's id before its own visibility
    // is checked, so siblings' guards are saved even when the group is skipped.
    Map valuesForGuard = getSubguardData(valuesForDocuments);
    if(!valuesForGuard.isEmpty() && !component.isReadonly()) {
      valuesForFile.put(component.getId(), valuesForGuard);
    } // if
    if(isHidden(valuesForFile) || !needToGetSubcomponentData) {
      return;
    } 
    for(Iterator iter = subRenderers.iterator(); iter.hasNext();) {
      Renderer renderer = (Renderer)iter.next();
      renderer.getFormData(valuesForDocuments, valuesForFile, messages);
    } // for
  }

  /**
   * This method verifies the required fields of all subcomponents.
   */
  public void verifyRequiredFields(Map valuesForDocuments) throws EngineException {
    for(Iterator iterator = subRenderers.iterator(); iterator.hasNext();) {
      Renderer renderer = (Renderer)iterator.next();
      renderer.verifyRequiredFields(valuesForDocuments);
    } // for
  }

  /**
   * This method gets called only if the values map does not 
   * have the string that would be the id of this renderer.
   */
  protected Object getValueIfParameterWasNull() {
    // no guard values were submitted, so collect the subgroup choices from an empty map
    return getSubguardData(new HashMap());
  }

  /**
   * This method collects the guard choices of all subgroups.
   * @pre values != null
   * @post return != null
   */
  private final Map getSubguardData(Map values) {
    // All guard controls of child subgroups share this group's id as their parameter name, so one
    // array holds every checked guard number.
    String[] guardValues = (String[])values.get(getIdAsString());
    Map guardValue = new HashMap();
    for(Iterator iter = subRenderers.iterator(); iter.hasNext();) {
      Renderer renderer = (Renderer)iter.next();
      if(renderer instanceof GroupRenderer) {
	GroupRenderer group = (GroupRenderer)renderer;
        group.getGuardChoice(guardValues, guardValue);
      } // if
    } // for
    return guardValue;
  }

  /**
   * This method gets the data for this guard.
   */
  private final void getGuardChoice(String[] guardValues, Map guardValue) {
    guardRenderer.getFormData(guardValues, guardValue);
  }

  /**
   * This method indicates whether a guard was created for this subgroup
   * or not.
   */
  private final boolean hasGuard() {
    return guardRenderer.hasGuard();
  }

  /**
   * This method makes the "onclick" functions that get put into
   * each checkbox or radio button.
   * @pre siblingFunctions != null
   * @post return != null
   */
  private final String makeOnClickFunctions(List siblingFunctions) {
    // For example {"enableGroup3()", "enableGroup5()"} gives "enableGroup3(); enableGroup5()"; an
    // empty list gives "".
    StringBuffer result = new StringBuffer();
    // put all the functions from other subgroups into this string; these
    // other subgroups may need to be disabled if this one is selected.
    for(Iterator iter = siblingFunctions.iterator(); iter.hasNext();) {
      String function = (String)iter.next();
      result.append(function);
      if(iter.hasNext()) {
        result.append("; ");
      }
    } // for
    return result.toString();
  }

  /**
   * This method sets the "onclick" method list of this subgroup.
   * @pre siblingFunctions != null
   */
  private final void setOnClickMethodList(String siblingFunctions) {
    onClickMethodList = siblingFunctions;
  }

  /**
   * This method indicates whether this group is hidden or not.
   * A guarded group that is hidden if empty is hidden
   * unless its guard is checked.
   */
  protected boolean isHidden(Map existingData) {
    if(!hasGuard()) {
      // this group will be visible.
      return false;
    }
    if(!component.isHiddenIfEmpty()) {
      // this group will be visible.
      return false;
    }
    // Visibility depends on the choice stored by the parent, so a guarded, hidden-if-empty group
    // with no stored choice is hidden.
    return !isGuardChecked(existingData);
  }

  public void render(Map existingData, StringBuffer result, boolean isForFile) {
    // Output for a file always includes hidden groups so their structure is kept.
    if(!isForFile && isHidden(existingData)) {
      return;
    }
    result.append("<div" + makeAttribute("id", getIdAsString()) + ">\n"); // this renderer's div.
    // put the fieldset and legend tags only on groups whose parent
    // is itself a subgroup.
    if(parent != null && parent.getParentRenderId() != -1) {
      addFieldsetAndLegendTags(result);
    } // if
    guardRenderer.render(existingData, result, isForFile);
    for(Iterator iterator = subRenderers.iterator(); iterator.hasNext();) {
      Renderer renderer = (Renderer)iterator.next();
      result.append("<div class=\"row\">");
      renderer.render(existingData, result, isForFile);
      result.append("</div>");
    } // for
    if(!isForFile) {
      // don't render javascript if this is for file
      guardRenderer.renderJavascriptForGuard(result, existingData);
    } // if
    if(parent != null && parent.getParentRenderId() != -1) {
      // close the fieldset opened above.
      addFieldsetCloseTag(result);
    } // if
    result.append("</div>\n"); // end this renderer's div
  }

  /**
   * This method determines whether the parent
   * group set the guard value for this group.
   * The parent name is "root" if this is a top level
   * group or an actual group name if this group is a 
   * subgroup.
   * @pre existingData != null
   */
  private final boolean isGuardChecked(Map existingData) {
    Map choices = (Map)existingData.get(getParentName());
    if(choices != null) {
      Boolean checked = (Boolean)choices.get(component.getId());
      if(checked != null) {
	return checked.booleanValue();
      }
    } // if
    return false;
  }

  public boolean hasExistingData(Map existingData) {
    for(Iterator iterator = subRenderers.iterator(); iterator.hasNext();) {
      Renderer renderer = (Renderer)iterator.next();
      if(renderer.hasExistingData(existingData)) {
        return true;
      }
    } // for
    return false;
  }

  public void renderValidateScript(StringBuffer result, Map existingData) {
    if(isHidden(existingData)) {
	return;
      }
    if(hasGuard()) {
      // Validation of children runs only while the guard control is checked, so unchosen subgroups
      // do not block submission.
      result.append("if (form." + guardRenderer.getGuardCheckboxIdAsString() + ".checked) {\n");
    }
    for(Iterator iterator = subRenderers.iterator(); iterator.hasNext();) {
      Renderer renderer = (Renderer)iterator.next();
      renderer.renderValidateScript(result, existingData);
    } // for
    if(hasGuard()) {
      result.append("}\n");
    }
  }

  private final void setChooseMoreThanOneSubgroup(boolean chooseMoreThanOneSubgroup) {
    this.chooseMoreThanOneSubgroup = chooseMoreThanOneSubgroup;
  }

  private final void setGuardNumber(int guardNumber) {
    this.guardNumber = guardNumber;
  }

  /**
   * This method returns true if an ancestor group is disabled.
   */
  protected boolean isParentDisabled(Map existingData) {
    if(parent == null) {
      return false;
    }
    // Walks up past unguarded ancestors until the nearest guarded one decides whether descendants
    // are disabled.
    if(parent.guardRenderer instanceof ActiveGuardRenderer) {
      ActiveGuardRenderer parentGuardRenderer = (ActiveGuardRenderer)parent.guardRenderer;
      return parentGuardRenderer.shouldSubgroupsBeDisabled(existingData);
    } // if
    else {
      return parent.isParentDisabled(existingData);
    } // else
  }

  protected void makeDisableJavascript(StringBuffer buffer, boolean disable, Map existingData) {
    guardRenderer.makeDisableJavascript(buffer, disable, existingData);
  }

  /**
   * This method makes the call of the javascript function that enables
   * or disables the children of this subgroup depending on its guard.
   * @post return != null
   */
  private final String makeJavascriptFunction() {
    // The group id makes each function name unique within the page, for example "enableGroup7()".
    return "enableGroup" + getId() + "()";
  }

  /**
   * This method returns the id of this group's parent,
   * or -1 if this group has no parent (is the top-level
   * group).
   * @post return != -1 or this is top level group
   */
  private final long getParentRenderId() {
    if(parent == null) {
      return -1;
    }

    return parent.componentId;
  }

  /**
   * This method returns the component id of this group's parent.
   * It returns the string "root" if this group has no parent, which
   * is just an indication that it is a top level group.
   * @post return != null
   */
  private final String getParentName() {
    if(parent == null) {
      return "root";
    }
    return parent.component.getId();
  }

  /**
   * This method makes the fieldset and legend tags that are used 
   * to create html sections.
   */
  protected void addFieldsetAndLegendTags(StringBuffer result) {
    result.append("<fieldset><legend>");
    if (component.getDescription() != null) {
    	result.append(component.getDescription());
    }
    result.append("</legend>\n");
  }

  public GroupRenderer(GroupRenderer parent, FormComponent component, IdGenerator idGenerator) {
    super(component, idGenerator.generateNextId());
    this.parent = parent;
    // The component must be a GroupFormComponentImpl, or a ClassCastException is thrown.
    GroupFormComponentImpl group = (GroupFormComponentImpl)component;
    if(group.isGuarded()) {
      // The guard takes the next id after the group, so ids stay in creation order.
      guardRenderer = new ActiveGuardRenderer(idGenerator.generateNextId());
    }
    else {
      guardRenderer = new NullGuardRenderer();
    }
    int i = 0;
    for(Iterator iter = group.getFormComponents().iterator(); iter.hasNext();) {
      FormComponent child = (FormComponent)iter.next();
      Renderer subrenderer = RendererFactory.makeRenderer(this, child, idGenerator);
      subRenderers.add(subrenderer);
      if(subrenderer instanceof GroupRenderer) {
	GroupRenderer subgroupRenderer = (GroupRenderer)subrenderer;
	// Guard numbers count only subgroups, starting at 0, and are what the guard controls submit.
	subgroupRenderer.setGuardNumber(i++);
	subgroupRenderer.setChooseMoreThanOneSubgroup(((GroupFormComponent)component).isMultipleSelectionEnabled());
      } // if
    } // for
    // Required and readonly are pushed down to each direct child after all subrenderers exist;
    // changes to these flags apply to the child components themselves.
    if(component.isRequired()) {
      for(Iterator iterator = subRenderers.iterator(); iterator.hasNext();) {
	Renderer subrenderer = (Renderer) iterator.next();
	subrenderer.component.setRequired(true);
      } // for
    } // if
    if(component.isReadonly()) {
      for(Iterator iterator = subRenderers.iterator(); iterator.hasNext();) {
	Renderer subrenderer = (Renderer) iterator.next();
	subrenderer.component.setReadonly(true);
      } // for
    } // if
    // create the list of the "onclick" functions of all the guarded
    // sibling subgroups.
    List functionList = new LinkedList();
    for(Iterator iter = subRenderers.iterator(); iter.hasNext();) {
      Renderer subrenderer = (Renderer)iter.next();
      if(subrenderer instanceof GroupRenderer) {
	GroupRenderer subgroupRenderer = (GroupRenderer)subrenderer;
        if(subgroupRenderer.hasGuard()) {
	  // if a subgroup has no guard, then do not make it into an "onclick"
	  // method because there is no way for the subgroup to be enabled
	  // by its parent group.
          functionList.add(subgroupRenderer.makeJavascriptFunction());
        }
      }
    }
    String functionNames = makeOnClickFunctions(functionList);
    for(Iterator iter = subRenderers.iterator(); iter.hasNext();) {
      Renderer subrenderer = (Renderer)iter.next();
      if(subrenderer instanceof GroupRenderer) {
	GroupRenderer subgroupRenderer = (GroupRenderer)subrenderer;
	subgroupRenderer.setOnClickMethodList(functionNames);
      }
    }
  }
}
