/*
 * A permission on variables, identified by a namespace name, a variable name, a variable type and
 * an action name. It also holds a separate actions string that equality, hashing and implication
 * ignore. The two constructors set the type to flow_chart or action, and setters can change every
 * field afterwards.
 */
package prisato.security.permissions;

import flux.security.VariablePermission;
import flux.security.VariableType;

import prisato.StringUtil;

import java.security.Permission;

public class VariablePermissionImpl extends Permission {
	private String variableName = null;
	private VariableType variableType = null;
	private String actionName = null;
	private String actions = null;

	public int hashCode() {
		int hashCode = 1;
		// Each of the four fields that equals compares is folded in with a multiplier of 31, with
		// null counted as 0, so equal permissions hash alike.
		hashCode = hashCode * 31 + (getName()==null ? 0 : getName().hashCode());
		hashCode = hashCode * 31 + (getVariableName()==null ? 0 : getVariableName().hashCode());
		hashCode = hashCode * 31 + (getVariableType()==null ? 0 : getVariableType().hashCode());
		hashCode = hashCode * 31 + (getActionName()==null ? 0 : getActionName().hashCode());
		return hashCode;
	}
	
	public boolean equals(Object obj) {
		// A VariablePermission is equal when its namespace, variable name, type and action name match.
		if (obj instanceof VariablePermission) {
			VariablePermission other = (VariablePermission) obj;
			return fieldEquals(getName(), other.getName())
					&& fieldEquals(getVariableName(), other.getVariableName())
					&& fieldEquals(getVariableType(), other.getVariableType())
					&& fieldEquals(getActionName(), other.getActionName());
		}
		return false;
	}

	private static boolean fieldEquals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
	
	public void setActions(String actions) {
		this.actions = actions;
	}

	public String getActions() {
		return actions;
	}

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public boolean implies(Permission permission) {
		if (!(permission instanceof VariablePermission)) {
			return false;
		}
		VariablePermission variablePerm = (VariablePermission) permission;
		// The requested namespace must start with this one, compared case-sensitively.
		if (!variablePerm.getName().startsWith(getName())) {
			return false;
		}

		// A null or empty variable name here matches any variable; otherwise the names must match
		// ignoring case.
		if (!StringUtil.isNullOrEmpty(this.getVariableName())) {
			if (this.getVariableName().length() > 0 && !this.getVariableName().equalsIgnoreCase(variablePerm.getVariableName())) {
				return false;
			}
		}

		// The types must be equal, so a flow_chart permission never implies an action one.
		if (!this.getVariableType().equals(variablePerm.getVariableType())) {
			return false;
		}

		// A null action name matches any action; a set one must match exactly, including case.
		if (this.getActionName() != null) {
			if (!this.getActionName().equals(variablePerm.getActionName())) {
				return false;
			}
		}

		return true;
	}

	public VariableType getVariableType() {
		return variableType;
	}

	public void setVariableType(VariableType variableType) {
		this.variableType = variableType;
	}

	public VariablePermissionImpl(String namespace, String variableName) {
		// Delegating sets the type to action first, so it is replaced with flow_chart after the
		// call.
		this(namespace, null, variableName);
		this.variableType = VariableType.getInstance("flow_chart");
	}

	public VariablePermissionImpl(String namespace, String actionName, String variableName) {
		super(namespace);
		this.actionName = actionName;
		this.variableName = variableName;
		this.variableType = VariableType.getInstance("action");
	}
}
