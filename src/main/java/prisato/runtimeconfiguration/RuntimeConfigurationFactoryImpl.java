/*
 * Creates new runtime configuration objects: a node preloaded with defaults, an empty node, and
 * new throttle and constraint instances. Each call builds a fresh object, so callers share no
 * state through this factory.
 */
package prisato.runtimeconfiguration;

import flux.runtimeconfiguration.ConcurrencyConstraint;
import flux.runtimeconfiguration.ConcurrencyThrottle;
import flux.runtimeconfiguration.RuntimeConfigurationFactory;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.core.throttle.ConcurrencyConstraintImpl;
import prisato.core.throttle.ConcurrencyThrottleImpl;

public class RuntimeConfigurationFactoryImpl implements RuntimeConfigurationFactory {
    
    public RuntimeConfigurationNode makeDefaultRuntimeConfiguration() {
        return new MutableDefaultRuntimeConfiguration();
    }

    
    public RuntimeConfigurationNode makeRuntimeConfiguration() {
        // Same constructor arguments that MutableDefaultRuntimeConfiguration passes, but with no
        // default properties added.
        return new RuntimeConfigurationNodeImpl("", null, true);
    }
    
    
    public ConcurrencyConstraint makeConcurrencyConstraint() {
        return new ConcurrencyConstraintImpl();
    }
    

    public ConcurrencyThrottle makeConcurrencyThrottle() {
        return new ConcurrencyThrottleImpl();
    }

}
