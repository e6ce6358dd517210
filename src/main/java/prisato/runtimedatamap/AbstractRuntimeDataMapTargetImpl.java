package prisato.runtimedatamap;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;
import flux.runtimedatamap.AbstractRuntimeDataMapTarget;

/**
* The base class of the implementation of a Target object in a Run-time map.
*/
public abstract class AbstractRuntimeDataMapTargetImpl extends AbstractRuntimeDataMapImpl implements AbstractRuntimeDataMapTarget{


	/**
	 * Create a new AbstractRuntimeDataMapTargetImpl object.
	 *
	 */
	public AbstractRuntimeDataMapTargetImpl() {
	}
	
    /**
     * sourceName is the name of the source entry, which some targets use as a key when they store
     * the value.
     */
    public abstract void putData(Action action, FlowContext context, FlowChart flowChart, Object theObject, Logger log, String sourceName)
			throws EngineException;
		
    /**
     * Create a new AbstractRuntimeDataMapTargetImpl
     * @param name the target name
     * @throws java.lang.IllegalArgumentException
     * when the name is null or an empty string
     */
    public AbstractRuntimeDataMapTargetImpl(String name) {
        // Throws IllegalArgumentException for a null or empty name.
        super(name);
    }

}
