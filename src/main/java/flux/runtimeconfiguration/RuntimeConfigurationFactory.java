package flux.runtimeconfiguration;

/** Supports access to factorys to make implementations of the runtime configuration object tree. */
public interface RuntimeConfigurationFactory
{
	/** @return the configuration instance */
	public RuntimeConfigurationNode makeDefaultRuntimeConfiguration( );

	/** @return the configuration instance */
	public RuntimeConfigurationNode makeRuntimeConfiguration( );

	/** @return the concurrency throttle instance */
	public ConcurrencyThrottle makeConcurrencyThrottle( );

	/** @return the concurrency throttle constraint instance */
	public ConcurrencyConstraint makeConcurrencyConstraint( );
}
