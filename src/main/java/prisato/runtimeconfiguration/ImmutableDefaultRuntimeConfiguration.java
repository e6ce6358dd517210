/*
 * Wraps a MutableDefaultRuntimeConfiguration, created reflectively in the constructor, as a
 * read-only runtime configuration node. Read calls pass through to that delegate. get catches six
 * well-known names, ignoring case, and sends them to the typed getters, so throttles and the error
 * handler come back as clones however they are read. The name and child sets are wrapped as
 * unmodifiable views, and every mutator calls throwError, which fails with
 * UnsupportedOperationException. Only the constructor sets the delegate, and nothing replaces it.
 */
package prisato.runtimeconfiguration;

import flux.FlowChart;
import flux.runtimeconfiguration.ConcurrencyThrottle;
import flux.runtimeconfiguration.RuntimeConfigurationNode;

import prisato.ClassForName;
import prisato.ErrorMessages;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Holds the default flow chart error handler, concurrency throttle objects and other
 * default runtime configuration values.<br><br>
 * Once created the values of this object cannot be changed.
 * Concurrency throttles and the default flow chart error handler are returned as copies.
 */
public class ImmutableDefaultRuntimeConfiguration implements RuntimeConfigurationNode, Serializable {
   
    /**
     * Backing node that holds every value; only the constructor assigns it.
     */
    private RuntimeConfigurationNode delegate;
    
   
    public boolean contains(String name) {
        return delegate.contains(name);
    }
    
    
    public boolean containsProperty(String propertyName) {
        return delegate.containsProperty(propertyName);
    }
    
    
    public Object get(String name) {
        // Names are compared ignoring case, so "concurrency_throttle" also returns a clone instead
        // of the delegate's own throttle; any other name falls through to delegate.get.
        if ("CONCURRENCY_THROTTLE".equalsIgnoreCase(name)) return getConcurrencyThrottle(); 
        if ("CONCURRENCY_THROTTLE_CLUSTER_WIDE".equalsIgnoreCase(name)) return getConcurrencyThrottleClusterWide();
        if ("DEFAULT_FLOW_CHART_ERROR_HANDLER".equalsIgnoreCase(name)) return getDefaultFlowChartErrorHandler();
        if ("LISTENER_CLASSPATH".equalsIgnoreCase(name)) return getListenerClasspath();
        if ("RUN_AS_USER".equalsIgnoreCase(name)) return getRunAsUser();
        // The primitive flag is boxed because get returns Object.
        if ("INTERNAL_LOGGER_DEBUG_ENABLED".equalsIgnoreCase(name)) return new Boolean(getInternalLoggerDebugEnabled());
        return delegate.get(name);        
    }
    
    
    public RuntimeConfigurationNode getChild(String unqualifiedName) {
        return delegate.getChild(unqualifiedName);
    }

    
    public SortedSet getChildren() {
        // Read-only view only of the set; the child nodes inside it are the delegate's own
        // objects.
        return Collections.unmodifiableSortedSet(delegate.getChildren());
    }
    
    
    public ConcurrencyThrottle getConcurrencyThrottle() {
        // A clone is returned so a caller can change the throttle without changing the delegate's.
        return (ConcurrencyThrottle)(delegate.getConcurrencyThrottle().clone());
    }
    
    
    public ConcurrencyThrottle getConcurrencyThrottleClusterWide() {
        ConcurrencyThrottle throttle = delegate.getConcurrencyThrottleClusterWide();
        // The cluster-wide throttle may be unset, in which case null is returned as is rather than
        // cloned.
        if (throttle != null) {
            throttle = (ConcurrencyThrottle)(throttle.clone());
        }       
        return throttle;
    }
    
    
    public FlowChart getDefaultFlowChartErrorHandler() {
        try {
            // FlowChart.clone can throw the checked CloneNotSupportedException; it is rethrown as
            // an unchecked IllegalArgumentException so no checked exception leaves this getter.
            return (FlowChart)(delegate.getDefaultFlowChartErrorHandler().clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalArgumentException(ErrorMessages.makeDefaultErrorHandlerCloneMessage(e));
        }        
    }
    
    
    public String getFullyQualifiedName() {
        return delegate.getFullyQualifiedName();
    }
    
    
    public boolean getInternalLoggerDebugEnabled() {
        return delegate.getInternalLoggerDebugEnabled();
    }

    
    public Set getNames() {
        return Collections.unmodifiableSet(delegate.getNames());
    }

    
    public RuntimeConfigurationNode getParent() {
        return delegate.getParent();
    }
    
    
    public Integer getPriority() {
        // Goes through getProperty and then get; PRIORITY is not one of the names get catches, so
        // the delegate's value is returned, and the cast throws ClassCastException if that value
        // is not an Integer.
        return (Integer)getProperty("PRIORITY");
    }
    
    
    public Object getProperty(String propertyName) {
        // Same lookup as get, so the caught names return copies here too.
        return get(propertyName);
    }

    
    public String getListenerClasspath() {
        return delegate.getListenerClasspath();
    }
    
    
    public String getRunAsUser() {
        return delegate.getRunAsUser();
    }

    
    public String getUnqualifiedName() {
        return delegate.getUnqualifiedName();
    }

    
    public int size() {
        return delegate.size();
    }
    
    
    public Object clone() throws CloneNotSupportedException {
        // The result is the delegate's own clone, not an instance of this wrapper class.
        return delegate.clone();
    }
    
    
    public void clearChildren() {
        throwError();
    }
    
    
    public void setListenerClasspath(String classpath) {
        throwError();
    }

    
    public void setConcurrencyThrottleClusterWide(ConcurrencyThrottle concurrencyThrottle) {
        throwError();
    }
    
    
    private final void throwError() {
        // Shared by every mutator below; it always throws, so none of them reaches the delegate.
        throw new UnsupportedOperationException(ErrorMessages.makeIsImmutableError());        
    }

    
    public void setRunAsUser(String runAsUser) {
        throwError();        
    }

    
    public void setProperty(String propertyName, Object property) {                
        throwError();
    }
    
    
    public void setDefaultFlowChartErrorHandler(FlowChart defaultErrorHandler) {
        throwError();
    }

    
    public void setInternalLoggerDebugEnabled(boolean enabled) {
        throwError();
    }
    
    
    public void setConcurrencyThrottle(int limit) {
        throwError();
    }

    
    public void setConcurrencyThrottle(String concurrencyConstraint) {
        throwError();
    }
        
    
    public void setConcurrencyThrottleClusterWide(int limit) {
        throwError();
    }

    
    public void setConcurrencyThrottleClusterWide(String concurrencyConstraint) {
        throwError();
    }

    
    public void setPriority(Integer priority) {
        throwError();
    }
    
    
    public RuntimeConfigurationNode makeChild(String name) {
        throwError();
        // Never reached; the return is there only because the compiler cannot tell that throwError
        // always throws.
        return null;
    }

    
    public boolean removeChild(String unqualifiedName) {
        throwError();
        return false;
    }

    
    public boolean removeProperty(String propertyName) {
        throwError();
        return false;
    }
    
    
    public void setConcurrencyThrottle(ConcurrencyThrottle concurrencyConstraint) {
        throwError();
    }
    
    
    public void clear() {
        throwError();
    }

    
    public void put(String name, boolean variable) {
        throwError();        
    }
    
    
    public void put(String name, byte variable) {
        throwError();
    }
    
    
    public void put(String name, char variable) {
        throwError();
    }

    
    public void put(String name, double variable) {
        throwError();
    }

    
    public void put(String name, float variable) {
        throwError();
    }

    
    public void put(String name, int variable) {
        throwError();
    }

    
    public void put(String name, long variable) {
        throwError();
    }

    
    public void put(String name, Object variable) {
        throwError();
    }

    
    public void put(String name, short variable) {
        throwError();
    }

    
    public void putAll(Map variables) {
        throwError();
    }
    
    
    public void remove(String name) {
        throwError();
    }

    
    public ImmutableDefaultRuntimeConfiguration() {
        try {
            // The class is looked up by name through ClassForName and built with its no-argument
            // constructor, which gives the delegate the default error handler and listener
            // classpath.
            delegate = (RuntimeConfigurationNode)ClassForName.forName("prisato.runtimeconfiguration.MutableDefaultRuntimeConfiguration").newInstance();
        } catch (Exception e) {
            // Any reflection failure becomes an IllegalStateException that carries only the
            // original message, so no wrapper with a null delegate is ever returned.
            throw new IllegalStateException(e.getMessage());
        }
    }

}
