/*
 * Action that holds a nested flow chart and a synchronous flag, both kept in the action's variable
 * manager under the two keys that getHiddenVariableNames also reports. Verification checks that
 * the nested chart is present and then hands off to it. getUniqueName derives a name by mapping
 * six punctuation characters to digits, then appending "1" until the name differs from those of
 * the other sub-flow-chart actions.
 */
package prisato;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowContext;
import flux.SubFlowChartAction;
import flux.file.FileActionException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SubFlowChartActionImpl extends ActionImpl implements SubFlowChartAction {

	public static final String SUBFLOWCHART = "SUBFLOWCHART";
	public static final String SUBFLOWCHART_SYNCHRONOUS = "SUBFLOWCHART_SYNCHRONOUS";

	@Override
	public FlowChart getSubFlowChart() {
		return (FlowChart)getVariableManager().get(SUBFLOWCHART);
	}

	@Override
	public void setSubFlowChart(FlowChart subFlowChart) {
		getVariableManager().put(SUBFLOWCHART, subFlowChart);
	}

	@Override
	public Set getHiddenVariableNames() {
		Set set = new HashSet();
		set.add(SUBFLOWCHART);
		set.add(SUBFLOWCHART_SYNCHRONOUS);
		return set;
	}

	@Override
	public void verify() throws EngineException, FileActionException {
		// A missing nested chart fails here with a named null error, before the call below would
		// dereference it.
		if(null == getSubFlowChart()){
			throw new EngineException(ErrorMessages.makeNullError("subFlowChart"));
		}
		getSubFlowChart().verify();
	}

	@Override
	public void verifyOnClient() throws EngineException, FileActionException {
		if(null == getSubFlowChart()){
			throw new EngineException(ErrorMessages.makeNullError("subFlowChart"));
		}
		getSubFlowChart().verifyOnClient();
	}

	@Override
	public Object execute(FlowContext flowContext) throws Exception {
		return null;
	}

	public boolean isSynchronous(){
		// Defaults to synchronous when the flag has never been stored.
		boolean retVal = true;

		Object obj = getVariableManager().get(SUBFLOWCHART_SYNCHRONOUS);
		if(null != obj){
			retVal = ((Boolean)obj).booleanValue();
		}

		return retVal;
	}

	public void setSynchronous(boolean synchronous){
		// The boolean is stored autoboxed as a Boolean, which isSynchronous casts back.
		getVariableManager().put(SUBFLOWCHART_SYNCHRONOUS, synchronous);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUniqueName(Set actions) {
		// Example: "my_flow.v2" becomes "my4flow6v2"; if another sub-flow-chart action already has
		// that name, the loop gives "my4flow6v21", then "my4flow6v211", and so on.
		String uniqueName = makeOriginalNameUnique(getName());
		Set otherSubFlowChartActionNames = getOtherSubFlowChartActionNames(actions);

		while(true == otherSubFlowChartActionNames.contains(uniqueName)){
			uniqueName = uniqueName + "1";
		}

		return uniqueName;
	}

	private final Set getOtherSubFlowChartActionNames(Set actions){
		Set otherSubFlowChartActionNames = new HashSet();
		Action action;
		Iterator it = actions.iterator();
		while(it.hasNext()){
			action = (Action)it.next();
			// Only other sub-flow-chart actions are collected, so actions of any other kind may
			// share the name.
			if((action instanceof SubFlowChartAction) && (action.getName() != getName())){
				otherSubFlowChartActionNames.add(action.getName());
			}
		}
		return otherSubFlowChartActionNames;
	}

	private final String makeOriginalNameUnique(String originalName){
		originalName = originalName.replace('*', '1');
		originalName = originalName.replace('?', '2');
		originalName = originalName.replace('%', '3');
		originalName = originalName.replace('_', '4');
		originalName = originalName.replace('$', '5');
		originalName = originalName.replace('.', '6');

		return originalName;
	}

	public SubFlowChartActionImpl() {
		// The no-argument form creates its own new flow chart and uses a fixed default name.
		super(new FlowChartImpl(), "Sub Flow Chart Action");
	}

	public SubFlowChartActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

}
