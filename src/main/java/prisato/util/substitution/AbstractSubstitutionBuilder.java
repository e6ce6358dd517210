package prisato.util.substitution;

import flux.Action;
import flux.logging.Logger;

import prisato.ErrorMessages;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class that implements the basic functionality for building abstract
 * substitutions. Sub-classes are responsible for implementing the problem
 * domain, but reuse the low-level operations that perform tasks such as
 * creating a substitution variable and substituting a variable for a property.
 */
public abstract class AbstractSubstitutionBuilder implements
		SubstitutionBuilder {

	/**
	 * Protected data member holding an object where the array is chosen by the
	 * sub-class that implements the specifics of the domain.
	 */
	protected Object[] array;

	/**
	 * Integer index used as a current position insert subsequent objects into
	 * the array member
	 */
	protected int size = 0;

	/**
	 * Protected Logger such that sub-classes are able to use
	 */
	protected Logger log;

	/*
	 * (non-Javadoc)
	 * 
	 * @see prisato.util.substitution.SubstitutionBuilder#addElement(java.lang.Object)
	 */
	public void addElement(Object element) {
		// The array has a fixed capacity set by the subclass; once size reaches array.length,
		// further elements throw instead of growing it.
		if (size < array.length) {
			array[size] = element;
			size++;
		} else {
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see prisato.util.substitution.SubstitutionBuilder#buildObjectArrayAndInvoke(flux.Action,
	 *      java.beans.PropertyDescriptor)
	 */
	public boolean buildObjectArrayAndInvoke(Action currentAction,
			PropertyDescriptor prop) {

		// The original value is recorded before the setter runs, so it is captured before this
		// call overwrites it.
		try {
			createSubstitutionMap(currentAction, prop);

			// The array is wrapped in a one-element Object[] so invoke passes it as a single
			// argument to the setter, not as varargs. Slots past size stay null.
			Object[] objectArray = { array };
			prop.getWriteMethod().invoke(currentAction, objectArray);
			return true;
		} catch (IllegalAccessException e) {
			log.info(ErrorMessages.makeUnableToAccessPropertyMessage(prop
					.getName(), e.getMessage()));
			return false;
		} catch (InvocationTargetException e) {
			log.info(ErrorMessages.makeUnableToAccessPropertyMessage(prop
					.getName(), e.getMessage()));
			return false;
		} catch (Exception e) {
			log.info(ErrorMessages.makeUnableToSubstituteVariableMessage(
					currentAction.getName(), e.getMessage()));
			return false;
		}

	}

	/**
	 * Private helper method invoked by the buildObjectAndInvoke and
	 * buildObjectArrayAndInvoke.
	 * 
	 * @param currentAction
	 *            the currently executing action
	 * @param prop
	 *            the property decriptor for the current action
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	private final void createSubstitutionMap(Action currentAction,
			PropertyDescriptor prop) throws IllegalAccessException,
			InvocationTargetException {

		// The map lives in the action's variable manager under SUBSTITUTION_VARIABLE and maps
		// property names to values read before substitution.
		Map substitutionMap = (Map) currentAction.getVariableManager().get(
				"SUBSTITUTION_VARIABLE");
		if (substitutionMap != null) {

			// a substitution map already exists
			if (!substitutionMap.containsKey(prop.getName())) {
				substitutionMap.put(prop.getName(), prop.getReadMethod()
						.invoke(currentAction, null));
			}
		} else {

			// the substitution map does not exist
			substitutionMap = new HashMap();
			substitutionMap.put(prop.getName(), prop.getReadMethod().invoke(
					currentAction, null));
			// A new map is stored only after its first entry is added; if the getter throws,
			// nothing is stored.
			currentAction.getVariableManager().put("SUBSTITUTION_VARIABLE",
					substitutionMap);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see prisato.util.substitution.SubstitutionBuilder#buildObjectAndInvoke(java.lang.Object,
	 *      flux.Action, java.beans.PropertyDescriptor)
	 */
	public boolean buildObjectAndInvoke(Object object, Action currentAction,
			PropertyDescriptor prop) {
		try {

			createSubstitutionMap(currentAction, prop);

			// The object is wrapped so invoke passes it as the setter's single argument.
			Object[] objectArray = { object };
			prop.getWriteMethod().invoke(currentAction, objectArray);
			return true;
		} catch (IllegalAccessException e) {
			log.info(ErrorMessages.makeUnableToAccessPropertyMessage(prop
					.getName(), e.getMessage()));
			return false;
		} catch (InvocationTargetException e) {
			log.info(ErrorMessages.makeUnableToAccessPropertyMessage(prop
					.getName(), e.getMessage()));
			return false;
		} catch (Exception e) {
			log.info(ErrorMessages.makeUnableToSubstituteVariableMessage(
					currentAction.getName(), e.getMessage()));
			return false;
		}

	}

	/**
	 * Constructor
	 * 
	 * @param array
	 *            the array to populate
	 * @param log
	 *            logging object
	 */
	protected AbstractSubstitutionBuilder(Object[] array, Logger log) {
		// size starts at 0 and grows only through addElement; the caller supplies the array and
		// owns its capacity.
		this.size = 0;
		this.array = array;
		this.log = log;
	}

}
