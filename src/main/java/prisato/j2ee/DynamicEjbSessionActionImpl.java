package prisato.j2ee;

import flux.DynamicMethod;
import flux.EngineException;
import flux.FlowContext;
import flux.RemoteActionListener;
import flux.logging.Logger;
import flux.j2ee.DynamicEjbSessionAction;

import prisato.ActionImpl;
import prisato.FlowChartImpl;
import prisato.RemoteKeyFlowContextImpl;

import java.util.HashSet;
import java.util.Set;

/**
 * Calls a method, chosen by the listener signature, on a session bean created through the home
 * looked up under the listener's JNDI name.
 */
public class DynamicEjbSessionActionImpl extends DynamicEjbActionImpl implements DynamicEjbSessionAction {

	protected Object lookupListener(Logger log) throws Exception {
		// The bean comes from Ejb_Listener.create on the home that was just looked up, once for
		// each call.
		return Ejb_Listener.create(lookupHome(log));
	}

	public void verify() throws EngineException {
		// The superclass's checks run first, then the listener's JNDI name must be set.
		super.verify();
		verifyListener();
	}

	public Set getHiddenVariableNames() {
		Set set = new HashSet();
		set.add(J2ee_Action.VARIABLE_NAME);
		set.add(Ejb_Listener.VARIABLE_NAME);
		// The superclass's hidden names are added too.
		set.addAll(super.getHiddenVariableNames());
		return set;
	}

	public DynamicEjbSessionActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	public DynamicEjbSessionActionImpl() {
		super(new FlowChartImpl(), "Dynamic EJB Session Action");
	}
}
