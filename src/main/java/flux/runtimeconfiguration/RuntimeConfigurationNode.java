package flux.runtimeconfiguration;

import flux.FlowChart;
import flux.VariableManager;

import java.util.SortedSet;

/** A representation of the object tree of configuration information. */
public interface RuntimeConfigurationNode extends VariableManager, Cloneable
{
	/** whether internal logger debugging is enabled */
	public static String INTERNAL_LOGGER_DEBUG_ENABLED = "INTERNAL_LOGGER_DEBUG_ENABLED";
	/** the default for the internal logger debugging enabled setting */
	static public final boolean DEFAULT_INTERNAL_LOGGER_DEBUG_ENABLED = false;

	/** the default graph Priority as an Integer */
	public static String PRIORITY = "PRIORITY";

	/** the class path for listeners that are part of the scope of the configuration */
	public static String LISTENER_CLASSPATH = "LISTENER_CLASSPATH";

	/** the default User for flow chart and business process execution */
	public static String RUN_AS_USER = "RUN_AS_USER";

	/** the concurrency throttle for Process execution within the scope of the configuration */
	public static String CONCURRENCY_THROTTLE = "CONCURRENCY_THROTTLE";

	/** the concurrency throttle for Process execution within the scope of the configuration and all clustered server instances */
	public static String CONCURRENCY_THROTTLE_CLUSTER_WIDE = "CONCURRENCY_THROTTLE_CLUSTER_WIDE";

	/** the default step execution error handling Flowchart */
	public static String DEFAULT_FLOW_CHART_ERROR_HANDLER = "DEFAULT_FLOW_CHART_ERROR_HANDLER";

	/** @return whether the runtime configuration contains a property */
	public boolean containsProperty( String name );

	/** @return the generic property */
	public Object getProperty( String name );

	/** Sets a generic property.
	 *
	 * @param name the name of the property
	 * @param value the property
	 */
	public void setProperty( String name, Object value );

	/** Removes a generic property.
	 *
	 * @return true if removed; false if not present
	 */
	public boolean removeProperty( String name );


	/** @return whether the internal logger debugging is enabled */
	public boolean getInternalLoggerDebugEnabled( );

	/** @param enabled whether the internal logger debugging is enabled */
	public void setInternalLoggerDebugEnabled( boolean enabled );


	/** @return the graph Priority as an Integer */
	public Integer getPriority( );

	/** @param priority the graph Priority as an Integer */
	public void setPriority( Integer priority );


	/** @return the class path for listeners that are part of the scope of the configuration */
	public String getListenerClasspath( );

	/** @param listenerClasspath the class path for listeners that are part of the scope of the configuration */
	public void setListenerClasspath( String listenerClasspath );


	/** @return the default User for flow chart and business process execution */
	public String getRunAsUser( );

	/** @param runAsUser the default User for flow chart and business process execution */
	public void setRunAsUser( String runAsUser );


	/** @return the concurrency throttle for Process execution within the scope of the configuration */
	public ConcurrencyThrottle getConcurrencyThrottle( );

	/** @param concurrencyThrottle the concurrency throttle for Process execution within the scope of the configuration */
	public void setConcurrencyThrottle( ConcurrencyThrottle concurrencyThrottle );

	/** @param limit the maximum concurrency for Process execution within the scope of the configuration */
	public void setConcurrencyThrottle( int limit );

	/** @param namespace the namespace scope for maximum concurrency for Process execution within the scope of the configuration */
	public void setConcurrencyThrottle( String namespace );


	/** @return the concurrency throttle for Process execution within the scope of the configuration and all clustered server instances */
	public ConcurrencyThrottle getConcurrencyThrottleClusterWide( );

	/** @param concurrencyThrottle the concurrency throttle for Process execution within the scope of the configuration and all clustered server instances */
	public void setConcurrencyThrottleClusterWide( ConcurrencyThrottle concurrencyThrottle );

	/** @param limit the maximum concurrency for Process execution within the scope of the configuration and all clustered server instances */
	public void setConcurrencyThrottleClusterWide( int limit );

	/** @param namespace the namespace scope for maximum concurrency for Process execution within the scope of the configuration and all clustered server instances */
	public void setConcurrencyThrottleClusterWide( String namespace );


	/** @return the default step execution error handling Flowchart */
	public FlowChart getDefaultFlowChartErrorHandler( );

	/** @param errorHandler the default step execution error handling Flowchart */
	public void setDefaultFlowChartErrorHandler( FlowChart errorHandler );


	/** @return the unqualified name of this reference */
	public String getUnqualifiedName( );

	/** @return the fully qualified name of this reference */
	public String getFullyQualifiedName( );

	/** @return this node's parent */
	public RuntimeConfigurationNode getParent( );

	/** @return a copy of this node */
	public Object clone( ) throws CloneNotSupportedException;

	/** @return this node's immediate children */
	public SortedSet getChildren( );

	/** Removes all children. */
	public void clearChildren( );

	/**
	 * Removes the named child and any attached descendants.
	 *
	 * @return true if removed; false if not present
	 */
	public boolean removeChild( String name );

	/** Creates a child definition. */
	public RuntimeConfigurationNode makeChild( String nameAppendage );

	/** @return the named child */
	public RuntimeConfigurationNode getChild( String nameAppendage );
}
