/*
 * Builds a runtime configuration node preloaded with a default flow chart error handler and the
 * listener classpath "lib". The constructor writes both straight into the inherited properties
 * map.
 */
package prisato.runtimeconfiguration;

import flux.DelayTrigger;
import flux.EngineException;
import flux.EngineHelper;
import flux.ErrorAction;
import flux.Factory;
import flux.FlowChart;

/**
 * Runtime configuration preloaded with the default flow chart error handler
 * and the default listener classpath.
 */
public class MutableDefaultRuntimeConfiguration extends RuntimeConfigurationNodeImpl {
    
    private static final int MAX_RETRIES = 5;
    
    
    /**
     * The delay trigger waits one minute and fires up to MAX_RETRIES (5) times; when the flow
     * condition "not result.result" holds, control goes to an error action whose message reports
     * the 5 attempts. If the engine rejects a setting, null is returned and stored as the handler.
     */
    private final FlowChart makeDefaultErrorHandler() {            
        Factory factory = Factory.makeInstance();
        EngineHelper helper = factory.makeEngineHelper();
        FlowChart defaultErrorHandler = helper.makeFlowChart("/Default Error Handler");
        DelayTrigger delayTrigger = defaultErrorHandler.makeDelayTrigger("Waits one minute");
        try {
            delayTrigger.setDelayTimeExpression("+1m");
            delayTrigger.setCount(MAX_RETRIES);
            ErrorAction errorAction = defaultErrorHandler.makeErrorAction("Forces flow chart into ERROR/FAILED state.");
            errorAction.setMessage("Gave up after " + MAX_RETRIES + " retry attempts to automatically recover from the flow chart action that caused this error.");
            delayTrigger.addFlow(errorAction, "not result.result");
            return defaultErrorHandler;
        } catch (EngineException e) {
            return null;
        }
    }
    
        
    public MutableDefaultRuntimeConfiguration() {
        super("", null, true);
        properties.put("DEFAULT_FLOW_CHART_ERROR_HANDLER", makeDefaultErrorHandler());
        properties.put("LISTENER_CLASSPATH", "lib");
    }

}
