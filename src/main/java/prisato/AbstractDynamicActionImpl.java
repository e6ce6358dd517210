/*
 * Base for dynamic Java actions whose listener signature is kept in one Dy_Java_Action variable.
 * Any variable whose name starts with ARG is hidden along with it. Changing the signature parses
 * it, removes stored arguments at positions whose parameter changed, and saves the new text;
 * verify parses the stored text again.
 */
package prisato;

import flux.EngineException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractDynamicActionImpl extends DynamicActionImpl {
	protected static final String VARIABLE = "DY_JAVA_ACTION";
	protected static final String ARG = "ARG";
	protected DynamicJavaActionImpl.Dy_Java_Action getVariable() {
		DynamicJavaActionImpl.Dy_Java_Action o = (DynamicJavaActionImpl.Dy_Java_Action) getVariableManager().get(VARIABLE);
		// A missing variable yields a new object that is not stored, so changes to it persist only
		// after putVariable.
		if (o == null)
			return new DynamicJavaActionImpl.Dy_Java_Action();
		else
			return o;
	}
	/**
	 * Hidden Variables that only engine input/output can actually "skip" behind the scenes.
	 */
	public Set getHiddenVariableNames() {
		HashSet v = new HashSet();
		v.add(VARIABLE);
		Set variableNames = getVariableManager().getNames();
		Iterator i = variableNames.iterator();
		while (i.hasNext()) {
			String name = (String) i.next();
			if (name.startsWith(ARG)) {
				v.add(name);
			}
		}
		return v;
	}
	protected void putVariable(DynamicJavaActionImpl.Dy_Java_Action o) {
		getVariableManager().put(VARIABLE, o);
	}
	public void setListenerSignature(String sig) {
		// Argument cleanup runs only when a signature was already set; the first call just parses
		// and stores.
		if (getListenerSignature() != null) {
			DynamicMethodParser tempParser = new DynamicMethodParser();
			// The new signature is parsed on a separate parser first, so the current parameter
			// list can still be compared against it.
			if (!tempParser.parseSignature(sig)) {
				throwBadSignature(sig);
			}
			// Drop stored arguments that no longer match the new signature.
			if (0 <
				getDynamicMethodParser().getListenerMethodArgCount()) {
				List oldParams = getDynamicMethodParser().getParams();
				List newParams = tempParser.getParams();
				// Each old position i keeps its value only if the new list has the same parameter
				// text at i. For example, going from (String,int) to (String,long) removes only
				// the argument and type stored for position 1.
				for (int i = 0; i < oldParams.size(); i++) {
					String oldParam = (String) oldParams.get(i);
					if (newParams.size() > i) {
						String newParam = (String) newParams.get(i);
						if (!oldParam.equals(newParam)) {
							getVariableManager().remove(makeArgumentName(i));
							getVariableManager().remove(makeArgumentTypeName(i));
						}
					} else {
						getVariableManager().remove(makeArgumentName(i));
						getVariableManager().remove(makeArgumentTypeName(i));
					}
				}
			}
		}
		parseSignature(sig);
		DynamicJavaActionImpl.Dy_Java_Action v = getVariable();
		v.signature = sig;
		putVariable(v);
	}
	public String getListenerSignature() {
		DynamicJavaActionImpl.Dy_Java_Action v = getVariable();
		return v.signature;
	}
	protected String getInterfaceName() {
		return dynamicJavaActionClass().getName();
	}
	public void verify() throws EngineException {
		super.verify();
		String sig = getListenerSignature();
		// A stored signature that no longer parses makes verification fail with an
		// EngineException.
		if (!parseSignature(sig)) {
			throw new EngineException(ErrorMessages.
									  makeListenerSignatureIncorrect(sig));
		}
	}
	// Lazily resolved interface class.
	private static Class dynamicJavaActionClass;
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	private static Class dynamicJavaActionClass() {
		return (dynamicJavaActionClass != null) ? dynamicJavaActionClass
			   : (dynamicJavaActionClass = loadClass("flux.DynamicJavaAction"));
	}
	public AbstractDynamicActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}
}
