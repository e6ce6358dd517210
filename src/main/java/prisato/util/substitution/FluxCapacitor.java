package prisato.util.substitution;

import flux.Action;
import flux.EngineException;

import java.beans.PropertyDescriptor;
import java.rmi.RemoteException;

/**
 * The int codes name the kinds of value a substitutor knows how to rebuild. Their numbers are only
 * labels, so keep them distinct and unchanged wherever they are compared.
 */
public interface FluxCapacitor {
  public static final int STRING_CLASS=0;
  public static final int STRING_MAP_ENTRY_CLASS=1;
  public static final int URL_CLASS=2;
  public static final int FILE_CRITERIA_CLASS=3;
  public static final int FILE_CRITERIA_PAIR_CLASS=4;
  public static final int MAP=5;
  /**
   * substitute(Object element, Action action, PropertyDescriptor descriptor)
   * introspects the element, takes any string values found and substitutes in
   * ${} variables.
   * @param action Action - the Action that is using the replaced variables.
   * @param descriptor PropertyDescriptor - the variable being replaced in the Action
   * @throws IllegalSubstitutionType - We can only replace in data structures we understand.
   * @throws EngineException - engine errors during substitution.
   * @throws RemoteException - RMI Calls.
   */  
  public void substitute(Object value, Action action, PropertyDescriptor descriptor)
    throws IllegalSubstitutionType, EngineException, RemoteException;

  /**
   * substitute(String input) takes ${} variables and replaces them with
   * values that it understands.
   * @param input String
   * @return String
   */
  public String substitute(String input) throws EngineException;
}
