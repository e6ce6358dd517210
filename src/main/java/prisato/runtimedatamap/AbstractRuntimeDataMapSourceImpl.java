package prisato.runtimedatamap;

import flux.Action;
import flux.EngineException;
import flux.FlowChart;
import flux.FlowContext;
import flux.logging.Logger;
import flux.runtimeconfiguration.RuntimeConfigurationNode;
import flux.runtimedatamap.AbstractRuntimeDataMapSource;

/**
 * The base class of the implementation of a data mapping source.  This
 * generally  consists of a name defining a source of data 
 * in the run-time process model.
 */
public abstract class AbstractRuntimeDataMapSourceImpl extends AbstractRuntimeDataMapImpl implements AbstractRuntimeDataMapSource
{
	/**
	 * Create a new AbstractRuntimeDataMapSourceImpl object.
	 *
	 */
	public AbstractRuntimeDataMapSourceImpl() {
	}
	

    /**
     * Returns the value this source names; a value read from a Flow Context or Flow Chart comes
     * wrapped in FlowContextOrFlowChartVariable so its transient flag travels to the target.
     */
    public abstract Object getData(Action action, FlowContext context, FlowChart flowChart, RuntimeConfigurationNode runtimeConfig, Logger log)
			throws EngineException;
    
    /**
     * Create a new AbstractRuntimeDataMapSourceImpl.
     * @param name the source name
     * @throws java.lang.IllegalArgumentException when the name is null
     * or an empty string.
     */
    public AbstractRuntimeDataMapSourceImpl(String name) {
        // Throws IllegalArgumentException for a null or empty name.
        super(name);
    }
    
}
