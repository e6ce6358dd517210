package prisato.util.substitution;

import flux.Action;

import java.beans.PropertyDescriptor;

public interface SubstitutionBuilder {
  /**
   * This is the key under which the element currently being set is tracked.
   */
  static final String SUBSTITUTION_VARIABLE = "SUBSTITUTION_VARIABLE";
  /**
   * buildObjectArrayAndInvoke constructs the array of objects to set into the class
   * method.  The current element being set is SUBSTITUTION_VARIABLE.
   * @param action Action
   * @param descriptor PropertyDescriptor
   * @return boolean - true if it accepts the object, and false if its
   * not able to handle the element
   */
  public boolean buildObjectArrayAndInvoke(
      Action action, PropertyDescriptor descriptor);

  /**
   * buildObjectAndInvoke constructs the object to set into the class
   * method.  The current element being set is SUBSTITUTION_VARIABLE.
   * @param action Action
   * @param descriptor PropertyDescriptor
   * @return boolean - true if it accepts the object, and false if its
   * not able to handle the element
   */
  public boolean buildObjectAndInvoke(Object elementToBuildFrom,Action action,PropertyDescriptor descriptor);

  /**
   * addElement upon introspection, we call addElement enabling tracking of resolved
   * values that we want to conjoin.
   * @param object Object
   */

  public void addElement(Object object);
}
